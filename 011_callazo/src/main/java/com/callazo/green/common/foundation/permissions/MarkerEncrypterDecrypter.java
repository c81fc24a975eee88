/*
 * Turns markers into encrypted strings and back. Outgoing markers are serialized to JDOM elements,
 * printed as XML text and ciphered with a fixed key. Incoming strings are converted to bytes,
 * deciphered with the same key, parsed as XML and handed to Serializer. Full markers leave and
 * return as Marker, while summary markers leave as ForDownloadSummaryMarker and return as
 * FromDeviceSummaryMarker.
 */
package com.callazo.green.common.foundation.permissions;

import com.callazo.green.common.foundation.serialize.SourceType;
import com.callazo.green.encryptpermissions.CipherUtility;
import com.callazo.green.encryptpermissions.UnicodeFormatter;

import java.io.ByteArrayInputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

class MarkerEncrypterDecrypter {

	/**
	 * If ciphering throws, the stack trace is printed and null is returned instead of a string.
	 */
	public String getMarkerAsEncryptedString( Marker marker ) {
		Element markerElement = Serializer.outMarkerRetainingVersion( marker );
		XMLOutputter xmlOutputter = new XMLOutputter();
		String markerAsString = xmlOutputter.outputString( markerElement );
		String encryptedMarkerAsString = null;
		
		try {
			encryptedMarkerAsString = CipherUtility.getCipheredText(markerAsString, "ENCRYPTION_KEY_PLACEHOLDER");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encryptedMarkerAsString;
	}
	
	public Marker getMarkerFromEncryptedString( String encryptedMarkerAsString, SourceType sourceType ) { // will return null if anything goes wrong
		Marker marker = null;
		try {
			Document document = decryptMarkerString(encryptedMarkerAsString);
			marker = Serializer.inMarker( document.getRootElement(), sourceType);
		} catch ( Exception ex ) {
		}
		return marker;
	}

	/**
	 * Same steps as getMarkerAsEncryptedString but with the summary serializer, so a cipher
	 * failure also yields null.
	 */
	public String getForDownloadSummaryMarkerAsEncryptedString( ForDownloadSummaryMarker marker ) {
		Element summaryMarkerElement = Serializer.outSummaryMarker( marker );
		XMLOutputter xmlOutputter = new XMLOutputter();
		String markerAsString = xmlOutputter.outputString( summaryMarkerElement );
		String encryptedMarkerAsString = null;
		
		try {
			encryptedMarkerAsString = CipherUtility.getCipheredText(markerAsString, "ENCRYPTION_KEY_PLACEHOLDER");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encryptedMarkerAsString;
	}

	/**
	 * Any decryption, parsing or deserialization exception is swallowed, so null means the input
	 * could not be read.
	 */
	public FromDeviceSummaryMarker getFromDeviceSummaryMarkerFromEncryptedString( String encryptedMarkerAsString ) {
		FromDeviceSummaryMarker marker = null;
		try {
			Document document = decryptMarkerString(encryptedMarkerAsString);
			marker = Serializer.inSummaryMarker( document.getRootElement());
		} catch ( Exception ex ) {
		}
		return marker;
	}
	
	/**
	 * Shared by both readers, with the same literal key the writers cipher with, so both
	 * directions stay in step.
	 */
	private Document decryptMarkerString(String encryptedMarkerAsString) throws Exception{
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(UnicodeFormatter.convertStringToBytes(encryptedMarkerAsString ));
		String markerAsString = CipherUtility.getClearText(byteArrayInputStream, "ENCRYPTION_KEY_PLACEHOLDER");
		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// The clear text is re-encoded with the platform default charset before SAX parsing.
		byteArrayInputStream = new ByteArrayInputStream(markerAsString.getBytes());
		return builder.build( byteArrayInputStream );
	}
}
