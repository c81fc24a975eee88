/*
 * Keeps, for each available UI language, the font the UI uses, and saves and restores those
 * choices through a properties file under the resources directory. Static set-up runs once, in
 * field order: installed fonts are filtered to a fixed list of supported families, the languages
 * come from LanguageManager, and the saved properties are read before FONT_DEFAULT is chosen. Each
 * instance then builds its relation array from those properties and picks a default relation for
 * the JVM locale. Lookups return that default relation when no locale matches. Replacing the array
 * through setLanguageFontRelations notifies registered listeners when the sorted contents differ,
 * and storeLanguageFontProperties writes the current array back to the file.
 */
package com.callazo.green.common.foundation.languages;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.LanguageManager;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class LanguageFontRelations {
    /**
     * loadLanguageFontProperties reads this file once per JVM, and storeLanguageFontProperties
     * rewrites it after creating any missing parent folders.
     */
    private static final File fontFile = new File(CJProduct.getResourcesDir(), "fonts/font.properties");


    /**
     * List of fonts supported by the WebCtrl UI. Only these fonts are offered for selection.
     */
    private static final List<String> WEBCTRL_SUPPORTED_FONTS = Arrays.asList("Nimbus Mono L", "Courier New", "Courier",
                                                                              "Arial",
                                                                              "Helvetica Neue",
                                                                              "Liberation Sans",
                                                                              "Microsoft Sans Serif", "Geneva",
                                                                              "Arial Unicode MS");

    /**
     * Preference order for determineDefaultFont: the first of these two names found among the
     * supported installed fonts, otherwise the logical SansSerif font at 12 points.
     */
    private static final String DEFAULT_FONT_NAME_1 = "Arial Unicode MS";
    private static final String DEFAULT_FONT_NAME_2 = "Arial";
    private static final String DEFAULT_LOGICAL_FONT = "SansSerif";
    
    /**
     * Suffix for the key holding a language's point size: "French" keys the font name and
     * "French_size" keys the size, both stored as strings.
     */
    private static final String SIZE = "_size";
    
    /**
     * Static initializers run in this textual order, so fonts and fontProperties are filled before
     * FONT_DEFAULT is chosen, and determineDefaultFont needs fonts.
     */
    private static final List<Font> fonts = loadFonts();
    private static final List<Locale> languages = loadLanguages();
    private static final Properties fontProperties = loadLanguageFontProperties();
    /**
     * Instance initializers run after all static ones, so FONT_DEFAULT is already set when
     * getLanguagesAssignedFont reads it. relations must be built before
     * defaultLanguageFontRelation, because that lookup scans this array.
     */
    private LanguageFontRelation[] relations = loadLanguageFontRelations();
    public static final Font FONT_DEFAULT = determineDefaultFont();
    private LanguageFontRelation defaultLanguageFontRelation = determineDefaultLanguageFontRelation();
    /**
     * Stays null until setDefaultLanguageFontRelationForApplication stores a relation; until then
     * the getter falls back to the JVM locale.
     */
    private LanguageFontRelation defaultLanguageFontRelationForApplication = null;
    
    /**
     * Trims the JVM locale to its language unless the language is zh or fr, so en_US becomes en
     * while zh_TW and fr_CA keep their country. The result is matched against relation locales by
     * toString().
     */
    private static Locale getDefaultLocale(){
    	Locale defaultLocale = Locale.getDefault();
    	String defaultLanguageText = defaultLocale.getLanguage();
    	if(!(defaultLanguageText.equals("zh")|| defaultLanguageText.equals("fr")))
    	{
    		defaultLocale = new Locale(defaultLocale.getLanguage());
    	}
    	return defaultLocale;
    }
    
    
    
    
    /**
     * Orders relations by locale display name as rendered in the JVM default locale, so the order
     * depends on that locale.
     */
    private static class LanguageFontRelationComparator implements Comparator<LanguageFontRelation>{

        public int compare(LanguageFontRelation o1, LanguageFontRelation o2) {
            return o1.getLocale().getDisplayName().compareTo(o2.getLocale().getDisplayName());
        }
        
    }
    /**
     * Orders fonts by face name using String.compareTo, which is case-sensitive.
     */
    private static class FontComparator implements Comparator<Font>{

        public int compare(Font o1, Font o2) {
            return o1.getFontName().compareTo(o2.getFontName());
        }
        
    }
    /**
     * When no relation's locale string matches, this falls back to a new relation of FONT_DEFAULT
     * and the trimmed JVM locale, so the result is never null.
     */
    private LanguageFontRelation determineDefaultLanguageFontRelation() {
        Locale defaultLocale = getDefaultLocale();
    	
        LanguageFontRelation languageFontRelation = new LanguageFontRelation(FONT_DEFAULT, defaultLocale);
        return getLanguageFontRelation(defaultLocale.toString(), languageFontRelation);
    }

    /**
     * Both named lookups search only the supported installed fonts, so when none of those is
     * installed the logical SansSerif font is used.
     */
    private static Font determineDefaultFont() {
        Font font = getFontByName(DEFAULT_FONT_NAME_1);
        if (font == null){
            font = getFontByName(DEFAULT_FONT_NAME_2);
        }
        if (font == null) {
            font = new Font(DEFAULT_LOGICAL_FONT, Font.PLAIN, 12);
        }
        return font;
    }

    public LanguageFontRelations() {

    }
    /**
     * Create a new instance.  Parameter cannot be null!!!.
     * @param relations
     * not null. An array can have length=0
     */
    public LanguageFontRelations(LanguageFontRelation[] relations) {
        // Runs the field initializers first, so the listener vector and the loaded relations exist
        // before they are compared with the given array.
        this();
        setLanguageFontRelations(relations);
    }
    /**
     * Builds a new array of the same length that holds each element's copy(), so the held array
     * itself is never handed out.
     */
    public LanguageFontRelation[] getLanguageFontRelations(){
        LanguageFontRelation[] copy = new LanguageFontRelation[relations.length];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = relations[i].copy();
        }
        return copy;
    }

    /**
     * Set the relations. May not be null. A length zero array is acceptable.
     * 
     * @param relations
     */
    public void setLanguageFontRelations(LanguageFontRelation relations[]) {
        // Listeners fire only when the sorted arrays differ; on a change, the given array itself
        // becomes the held array.
        if (didLanguageFontRelationsChange(relations)) {
            this.relations = relations;
            notifyLanguagefontRelationChangeListeners();
        }

    }

    /**
     * Sorts both arrays in place by display name before comparing, so the caller's array and the
     * held one are reordered even when nothing changed. Arrays.equals then compares element by
     * element using the relations' equals, and a difference in length counts as a change.
     */
    private boolean didLanguageFontRelationsChange(LanguageFontRelation[] relations) {
        Comparator<LanguageFontRelation> sortingComparator = new LanguageFontRelationComparator();
        Arrays.sort(this.relations, sortingComparator);
        Arrays.sort(relations, sortingComparator);
        return !Arrays.equals(this.relations, relations);
    }
  
    /**
     * Needs an exact Locale match, country included, so en_US does not match a relation for en.
     * With no match, the default relation is returned.
     */
    public LanguageFontRelation getLanguageFontRelation(Locale locale) {
        for (LanguageFontRelation relation : relations) {
            if(relation.getLocale().equals(locale)){
                return relation;
            }
        }
        return defaultLanguageFontRelation;
    }
    public Font getLanguagesFont(Locale locale) {
        LanguageFontRelation languageFontRelation = getLanguageFontRelation(locale);
        if (languageFontRelation != null) {
            return languageFontRelation.getFont();
        }
        return null;
    }

    /**
     * Clears the shared static properties first, so languages no longer in the array drop out of
     * the file. Each relation writes two keys built from its locale's display name.
     */
    public void storeLanguageFontProperties() {
        try {
            fontProperties.clear();
            for (LanguageFontRelation languageFontRelation : relations) {
                String languageKey = languageFontRelation.getLocale().getDisplayName();
				fontProperties.put(languageKey, languageFontRelation.getFont()
                        .getName());
                fontProperties.put(languageKey + SIZE, Integer.toString(languageFontRelation.getFont().getSize()));
            }
            fontFile.getParentFile().mkdirs();
            FileOutputStream outputStream = new FileOutputStream(fontFile);
            fontProperties.store(outputStream,"Language Font Assignments");
            outputStream.close();
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
    /**
     * Returns empty properties when the file is missing or unreadable; after a read error the
     * stack trace is printed and any entries already loaded are kept.
     */
    private static Properties loadLanguageFontProperties(){
        Properties fontProperties = new Properties();
        if (fontFile.canRead()) {
            try {
                FileInputStream inputStream = new FileInputStream(fontFile);
                fontProperties.load(inputStream);
                inputStream.close();
            } catch (FileNotFoundException fnfe) {
                fnfe.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return fontProperties;
    }

    /**
     * Builds one relation per available language, in LanguageManager order, and then sorts them by
     * display name.
     */
    private static LanguageFontRelation[] loadLanguageFontRelations() {
        List<LanguageFontRelation> languageFontRelations = new ArrayList<LanguageFontRelation>();
        for (Locale language : languages) {
            Font assignedFont = getLanguagesAssignedFont(language);
            LanguageFontRelation languageFontRelation = new LanguageFontRelation(
                    assignedFont, language);
            languageFontRelations.add(languageFontRelation);
        }
        LanguageFontRelation[] relations = new LanguageFontRelation[languageFontRelations
                .size()];
        languageFontRelations.toArray(relations);
        Arrays.sort(relations, new LanguageFontRelationComparator());
        return relations;
    }
    /**
     * Matches on Locale.toString(), such as "en" or "zh_TW", and returns the default relation when
     * nothing matches.
     */
    public LanguageFontRelation getLanguageFontRelation(String languageCode) {
        return  getLanguageFontRelation(languageCode, defaultLanguageFontRelation);
    }

    /**
     * @param defaultLanguageFontRelation
     *            - cannot be null
     */
    private LanguageFontRelation getLanguageFontRelation(String languageCode,
            LanguageFontRelation defaultLanguageFontRelation) {
        LanguageFontRelation languageFontRelation = defaultLanguageFontRelation;
        boolean found = false;
        for (int i = 0; i < relations.length
                && !found; i++) {
            // The assignment both records a match and ends the loop, so the first relation whose
            // locale string equals the code wins.
            if (found = relations[i].getLocale().toString().equals(languageCode)) {
                languageFontRelation = relations[i];
            }
        }
        return languageFontRelation;
    }
    /**
     * Looks the font up by display name. A missing or uninstalled font name keeps FONT_DEFAULT and
     * ignores the saved size, and an unparsable size keeps the found font at 12 points. For
     * example, "Arial" with "16" gives plain Arial at 16 points.
     */
    private static Font getLanguagesAssignedFont(Locale locale){
        String languageName = locale.getDisplayName();
        String assignedFontString = fontProperties.getProperty(languageName);
        String assignedFontSize = fontProperties.getProperty(languageName + SIZE);
        Font assignedFont = FONT_DEFAULT;
        if (assignedFontString != null) {
            Font fontFound = getFontByName(assignedFontString);
            if(fontFound != null){
                if (assignedFontSize != null){
                  try{
                    fontFound = fontFound.deriveFont(Float.parseFloat(assignedFontSize));
                  }catch(NumberFormatException e){
                      e.printStackTrace();
                  }
                }
                assignedFont = fontFound;
            }
        }
        return assignedFont;
    }
    /**
     * @return
     * Null if the font cannot be found or the font. 
     */
    private static Font getFontByName(String fontName) {
        for (Font font : fonts) {
            if ( font.getName().equals(fontName)) {
                return font;
            }
        }
        return null;
    }
    /**
     * Keeps only installed families that also appear in WEBCTRL_SUPPORTED_FONTS, each as a plain
     * 12-point font sorted by name; the list is empty when none is installed.
     */
    private static List<Font> loadFonts() {
    		List<Font> fonts = new ArrayList<Font>(); 
        String[] fontFamilyNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        for (String fontFamilyName : fontFamilyNames) {
            if (WEBCTRL_SUPPORTED_FONTS.contains(fontFamilyName)){
                 fonts.add(new Font(fontFamilyName, Font.PLAIN, 12));
            }
        }
        Collections.sort(fonts, new FontComparator());
        return fonts;
    }
    /**
     * Casts each element of the raw list to LangInfo and keeps its locale, in the order
     * LanguageManager gives.
     */
    private static List<Locale> loadLanguages() {
        List<Locale> locales = new ArrayList<Locale>();
        LanguageManager languageManager = LanguageManager.getLanguageManager();
        List langInfos = languageManager.getAvailableLanguages();
        for (Object langInfoObject : langInfos) {
            LanguageManager.LangInfo langInfo = (LanguageManager.LangInfo)langInfoObject;
            locales.add(langInfo.getLangLocale());
        }
        return locales;
    }

    public LanguageFontRelation getDefaultLanguageFontRelation() {
        return defaultLanguageFontRelation;
    }

    /**
     * Returns read-only views over the shared static lists.
     */
    public static Collection<Font> getFonts() {
        return Collections.unmodifiableCollection(fonts);
    }

    public static Collection<Locale> getLanguages() {
        return Collections.unmodifiableCollection(languages);
    }
    public static interface LanguageFontRelationChangeListener{
        public void languageFontRelationChange(LanguageFontRelations languageFontRelations);
    }
    private Vector languagefontRelationChangeListener = new Vector();

    public void addLanguagefontRelationChangeListener(
            LanguageFontRelationChangeListener languageFontRelationChangeListener) {
        this.languagefontRelationChangeListener.add(languageFontRelationChangeListener);
    }

    public void removeLanguagefontRelationChangeListener(
            LanguageFontRelationChangeListener languageFontRelationChangeListener) {
        this.languagefontRelationChangeListener.remove(languageFontRelationChangeListener);
    }
    /**
     * Calls listeners in the order they were added, passing each one this instance.
     */
    private void notifyLanguagefontRelationChangeListeners(){
        Iterator iterator = languagefontRelationChangeListener.iterator();
        while(iterator.hasNext()){
            ((LanguageFontRelationChangeListener)iterator.next()).languageFontRelationChange(this);
        }
    }
    /**
     * getLanguageFontRelation(Locale) falls back to the default relation instead of returning
     * null, so an unmatched locale makes that default relation the application default.
     */
    public void setDefaultLanguageFontRelationForApplication(Locale newDefaultLocale){
    	LanguageFontRelation newDefaultLanguageFontRelation = getLanguageFontRelation(newDefaultLocale);
    	if(newDefaultLanguageFontRelation != null){
    		defaultLanguageFontRelationForApplication = newDefaultLanguageFontRelation;
    	}
    	else {
    		newDefaultLanguageFontRelation = getLanguageFontRelation(Locale.getDefault().toString());
    		if(newDefaultLanguageFontRelation != null){
    			defaultLanguageFontRelationForApplication = newDefaultLanguageFontRelation;
    		}
    		//else, do nothing
    	}
    	
    }
    
    /**
     * Uses the full JVM locale, not the trimmed one. For en_US with only an en relation, the first
     * lookup returns defaultLanguageFontRelation, which was itself found under "en"; the later
     * steps run only if that lookup returns null.
     */
    public LanguageFontRelation getDefaultLanguageFontRelationForApplication(){
    	if(defaultLanguageFontRelationForApplication != null){
    		return defaultLanguageFontRelationForApplication;
    	}
    	
    	LanguageFontRelation systemLanguageFontRelation = getLanguageFontRelation(Locale.getDefault());
    	if(systemLanguageFontRelation != null){
    		return systemLanguageFontRelation;
    	}
    	
    	systemLanguageFontRelation = getLanguageFontRelation(Locale.getDefault().toString());
    	if(systemLanguageFontRelation != null){
    		return systemLanguageFontRelation;
    	}
    	
    	return defaultLanguageFontRelation;
    	
	}
    /**
     * Changes the font held by the locale's relation in place, or adds a relation when the locale
     * has none. No change listeners are notified.
     */
    public void setLanguageFont(Font font, Locale locale){
    	LanguageFontRelation relation = null;
    	for (LanguageFontRelation candidate : relations) {
    		if (candidate.getLocale().equals(locale)) {
    			relation = candidate;
    			break;
    		}
    	}
		// An appended relation goes at the end, so the array stays out of display-name order until
		// setLanguageFontRelations sorts it.
		if(relation == null){
			this.relations =  Arrays.copyOf(relations, relations.length + 1);
			relations[relations.length -1] = new LanguageFontRelation(font,locale);
		} else {
			// Changes the shared relation object, so any caller holding it from
			// getLanguageFontRelation sees the new font, as does defaultLanguageFontRelation when
			// it is the same object.
			relation.setFont(font);
		}
		
	}
}
