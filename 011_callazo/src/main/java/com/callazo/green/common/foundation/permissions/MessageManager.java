/*
 * Builds localized permission-denial and permission-conflict messages from the language pack. The
 * Locale overloads turn the locale into a LanguageInfo through the one shared static resolver,
 * then delegate to the LanguageInfo overloads, which do the text lookups. A denial message puts
 * the permission type's denied text before a sentence naming the marker's author, by name and id
 * when a name exists, otherwise by id alone.
 */
package com.callazo.green.common.foundation.permissions;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.Locale;

public class MessageManager {
	
	private static InternationalizationLord internationalizationLord = new InternationalizationLord(); // this one is only used to find message strings in the language pack
	
	public static String getPermissionDeniedMessage(Marker sourceMarker,
			PermissionsType permissionsType, Locale languageLocale) {
		LanguageInfo languageInfo = internationalizationLord.getLanguageInfo(languageLocale);
		return getPermissionDeniedMessage(sourceMarker, permissionsType, languageInfo);
	}
	
	public static String getPermissionDeniedMessage(Marker sourceMarker,
			PermissionsType permissionsType, LanguageInfo languageInfo) {
		String deniedPermissionMessage = languageInfo.getText(permissionsType.getDeniedMessageResourceKey().getKey());
		String identifyOwnerMessage;
		// Both branches call getAuthorId().getId(), so the marker must carry an author id even
		// when it has no name.
		if (sourceMarker.getAuthorName()!= null){
			identifyOwnerMessage = languageInfo.getText("permissions.permission-denied.name-and-id.message", sourceMarker.getAuthorName(), sourceMarker.getAuthorId().getId());
		}
		else {
			identifyOwnerMessage = languageInfo.getText("permissions.permission-denied.id.message", sourceMarker.getAuthorId().getId());
		}
		// The two texts are joined with a single space, giving "<denied text> <owner text>".
		String permissionDenialMessage = deniedPermissionMessage + " " + identifyOwnerMessage;
		return permissionDenialMessage;
				
	}
	
	public static String getPermissionDeniedMessage(SummaryMarker summaryMarker,
			PermissionsType permissionsType, Locale languageLocale){
		// The summary must hold at least one marker, since index 0 is read without a length check.
		Marker[] marker = summaryMarker.getMarkers();
		return getPermissionDeniedMessage(marker[0], permissionsType, languageLocale); // only the first marker is used
	}
	
	public static String getPermissionsErrorMessage(
			PermissionsConflict permissionsError, Locale languageLocale) {
		LanguageInfo languageInfo = internationalizationLord.getLanguageInfo(languageLocale);
		return getPermissionsErrorMessage(permissionsError, languageInfo);
	}
	
	public static String getPermissionsErrorMessage(
			PermissionsConflict permissionsError, LanguageInfo languageInfo) {
		// The conflict supplies both the message key and the one argument for that text.
		return languageInfo.getText(permissionsError.getKey(), permissionsError.getErroredThing());
	}
}
