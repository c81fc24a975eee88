/*
 * Splits a file's name into a language-extension suffix and the base name before it, so callers
 * can learn the locale of a localized resource file and that locale's encoding. The constructor
 * runs parseIsoTags once. It matches the name against the language manager's active languages,
 * then its available languages. getEncoding later looks the found extension up again to get the
 * encoding.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreLanguageManager;

import java.io.File;
import java.util.Iterator;

public class LocaleFile extends File
{
    public LocaleFile(String s)
    {
        super(s);
        // Field initializers run when super returns, so parseIsoTags runs after them and its
        // values are not reset to null by the declarations below.
        parseIsoTags();
    }
    public String getEncoding()
    {
        // Stays empty when no suffix was found or the manager has no entry for it.
        String result = "";
        LanguageManager.LangInfo info = CoreLanguageManager.getCoreLanguageManager().findLangInfo(isoLocale);
        if (info != null) {
            result = info.getEncoding();
        }
        return result;
    }
    public String getIsoLocale() { return isoLocale; }
    /**
     * True only when parseIsoTags matched a language suffix; otherwise isoLocale is the empty
     * string set at the start of parsing.
     */
    public boolean getIsoStatus() { return (isoLocale.length() > 0); }

    public String getNonLocaleBaseFileName() { return nonLocaleBaseFileName; }

    private String isoLocale = null;
    private String nonLocaleBaseFileName = null;

    private void parseIsoTags() {
        String fullBaseFileName = getName();
        String baseFileNameNoExt = fullBaseFileName;
        // Only the last dot marks the extension, so "a.b.properties" keeps "a.b"; a name with no
        // dot is used whole.
        int lastDotIdx = fullBaseFileName.lastIndexOf('.');
        if (lastDotIdx != -1) {
            baseFileNameNoExt = fullBaseFileName.substring(0, lastDotIdx);
        }
        isoLocale = "";
        nonLocaleBaseFileName = baseFileNameNoExt;
        // Matching ignores case, but the stored locale keeps the case returned by getLangExt.
        String baseFileNameNoExtLCase = baseFileNameNoExt.toLowerCase();
        // Within a list the first matching extension wins, so for "xxx_en_us" the order decides
        // between "us" and "en_us" if both exist.
        Iterator langItr = CoreLanguageManager.getCoreLanguageManager().getActiveLanguages().iterator();
        LanguageManager.LangInfo info  = null;
        while (langItr.hasNext())
        {
            info = (LanguageManager.LangInfo)langItr.next();
            if (baseFileNameNoExtLCase.endsWith("_" + info.getLangExt().toLowerCase()))
            {
                isoLocale = info.getLangExt();
                // Cuts the extension plus its underscore: with extension "en", "xxx_en" becomes
                // "xxx".
                nonLocaleBaseFileName = baseFileNameNoExt.substring(0, baseFileNameNoExt.length()-(isoLocale.length()+1));
                return;
            }
        }
        // Fallback pass, reached only when no active language matched.
        langItr = CoreLanguageManager.getCoreLanguageManager().getAvailableLanguages().iterator();
        while (langItr.hasNext())
        {
            info = (LanguageManager.LangInfo)langItr.next();
            if (baseFileNameNoExtLCase.endsWith("_" + info.getLangExt().toLowerCase()))
            {
                isoLocale = info.getLangExt();
                nonLocaleBaseFileName = baseFileNameNoExt.substring(0, baseFileNameNoExt.length() - (isoLocale.length() + 1));
                return;
            }
        }
    }

    /**
     * Prints the encoding and base name for sample paths, including names with no suffix or no
     * extension.
     */
    public static void main(String [] args) {
        String [] testFileNames = {
          "c:\\a\\b\\xxx_en_us_ga.properties",
          "c:\\a\\b\\jj_us_ga.properties",
          "c:\\a\\b\\xxx_en.properties",
          "c:\\a\\b\\xxx_en_us.properties",
          "c:\\a\\b\\xxx.properties",
          "c:\\a\\b\\xxx_en",
          "c:\\a\\b\\xxx_zh_us_ga_nn_jj.properties",
          "c:\\a\\b\\xxx_yyy_en.properties",
          "c:\\a\\b\\xxx_en.properties"
        };
        for (int i = 0 ; i < testFileNames.length ; i++) {
            LocaleFile testCase = new LocaleFile(testFileNames[i]);
            System.out.println("[" + testCase.getEncoding() + "]");
            System.out.println("[" + testCase.getNonLocaleBaseFileName() + "]");
        }
    }

}
