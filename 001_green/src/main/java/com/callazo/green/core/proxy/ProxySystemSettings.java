/*
 * Captures the configuration subtree under $cfg/system as a flat list of path and value strings,
 * plus the extension of each active language, and restores them into another session. copy fills
 * both lists by walking the subtree and asking the language manager; toXmlElement and
 * fromXmlElement carry them as SETTING and SUPPORT-LOCALE elements. paste first activates the
 * language packs and sets the system locale, then writes each stored value back into the node at
 * its path. Either list stays null until copy or fromXmlElement fills it, and every reader checks
 * for null first.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreLanguageManager;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * System settings proxy.
 */
public class ProxySystemSettings	extends ProxyObject
{
	/**
	 * Alternating entries: each even index holds a path relative to $cfg/system and the next index
	 * its value, which may be null; e.g. ["a/b","5","c","x"] holds two settings.
	 */
	private List settings;
	/**
	 * Language extensions in order; paste makes the first one the system locale.
	 */
	private List activeLocales;

	public ProxySystemSettings()
	{
	}

    public int getTreeType()
    {
        return TreeType.CFG;
    }

    /**
     * Both copy and paste resolve setting paths against this node, so a path recorded in one
     * session finds the same setting in another.
     */
    private CoreNode getLocation( CoreDataSession session)
    {
        return session.getExpectedNode("$cfg/system");
    }

	/**
	 * Steps by two so only paths are compared, never values; returns the path's even index, or -1
	 * when it is absent or settings is still null.
	 */
	private int findIndexForPath( String findPath )
	{
		if (settings != null) for (int i=0; i<settings.size(); i+=2)
		{
			String path = (String)settings.get(i);
			if (path.equals(findPath)) return i;
		}
		return -1;
	}

	private String getValueForPath( String path )
	{
		int idx = findIndexForPath( path );
		if (idx == -1) return null;
		return (String)settings.get(idx+1);
	}

	/**
	 * A known path has its value replaced in place at idx+1, keeping the pairs aligned; an unknown
	 * path appends a new pair, so setting "device_instance" twice still leaves one pair.
	 */
	private void setValueForPath( String path, String value )
	{
		int idx = findIndexForPath( path );
		if (idx == -1)
		{
			if (settings == null)
				settings = new ArrayList();
			settings.add(path);
			settings.add(value);
		}
		else
		{
			settings.remove(idx+1);
			settings.add(idx+1, value);
		}
	}

	public String getDeviceInstance()
	{
		return getValueForPath( "device_instance" );
	}

	public void setDeviceInstance(String s)
	{
		setValueForPath("device_instance", s);
	}

	public String getEventRecipient()
	{
		return getValueForPath( "event_recipient_instance" );
	}

	public void setEventRecipient(String s)
	{
		setValueForPath("event_recipient_instance", s);
	}

	protected void copy(CopyContextImpl context, final CoreNode target)
			throws CopyException
	{
		final CoreNode targetNode = getLocation( target.getSession() );

		settings = new ArrayList();

		// Each node adds its pair before its children are walked, so parents always precede their
		// children; $cfg/system itself is not recorded because walking starts at its children.
		TreeWalker settingsWalker = new TreeWalker()
		{
			protected void process( CoreNode node )
				throws Exception
			{
				settings.add( node.getRelativePath( targetNode ) );
				settings.add( node.getValueString() );
				walkChildrenList( node.getSortedChildren() );
			}
		};

		try
		{
			for (Iterator it = targetNode.getSortedChildren().iterator(); it.hasNext();)
			{
				CoreNode node = (CoreNode)it.next();
				settingsWalker.start( node );
			}
		}
		catch (TreeWalkerException e)
		{
			// Reports the cause's message when the walker exception carries one, otherwise the
			// exception's own.
			Throwable orig = (e.getCause()!=null) ? e.getCause() : e;
			throw new CopyException("Unexpected Error: " + orig.getMessage());
		}

		List activeLangs = CoreLanguageManager.getCoreLanguageManager().getActiveLanguages();
		activeLocales = new ArrayList( activeLangs.size() );
		for (Iterator it=activeLangs.iterator(); it.hasNext();)
		{
			LanguageManager.LangInfo langInfo = (LanguageManager.LangInfo)it.next();
			activeLocales.add( langInfo.getLangExt() );
		}
	}

	/**
	 * Matches langExt case-insensitively and stops at the first match; a failed activation or a
	 * missing pack is only logged, so paste continues with the remaining languages.
	 */
	private void activateLanguage( CoreDataSession session, String langExt, List availLangPacks )
	{
		for (Iterator it=availLangPacks.iterator(); it.hasNext();)
		{
			LanguageManager.LangInfo entry = (LanguageManager.LangInfo)it.next();
			if (entry.getLangExt().equalsIgnoreCase( langExt ))
			{
				try
				{
					CoreLanguageManager.getCoreLanguageManager().activateLanguage( entry );
				}
				catch (Exception e)
				{
					session.logError( ErrorNumber.UNKNOWN, "Error activating language pack for extension " + langExt + ".  Reason: " + e.getMessage());
				}
				return;
			}
		}
		session.logError( ErrorNumber.UNKNOWN, "Language pack not found for language extension " + langExt + ".  System will not support this language.");
	}

	protected void paste(PasteContextImpl context, CoreNode parent)
			throws PasteException
	{
		CoreNode targetNode = getLocation( parent.getSession() );

		// first activate any language packs if they are available
		if (activeLocales != null)
		{
			List availLangPacks = CoreLanguageManager.getCoreLanguageManager().getAvailableLanguages();
			for (Iterator it=activeLocales.iterator(); it.hasNext();)
			{
				String langExt = (String)it.next();
				activateLanguage(parent.getSession(), langExt, availLangPacks );
			}
			// then set the system default
			try
			{
				// The first locale, in copied or XML order, becomes the system default; a
				// CJException leaves the current default unchanged.
				CoreLanguageManager.getCoreLanguageManager().setSystemLocale((String)activeLocales.get(0));
			}
			catch (CJException e)
			{
				// just ignore any errors
			}
		}

		// now paste the rest of the settings
		if (settings != null)
		{
			for (int i=0; i<settings.size(); i+=2)
			{
				String path = (String)settings.get(i);
				String value = (String)settings.get(i+1);

				// Each pair is handled on its own: a path that no longer resolves, or a value
				// rejected by validation, skips only that setting. Nodes whose VALUE_POST_WRITE
				// attribute is "dbpassword" get the raw string without validation.
				try
				{
					// retrieve the node
					CoreNode node = targetNode.evalToNode( path );

					// validate and store the setting
					if ("dbpassword".equals(node.getAttribute(CoreNode.VALUE_POST_WRITE)))
						node.setRawValueString(value);
					else
					{
						node.validate(CoreNode.VALUE, value);
						node.setValueString(value);
					}
				}
				catch (CoreExpressionException e)
				{
					// skip settings that cannot be found
				}
				catch (CJDataValueException e)
				{
					// skip settings with invalid values
				}
			}
		}
	}

	final static String[] xmlElementNames = { "SYSTEM-SETTINGS" };
	public String getXmlElementName()
	{
		return xmlElementNames[0];
	}

	protected void toXmlElement( Element elem )
	{
		super.toXmlElement( elem );

		if (settings != null) for (int i=0; i<settings.size(); i+=2)
		{
			String path = (String)settings.get(i);
			String value = (String)settings.get(i+1);

			Element settingElem = JDomHelper.addChild( elem, "SETTING");
			settingElem.setAttribute("expression", path);
			// A null value is written as a value-is-null attribute so fromXmlElement can restore
			// null rather than an empty string.
			if (value != null)
				settingElem.setText( value );
			else
				settingElem.setAttribute("value-is-null", "true");
		}

		if (activeLocales != null)
		{
			for (Iterator it=activeLocales.iterator(); it.hasNext();)
			{
				String locale = (String)it.next();
				JDomHelper.addChildWithText( elem, "SUPPORT-LOCALE", locale);
			}
		}
	}

	protected void fromXmlElement( Element elem )
			throws XMLInputException
	{
		super.fromXmlElement( elem );

		List elList = elem.getChildren( "SETTING" );
		if (!elList.isEmpty())
		{
			settings = new ArrayList(elList.size() * 2);
			for (Iterator it=elList.iterator(); it.hasNext();)
			{
				Element el = (Element)it.next();

				String path = el.getAttributeValue("expression");

				// Without the marker the trimmed text is used, so an empty SETTING element reads
				// back as "" rather than null.
				String value = null;
				if (!"true".equals(el.getAttributeValue("value-is-null")))
				{
					value = el.getTextTrim();
				}
				settings.add( path );
				settings.add( value );
			}
		}

		List localeList = elem.getChildren( "SUPPORT-LOCALE" );
		if (!localeList.isEmpty())
		{
			activeLocales = new ArrayList( localeList.size() );
			for (Iterator it=localeList.iterator(); it.hasNext();)
			{
				Element el = (Element)it.next();
				activeLocales.add( el.getTextTrim() );
			}
		}
	}
}
