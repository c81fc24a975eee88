/*
 * Parses a CJV XML document and fills a CjvActionInfo from its root namespace, its version
 * attributes and the element children of its meta-inf or attachment-info block. For version id 1
 * it renders one page for each supported UI type and locale under the web root, using one reused
 * XSL transformer. setOwnerFile and setCjvFilePath must run before the document is read, because
 * validity and error messages depend on the view file's name. Before writing, generatePages
 * deletes stale view directories and compiled JSP cache entries. It then writes a serialized
 * .version marker and a freshly generated embedded-styles CSS file beside the pages.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.BuilderVersion;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.FileHelper;
import com.callazo.green.core.data.CoreLanguageManager;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.PlatformUtility;
import com.callazo.green.core.xml.CoreXml;
import com.callazo.green.core.xml.XslTransformer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CjvDisplayGenerator
{
    private static final CJTrace trace = new CJTrace(CjvDisplayGenerator.class);
	private static final String OLD_CJV_NAMESPACE_URI = "http://www.callazo.com/cjv1.0";
	private static final String CJV_NAMESPACE_URI = "http://www.callazo.com/cjv2.0";
	/**
	 * Root of the compiled JSP cache, baseDir/jspcache/org/apache/jsp; stale compiled views are
	 * deleted under it so that rewritten pages get recompiled.
	 */
	private static final String cacheJspDirectory = CJProduct.baseDir + File.separator + "jspcache" + File.separator
													+ "org" + File.separator + "apache" + File.separator + "jsp";
	/**
	 * Relative path "<system directory name>/generated/graphics", appended to the cache root to
	 * find the compiled view directories.
	 */
	private static final String databaseGraphicsDir = Core.getSystemDirectory().getName() + File.separator + "generated" +
														File.separator + "graphics";


	/**
	 * Root namespaces that setCjvMetaInformation accepts; a root in any other namespace is
	 * recorded as a version mismatch error.
	 */
	private static final List supportedNamespaces;
	/**
	 * Fallback locale list, assigned when the document declares no supported locales.
	 */
	private static final ArrayList baseSupportedLocales;
    static
    {
    	supportedNamespaces = new ArrayList();
    	supportedNamespaces.add(OLD_CJV_NAMESPACE_URI);
    	supportedNamespaces.add(CJV_NAMESPACE_URI);

    	baseSupportedLocales = new ArrayList();
    	baseSupportedLocales.add("en");
    }

    private String oldCjvSchema;
    private String cjvSchema;

    private static final String oldCjvTransformPath;
    private static final String cjvTransformPath;
	private static final String cjvStyleTransformPath;

	private static final boolean developer;

    static
    {
        oldCjvTransformPath = "xsl" + File.separator + "cjvtransform.xsl";
        cjvTransformPath = "xsl" + File.separator + "cjv2_0transform.xsl";
		cjvStyleTransformPath = "xsl" + File.separator + "lvl5" + File.separator + "cjv"
								+ File.separator + "style-output.xsl";
		developer = false;
    }


    /**
     * Meta information gathered from the owner file, the base URL and the parsed document; public
     * callers only get it back wrapped in a new CjvActionInfo.
     */
    private CjvActionInfo cjvActionInfo;

    private File ownerFile;

    public CjvDisplayGenerator()
    {
        this.cjvActionInfo = new CjvActionInfo();

        try
        {
			oldCjvSchema = CJProduct.xmlfilesDir.getCanonicalPath() + File.separator + "cjv" + File.separator + "cjv.xsd";
			cjvSchema = CJProduct.xmlfilesDir.getCanonicalPath() + File.separator + "cjv" + File.separator + "cjv2.0.xsd";
		}
        catch (IOException ioe)
        {
	        // If the canonical path cannot be resolved, the schema paths fall back to relative
	        // paths under "cjv".
	        oldCjvSchema = "cjv" + File.separator + "cjv.xsd";
			cjvSchema = "cjv" + File.separator + "cjv2.0.xsd";
        }
    }

	/**
	 * Builds a throwaway generator and sets the path and owner before parsing, so that
	 * setCjvMetaInformation can see the file base and mark the info valid. A TransformerException
	 * from the XPath lookup is logged and rethrown as CJInvalidFileException.
	 */
	public static CjvActionInfo retrieveCjvMetaInformation(File file, String cjvFilePath, InputStream in) throws CJInvalidFileException
	{
		try
		{
			CjvDisplayGenerator dg = new CjvDisplayGenerator();
			dg.setCjvFilePath(cjvFilePath);
			dg.setOwnerFile(file);
			Document baseDoc = dg.retrieveValidDocument(in);
			dg.setCjvMetaInformation(baseDoc);
			return dg.retrieveCjvMetaInformation();
		}
		catch (TransformerException te)
		{
			if (trace.general)
				trace.error(te.getMessage(), te);
			throw new CJInvalidFileException(te.getMessage());
		}
	}

	/**
	 * Fails unless setCjvMetaInformation has run and found a file base, which is what sets the
	 * valid flag.
	 */
	public CjvActionInfo retrieveCjvMetaInformation() throws CJInvalidFileException
    {
        if (!cjvActionInfo.isValid())
        {
            throw new CJInvalidFileException("Meta information not initialized completely.");
        }
        return new CjvActionInfo(getCjvMetaInformation());
    }


    public Document retrieveValidDocument(InputStream in) throws CJInvalidFileException
    {
		try
		{
			DocumentBuilderFactory factory = CoreXml.getDocumentBuilderFactory();
			// Namespace awareness is required: setCjvMetaInformation dispatches on the root's
			// namespace URI, and without it every document would look like an unsupported
			// namespace.
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(in);
		}
		catch(IOException e)
		{
			trace.error(e.getMessage());
			throw new CJInvalidFileException(e.getMessage());
		}
		catch(ParserConfigurationException e)
		{
			trace.error(e.getMessage());
			throw new CJInvalidFileException(e.getMessage());
		}
		catch(SAXException e)
		{
			trace.error(e.getMessage());
			throw new CJInvalidFileException(e.getMessage());
		}

    }

    /**
     * Regenerates the pages for the owner file's view. Existing pages are kept unless writeOver is
     * true. Errors from single UI types are collected, and any failure at all surfaces as
     * PageNotMadeException.
     */
    public void generatePages(InputStream in, boolean writeOver) throws PageNotMadeException
    {
        if (ownerFile == null)
        {
            throw new PageNotMadeException("Missing bundle name");
        }
        if (getCjvFileBase() == null)
        {
            throw new PageNotMadeException("Missing cjv file cjvActionInfo name");
        }
        try
        {
        	Document cjvDoc = retrieveValidDocument(in);
        	setCjvMetaInformation(cjvDoc);
			// The version id is 1 for the 2.0 namespace and for unknown namespaces, and 0 for the
			// 1.0 namespace.
			int cjvVersion = cjvActionInfo.getVersionId();

 			// Pages are only generated for version id 1; any other version only gets a version file.
			if (cjvVersion != 1)
			{
				// Non-1 versions only get a .version file, placed in the directory of the wap/en
				// page path.
				File outputDirectory = new File(CJProduct.webrootDir, getCjvMetaInformation().getRelativeUri("wap",
						"en")).getParentFile();
				outputDirectory.mkdirs();
				writeVersionFile(cjvVersion, outputDirectory);
				return;
			}

        	String xslFilename = CJProduct.xmlfilesDir.getCanonicalPath() + File.separator + cjvTransformPath;

        	List supportedLocales = cjvActionInfo.getSupportedLocales();


            // One transformer serves every UI type and locale; each parameter set below overwrites
            // the value from the previous iteration.
            XslTransformer transformer = new XslTransformer(xslFilename, 1);

            // Per-type failures are appended here instead of aborting the loop, then thrown
            // together at the end.
            StringBuffer errorMessages = new StringBuffer(100);

			Iterator types = cjvActionInfo.getUiTypes().iterator();
			while (types.hasNext())
			{
				// The UI type is lowercased before the support check and before it is passed as
				// the ui-type parameter.
				String uiType = ((String)types.next()).toLowerCase();
				if (PlatformUtility.isUISupported(uiType))
				{
					transformer.setParameter("ui-type", uiType);

					String systemLocale = CoreLanguageManager.getSystemLocale().toString();
					transformer.setParameter("system-locale", systemLocale);

					// Reset for each UI type. The first locale that writes a page fixes both
					// values, so all locales of a type share one CSS file and the view subtree is
					// deleted only once.
					File outputDirectory = null;
					File cssFile = null;

					for (Iterator locs = supportedLocales.iterator(); locs.hasNext();)
					{
						String locale = (String)locs.next();
						transformer.setParameter("locale", locale);

						// This is true only when there is a mismatch and it is an error, not a
						// warning.
						transformer.setParameter("version-mismatch-error", String.valueOf(cjvActionInfo.hasVersionMismatch() && cjvActionInfo.showVersionMismatchError()));

						// Locale tags are turned into path form, for example "en-US" becomes
						// "en_US".
						String subpath = getCjvMetaInformation().getRelativeUri(uiType, locale.replace('-', '_'));

						Writer writer = null;

						try
						{
							File destination = new File(CJProduct.webrootDir, subpath);

							// need to get rid of old compiled jsps so the new jsps will be compiled
							File destinationDirectory = destination.getParentFile();


							// remove the entire subtree, ie views/repca1/27789655/
							File destinationDirectoryParent = destinationDirectory.getParentFile();
							// Deletes the whole view subtree once per UI type, one level above the
							// page directory, so stale pages from other locales are removed as well.
							if (outputDirectory == null && null!= destinationDirectoryParent && destinationDirectoryParent.exists())
								FileHelper.delete(destinationDirectoryParent);

							// form the path of the compiled jsp under jspcache/...
							String cacheDirectoryPath = cacheJspDirectory + File.separator + databaseGraphicsDir;
							// Two levels above the page file: for a subpath a/b/c/page.jsp this
							// gives a/b, so the view name below becomes "b".
							String subFile = new File(new File(subpath).getParent()).getParent();

							// Takes the segment after the last path separator; dots become
							// underscores to match the compiled JSP directory name.
							String viewName = subFile.substring(subFile.lastIndexOf(File.separator)+1).replace('.','_');

							// get it down to html27789655_jsp directory...includes jsps
							File cacheFile = new File(cacheDirectoryPath, viewName);
							if (cacheFile != null && cacheFile.exists())
							{
								// remove the entire cache subtree
								FileHelper.delete(cacheFile);
							}

							// An existing page is only replaced when writeOver is set; skipped
							// locales leave outputDirectory and cssFile untouched.
							if (!destination.exists() || writeOver)
							{
								if (outputDirectory == null)
								{
									outputDirectory = destinationDirectory;
								}
								destinationDirectory.mkdirs();

								if (cssFile == null)
								{
									// The name carries the current time in milliseconds, so each
									// run yields a new name; older embeddedstyles files are
									// removed after the pages are written.
									cssFile = new File(outputDirectory, "embeddedstyles" + (new Date()).getTime() + ".css");
								}

								if (cjvVersion == 1)
								{
									StringBuffer pathStart = new StringBuffer();
									// Adds one "../" for each level between the page directory and
									// the system directory. For example, system/views/a/b gives
									// "../../../". The page directory must lie under the system
									// directory for the loop to end.
									while (!destinationDirectory.equals(Core.getSystemDirectory()))
									{
										pathStart.append("../");
										destinationDirectory = destinationDirectory.getParentFile();
									}
									transformer.setParameter("path-start", pathStart.toString());
									transformer.setParameter("system-name", Core.getSystemDirectory().getName());
									transformer.setParameter("css-stylesheet", cssFile.getName());
								}

								if (cjvVersion == 1)
								{
									writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(destination),
																					   "UTF-8"));
								}
								transformer.transform(cjvDoc, writer);

							}
						}
						catch (TransformerException te)
						{
							// The failure is recorded with its UI type, and the loop goes on with
							// the next locale.
							errorMessages.append(uiType+" : "+te.getMessage()+"\n");
						}

						catch (IOException ioe)
						{
							errorMessages.append(uiType+" : "+ioe.getMessage()+"\n");
						}
						finally
						{
							// The writer is closed even when the transform failed; a failure to
							// close is ignored.
							if (writer != null)
							{
								try
								{
									writer.close();
								}
								catch (IOException ioe)
								{}
							}
						}

						// Runs after every locale once a page has been written, so the version
						// file and CSS are rewritten each time. Deleting every embeddedstyles*.css
						// first leaves only cssFile, whose name the pages got through
						// css-stylesheet.
						if (outputDirectory != null)
						{
							writeVersionFile(cjvVersion, outputDirectory);

							if (cjvVersion == 1)
							{
								FileFilter existingEmbeddedStyleCssFilter = new FileFilter()
								{
									public boolean accept(File pathname)
									{
										return pathname.getName().startsWith("embeddedstyles") && pathname.getName().endsWith(".css");
									}
								};
								File[] existingEmbeddedStyleCssFiles = outputDirectory.listFiles(existingEmbeddedStyleCssFilter);
								if (existingEmbeddedStyleCssFiles != null)
								{
									for (int i = 0; i < existingEmbeddedStyleCssFiles.length; i++)
									{
										File existingEmbeddedStyleCssFile = existingEmbeddedStyleCssFiles[i];
										existingEmbeddedStyleCssFile.delete();
									}
								}
								writeCSSFile(cssFile, cjvDoc);
							}
						}

					}
				}
			}

			// Collected per-type errors become a CJException, which the catch below turns into
			// PageNotMadeException.
			if (errorMessages.length() > 0)
			{
				throw new CJException(ErrorNumber.UNKNOWN, errorMessages.toString());
			}

		}
        catch(RuntimeException e)
        {
            // Both catches wrap the failure with the view file base name so the message identifies
            // the .cjv file.
            String msg = "Errors creating jsp pages for \"" + getCjvFileBase() + ".cjv\" : " + e.getMessage();
			if (trace.general)
				trace.error(msg, e);
            throw new PageNotMadeException(msg);
        }
        catch (Exception e)
		{
			String msg = "Errors creating jsp pages for \"" + getCjvFileBase() + ".cjv\" : " + e.getMessage();
			if (trace.general)
				trace.error(msg, e);
			throw new PageNotMadeException(msg);
		}
    }

	/**
	 * Writes the Integer marker with Java serialization to ".version": currentVersion for id 1,
	 * legacyVersion otherwise. Write failures are ignored, which can leave no marker.
	 */
	private void writeVersionFile(int cjvVersion, File outputDirectory)
	{
		Integer version = (cjvVersion == 1) ? ViewInfoCache.currentVersion : ViewInfoCache.legacyVersion;

		ObjectOutputStream oos = null;
		try
		{
			oos = new ObjectOutputStream(new FileOutputStream(new File(outputDirectory, ".version")));
			oos.writeObject(version);
		}
		catch (IOException e)
		{
		}
		finally
		{
			if (oos != null)
			{
				try
				{
					oos.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * Applies the style-output transform to the whole document and writes the CSS as UTF-8;
	 * transform and IO failures propagate to generatePages.
	 */
	private void writeCSSFile(File cssFile, Document source) throws Exception
	{
		XslTransformer transformer = new XslTransformer(
				CJProduct.xmlfilesDir.getCanonicalPath() + File.separator + cjvStyleTransformPath);

		Writer writer = null;
		try
		{
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(cssFile), "UTF-8"));
			transformer.transform(source, writer);
		}

		finally
		{
			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch (IOException e)
				{}
			}
		}
	}

    public File getOwnerFile()
    {
        return ownerFile;
    }

    /**
     * Also records the file as the view file, whose name serves as the file base for checks and
     * messages.
     */
    public void setOwnerFile(File owner)
    {
        this.ownerFile = owner;
		this.cjvActionInfo.setViewFile(owner);
	}

	public String getCjvFileBase()
    {
        return cjvActionInfo.getViewFile().getName();
	}

    public void setCjvFilePath(String fileBase)
    {
		cjvActionInfo.setBaseUrl(fileBase);
    }

	/**
	 * An unsupported namespace is recorded as an error mismatch. Otherwise a failed
	 * must-have-version check is an error, and a failed version-supporting-all-features check is
	 * only a warning. The second check runs only when the first passed, so an error is never
	 * replaced by a warning.
	 */
	private void setCjvMetaInformation(Document cjv) throws TransformerException
	{
		String supportsVersion = CJProduct.getSystemViewVersion();

		Element root = cjv.getDocumentElement();

		String namespace = root.getNamespaceURI();
		if (!supportedNamespaces.contains(namespace))
		{
			// Cannot support the namespace of this file, so record a version mismatch error.
			cjvActionInfo.setVersionMismatchInfo(new CjvVersionMismatchInfo("?", supportsVersion, true));
			// An unknown namespace is handled like 2.0, so pages are still generated and can show
			// the mismatch error.
			cjvActionInfo.setVersionId(1);
		}
		else
		{
			cjvActionInfo.setVersionId(CJV_NAMESPACE_URI.equals(namespace) ? 1 : 0);

			Attr mustHaveVersionAttr = root.getAttributeNode("must-have-version");
			Attr versionSupportingAllFeaturesAttr = root.getAttributeNode("version-supporting-all-features");

			boolean isSupported = true;

			if (mustHaveVersionAttr != null && !isVersionSupported(supportsVersion,
																   mustHaveVersionAttr.getValue()))
			{
				cjvActionInfo.setVersionMismatchInfo(new CjvVersionMismatchInfo(
						mustHaveVersionAttr.getValue(), supportsVersion, true));
				isSupported = false;
			}

			if (isSupported && versionSupportingAllFeaturesAttr != null &&
					!isVersionSupported(supportsVersion, versionSupportingAllFeaturesAttr.getValue()))
			{
				cjvActionInfo.setVersionMismatchInfo(new CjvVersionMismatchInfo(
						versionSupportingAllFeaturesAttr.getValue(), supportsVersion, false));
			}
		}

		// <meta-inf> for CJV 1.0 namespace, <attachment-info> for CJV 2.0 namespace
		Node metaInfNode = root.getElementsByTagName(cjvActionInfo.getVersionId() == 0 ?
													 "meta-inf" : "attachment-info").item(0);
		// Each element child is stored under its tag name; item(0) takes only the first meta-inf
		// or attachment-info element.
		NodeList metaInfChildren = XPathAPI.selectNodeList(metaInfNode, "child::*");
		for (int i = 0, childrenTotal = metaInfChildren.getLength(); i < childrenTotal; i++)
		{
			Node infNode = metaInfChildren.item(i);
			if (infNode instanceof Element)
			{
				String tagName = ((Element)infNode).getTagName();
				cjvActionInfo.setInfo(tagName, (Element)infNode);
			}
		}

		// We have no record of supporting a locale for this cjv, so set the defaults
		if (cjvActionInfo.getSupportedLocales().isEmpty())
		{
			cjvActionInfo.setSupportedLocales(baseSupportedLocales);
		}

		// If we were able to determine our file base, the meta information is complete.
		if (getCjvFileBase() != null)
		{
			cjvActionInfo.setValid(true);
		}
	}

	/**
	 * True when featureVersion is equal to or older than currentVersion, as ordered by
	 * BuilderVersion.
	 */
	boolean isVersionSupported(String currentVersion, String featureVersion)
	{
		BuilderVersion current = new BuilderVersion(currentVersion);
		BuilderVersion feature = new BuilderVersion(featureVersion);

		return !feature.isGreaterThan(current);
	}

	/**
	 * Returns the live field itself, unlike the public retrieveCjvMetaInformation.
	 */
	private CjvActionInfo getCjvMetaInformation()
    {
        return cjvActionInfo;
    }

    /**
     * Optionally turns "&#10;" and literal backslash-n into <br/> first. Then it either replaces
     * only a single leading and trailing space, or replaces every space with "&#160;" or the
     * escaped nbsp entity.
     */
    public static String escapeCjvTextualComponents (String s, boolean useFirstEscape, boolean useEntityForSpace,
													 boolean flowEntityCreated)
    {
		// Example with useFirstEscape and useEntityForSpace true and flowEntityCreated false: "a
		// b&#10;" becomes "a b<br/>", then "a&#160;b<br/>". With flowEntityCreated true, " a b "
		// becomes "&amp;nbsp;a b&amp;nbsp;".
		String firstEscape = singleStringEscape(singleStringEscape(s, "&#10;", "<br/>"), "\\n", "<br/>");

		String stringToEscape = useFirstEscape ? firstEscape : s;

		return flowEntityCreated ? replaceLeadingTrailingString(stringToEscape, " ", "&amp;nbsp;", true, true) :
			singleStringEscape(stringToEscape, " ", useEntityForSpace ? "&#160;" : "&amp;nbsp;");

    }

    /**
     * Replaces every non-overlapping occurrence from left to right by recursing on the text after
     * each match, so the replacement text is never rescanned. Example with space and "_": "a b c"
     * becomes "a_" plus the result for "b c", which is "a_b_c". The recursion depth equals the
     * number of matches.
     */
    private static String singleStringEscape(String s, String orig, String repl)
    {
        if (null == s || s.indexOf(orig) == -1)
        {
            return s;
        }

        // Replace the first instance of orig with repl and recurse on the remainder.
        int firstIndex = s.indexOf(orig);
        // When the match ends the string, the rest is empty and no further recursion happens.
        String rest =  firstIndex + orig.length() < s.length() ?
                singleStringEscape(s.substring(firstIndex + orig.length()), orig, repl) : "";
        s = s.substring(0, firstIndex) + repl + rest;

        return s;
    }

	/**
	 * Replaces at most one occurrence at each end, for example "  a" becomes "&amp;nbsp; a"; inner
	 * occurrences are kept.
	 */
	private static String replaceLeadingTrailingString(String s, String orig, String rep, boolean replaceLeading,
																	  boolean replaceTrailing)
	{
		if (null == s || s.indexOf(orig) == -1)
		{
			return s;
		}

		if (replaceLeading && s.startsWith(orig))
		{
			s = rep + s.substring(orig.length());
		}

		if (replaceTrailing && s.endsWith(orig))
		{
			s = s.substring(0, s.length() - orig.length()) + rep;
		}

		return s;
	}

	/**
	 * Checks for a literal backslash followed by n, the same two-character marker that
	 * escapeCjvTextualComponents turns into <br/>, not for a newline character.
	 */
	public static boolean endsWithCarriageReturn(String s)
	{
		return s.endsWith("\\n");
	}
}
