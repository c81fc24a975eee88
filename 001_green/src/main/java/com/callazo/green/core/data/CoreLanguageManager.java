/*
 * Keeps the ordered list of active languages, read from the child nodes under the active-locales
 * config path. The first entry is the system language, and its locale sets the system date format.
 * init and reinit load that list, register language attributes for each entry, always make sure
 * English attributes exist, and then choose the system language. activateLanguage,
 * deactivateLanguage and setSystemLocale each write their change through a writable session and
 * commit it, and they also update the in-memory list. One instance is created when the class
 * loads, and the constructor registers it with LanguageManager.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Manages static string resources for Green Server Exceptions and Messages.
 */
public class CoreLanguageManager extends LanguageManager
{
    /**
     * Config node whose sorted children are the active locales. Each child's value is the language
     * extension, and its "encoding" child holds the encoding.
     */
    private static final String ACTIVE_LOCALES_PATH = "$cfg/activelocales";

    /**
     * Created eagerly when the class loads, so the private constructor has already registered it
     * with LanguageManager before any caller reaches getCoreLanguageManager.
     */
    private static CoreLanguageManager singleton = new CoreLanguageManager();

    public static CoreLanguageManager getCoreLanguageManager()
    {
        return singleton;
    }


	/**
	 * Ordered active list. Index 0 is the system language, matching the sort order of the locale
	 * nodes.
	 */
	private final List activeLanguages = new ArrayList();
    /**
     * Read-only view returned by getActiveLanguages. It reflects later changes to the list and is
     * not a snapshot.
     */
    private final List unmodActiveLangs = Collections.unmodifiableList(activeLanguages);

	/**
	 * Loads the active locales without clearing the list first, unlike reinit. English language
	 * attributes are created even when English is not active, and the system language is chosen
	 * after that.
	 */
	public void init()
	{
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();

            final CoreNode langs = session.getRoot().evalToNode(ACTIVE_LOCALES_PATH);

            List langNodes = langs.getSortedChildren();
            for (Iterator iterator = langNodes.iterator(); iterator.hasNext();)
            {
                CoreNode lang = (CoreNode) iterator.next();

                final String langExt = lang.getValueString();
                // Any exception from here on stops the loop and keeps the entries already added.
                // If none were added, setSystemLang falls back to English.
                final String encoding = lang.getChild("encoding").getValueString();
                activeLanguages.add(new LangInfo(langExt, encoding));
                NodeAttribute.createLanguageAttributes(langExt);
            }
        }
        catch(Exception ex)
        {
            // Failures are ignored; defaults are applied below
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }

        LangInfo englishLangInfo = getActiveLangInfo(ENGLISH_LANG_INFO.getLangExt());
        if (englishLangInfo == null)
        {
            NodeAttribute.createLanguageAttributes(ENGLISH_LANG_INFO.getLangExt());
        }

        setSystemLang();
	}

	/**
	 * Resets to the English default and drops the cached resources and every language attribute.
	 */
	void uninit()
	{
		activeLanguages.clear();
        systemLangInfo = ENGLISH_LANG_INFO;
        sysLangResource = null;
        otherLangResources.clear();
        NodeAttribute.removeLanguageAttributes();
	}

	public void reinit()
	{
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();

            final CoreNode langs = session.getRoot().evalToNode(ACTIVE_LOCALES_PATH);

            List langNodes = langs.getSortedChildren();

            // The list is cleared only after the locale nodes have been read. So a failure in
            // opening the session or evaluating the path leaves the previous list in place.
            activeLanguages.clear();
            for (Iterator iterator = langNodes.iterator(); iterator.hasNext();)
            {
                CoreNode lang = (CoreNode) iterator.next();

                final String langExt = lang.getValueString();
                final String encoding = lang.getChild("encoding").getValueString();
                activeLanguages.add(new LangInfo(langExt, encoding));
                NodeAttribute.createLanguageAttributes(langExt);
            }
        }
        catch(Exception ex)
        {
            // Failures are ignored; defaults are applied below
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }

        LangInfo englishLangInfo = getActiveLangInfo(ENGLISH_LANG_INFO.getLangExt());
        if (englishLangInfo == null)
        {
            NodeAttribute.createLanguageAttributes(ENGLISH_LANG_INFO.getLangExt());
        }

        setSystemLang();

        // Discard any previously cached resources.
        sysLangResource = null;
        otherLangResources.clear();
	}

	public void activateLanguage(LangInfo entry) throws Exception
	{
		// Returning early stops a second locale node from being created for a language that is
		// already active.
		if (isActiveLanguage(entry.getLangExt()))
		{
			return;
		}

        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);

            final CoreNode localeRoot = session.getExpectedNode(ACTIVE_LOCALES_PATH);
            // The new node is named and valued by the extension, which is the form that init,
            // reinit and setSystemLocale read back.
            CoreNode newLocaleNode = localeRoot.createNewChild(entry.getLangExt());
            newLocaleNode.setValueString(entry.getLangExt());
            final CoreNode encNode = newLocaleNode.getExpectedChild("encoding");
            encNode.setValueString(entry.getEncoding());

            NodeAttribute.createLanguageAttributes(entry.getLangExt());
            activeLanguages.add(entry);

            session.commit();
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }
	}

	public void deactivateLanguage(String langExt) throws Exception
	{
        final LangInfo oldEntry = getActiveLangInfo(langExt);
		if (oldEntry == null)
		{
			return;
		}

        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);

            final CoreNode localeRoot = session.getExpectedNode(ACTIVE_LOCALES_PATH);
            final CoreNode oldLocaleNode = localeRoot.getChild(langExt);
            oldLocaleNode.delete();

            activeLanguages.remove(oldEntry);

            session.commit();
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }
	}

    /**
     * Active entries take precedence over the superclass lookup, so an activated language returns
     * the encoding recorded for it.
     */
    public LangInfo findLangInfo(String langExt)
    {
        LangInfo info = getActiveLangInfo(langExt);
        if (info != null)
        {
            return info;
        }
        else
        {
            return super.findLangInfo(langExt);
        }
    }

    /**
     * Linear scan using case-sensitive equals. Returns null when no active entry matches.
     */
    private LangInfo getActiveLangInfo(String langExt)
    {
        for(Iterator it = activeLanguages.iterator(); it.hasNext();)
        {
            LangInfo entry = (LangInfo)it.next();

            if (langExt.equals(entry.getLangExt()))
            {
                return entry;
            }
        }

        return null;
    }

    private void setSystemLang()
    {
        // An empty list, as after a failed load, falls back to English. Otherwise the first sorted
        // locale becomes the system language.
        if (activeLanguages.size() == 0)
        {
            systemLangInfo = ENGLISH_LANG_INFO;
        }
        else
        {
            systemLangInfo = (LangInfo)activeLanguages.get(0);
        }

        systemDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, systemLangInfo.getLangLocale());
    }

    public boolean isActiveLanguage(String langExt)
    {
        return getActiveLangInfo(langExt) != null;
    }

    public List getKnownLanguages()
    {
        // Starts from a copy of the available languages, so the caller owns the result. Active
        // entries are appended only when the copy does not already contain them by equals.
        List knownLangs = new ArrayList(getAvailableLanguages());

        for(Iterator it = activeLanguages.iterator(); it.hasNext();)
        {
            LangInfo langInfo = (LangInfo)it.next();

            if (!knownLangs.contains(langInfo))
            {
                knownLangs.add(langInfo);
            }
        }

        return knownLangs;
    }

    public List getActiveLanguages()
    {
        return unmodActiveLangs;
    }

	public void setSystemLocale(String newLangExt) throws CJException
	{
        final LangInfo newSystemLangInfo = getActiveLangInfo(newLangExt);
		if (newSystemLangInfo == null)
		{
			throw new CJException("Cannot set system locale to a non-active language");
		}

		// Compares by identity, so it returns only when the found active entry is the very object
		// already used as the system language.
		if (newSystemLangInfo == systemLangInfo)
		{
			return;
		}

        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);

            final CoreNode localesParent = session.getRoot().evalToNode(ACTIVE_LOCALES_PATH);

            // The first sorted child is the current system locale. The new one gets sort 0 and the
            // old one the next sort number. The child is looked up by lowercase name, while the
            // active list matched newLangExt exactly.
            final CoreNode oldSystemNode = localesParent.getSortedChildren().get(0);
            final CoreNode newSystemNode = localesParent.getChild(newLangExt.toLowerCase());

            newSystemNode.setSort(0);
            oldSystemNode.setSort(localesParent.getNextSortNumber(oldSystemNode));

            session.commit();
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }
        // Example: with [en, fr, de] and newLangExt de, removing de and inserting it at 0 gives
        // [de, en, fr].
        activeLanguages.remove(newSystemLangInfo);
        activeLanguages.add(0, newSystemLangInfo);

        // The outgoing system resource is cached under its locale, and the incoming one is taken
        // out of the cache. The incoming one is null if it was never cached.
        otherLangResources.put(systemLangInfo.getLangLocale(), sysLangResource);
		systemLangInfo = newSystemLangInfo;
        sysLangResource = otherLangResources.remove(systemLangInfo.getLangLocale());
        systemDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, systemLangInfo.getLangLocale());
	}

    /**
     * Private, so the static singleton is the only instance.
     */
    private CoreLanguageManager()
    {
        setLanguageManager(this);
    }
}
