/*
 * Maps a Locale to the LanguageInfo describing its language.
 */
package com.callazo.green.common.foundation;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.Locale;

public interface LanguageLocaleCorrelator
{
		public LanguageInfo getLanguageInfo(Locale locale);
}
