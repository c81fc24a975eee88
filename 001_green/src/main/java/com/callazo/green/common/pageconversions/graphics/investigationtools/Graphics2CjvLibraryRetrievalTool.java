/*
 * Scans a directory tree for graphic archives and gathers findings about the XML pages inside them
 * into text reports under the converter's work directory. process first recurses into
 * subdirectories through processDirectoryChildren, then opens each matching archive as a zip,
 * extracts each .xml entry into a shared temp folder, parses it with the static DOM builder,
 * converts it to JDOM for XPath queries in performInfoRetrieval, and deletes the extracted file.
 * Outcomes go into per-instance sets and counters, while findings go into static sets and maps
 * shared by every instance. main must create builder and jDombuilder before process runs. It calls
 * outputAuditLogs once to start each list report with its header, then startUpAuditLog, then
 * process, then outputAuditLogs again to append entries, totals and the map reports and to close
 * the audit log.
 */
package com.callazo.green.common.pageconversions.graphics.investigationtools;

import com.callazo.green.common.CJException;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.pageconversions.graphics.CJNotFPJSPException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.input.DOMBuilder;
import org.jdom.xpath.XPath;
import org.w3c.dom.Document;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The purpose of this class is to parse through a directory recursively picking up
 * certain aspects of graphic files to determine whether or not they will properly
 * migrate to a cjv page.
 */
public class Graphics2CjvLibraryRetrievalTool
{

	/**
	 * Selects subdirectories for the recursive walk, leaving out any named _vti_cnf in any letter
	 * case.
	 */
	private final DirectoryFileFilter dirFileFilter    = new DirectoryFileFilter();
	/**
	 * Selects archives by name only: a suffix of exactly ".graphic" or ".GRAPHIC" matches, so a
	 * mixed-case name such as "a.Graphic" is not processed.
	 */
	private final GraphicFileFilter   graphicFileFilter = new GraphicFileFilter();
	private final ZipFileFilter       zipFileFilter    = new ZipFileFilter();
	/**
	 * main replaces this with its second argument when one is given.
	 */
	private static String OUTPUT_DIRECTORY = new File(JspToCjvConverter.WORK_DIR, "examples/out").getPath();
	/**
	 * Opened without append by startUpAuditLog, so each run starts a fresh audit log.
	 */
	private static String AUDIT_FILE = new File(JspToCjvConverter.WORK_DIR, "audit.txt").getPath();
	/**
	 * Both stay null until startUpAuditLog runs; the final outputAuditLogs pass writes through buf
	 * and closes audit, so that call order is required.
	 */
	private FileWriter audit = null;
	private BufferedWriter buf = null;

	/**
	 * Paths recorded per outcome since the last output pass; outputAuditLogs clears them after
	 * writing, so the report files receive each batch once. TreeSet keeps them sorted and drops a
	 * repeated path.
	 */
	private TreeSet successes = new TreeSet();
	private TreeSet failures = new TreeSet();
	private TreeSet notFP = new TreeSet();
	private int filesSinceLastOutput = 0;

	/**
	 * Outcome counters for parsed entries; unlike the sets above they are never cleared, so the
	 * final summary covers the whole run.
	 */
	private int successFiles = 0;
	private int failedFiles = 0;
	private int notFPFiles = 0;

	private int numFiles = 0;
	/**
	 * Running totals for the static finding sets: each output pass adds the current set size
	 * before the sets are cleared, so a total is the sum of batch sizes, e.g. 3 entries written in
	 * one pass and 2 in the next give 5.
	 */
	private int numUnknownScriptFiles = 0;
	private int numStyleFiles = 0;
	private int numScriptletFiles = 0;
	private int numNestedTablesFiles = 0;
	private int numNestedDivsFiles = 0;
	private int numMultipleContainersFiles = 0;
	private int numGqlChildrenContainersFiles = 0;
	private int numSetpointsFiles = 0;
	private int numUnknownButtonActionFiles = 0;
	private int numUnknownImageFiles = 0;
	private int numPushButtonFiles = 0;
	private int numSuspectJspIncludesFiles = 0;
	private int numColormapsFiles = 0;
	private int numUnsupportedTagsFiles = 0;

	/**
	 * Precompiled splitters for parseStyles: rule blocks end at "}", a selector is separated from
	 * its body by "{", declarations by ";" and property from value by ":".
	 */
	private static final Pattern endBrace = Pattern.compile("\\}");
	private static final Pattern beginBrace = Pattern.compile("\\{");
	private static final Pattern semicolon = Pattern.compile(";");
	private static final Pattern colon = Pattern.compile(":");

	private static final String cjUpdateString = "_cjDoUpdates=true;";

	/**
	 * Finding collections are static, so every instance and every call to process adds to the same
	 * ones; outputAuditLogs clears the sets written in batches but not the maps, which are written
	 * once in the final pass.
	 */
	private static TreeSet unknownScriptFiles = new TreeSet();
	private static TreeSet styleFiles = new TreeSet();
	/**
	 * Keys are "attribute:value" strings and values are TreeSets of file paths, as filled by
	 * performInfoRetrieval.
	 */
	private static HashMap illegalStyleFiles = new HashMap();
	private static HashMap illegalStandardStyleFiles = new HashMap();
	private static TreeSet scriptletFiles = new TreeSet();
	private static TreeSet nestedTables = new TreeSet();
	private static TreeSet nestedDivs = new TreeSet();
	private static TreeSet gqlChildrenContainers = new TreeSet();
	private static TreeSet multipleElementContainers = new TreeSet();
	private static TreeSet setpoints = new TreeSet();
	private static HashMap problemSetpoints = new HashMap();
	private static TreeSet colormaps = new TreeSet();
	/**
	 * Maps a tag name to a map from attribute name to a TreeSet of file paths;
	 * outputUnsupportedTagAttributes also needs an Integer in supportedTagTotals under each tag
	 * name.
	 */
	private static HashMap unsupportedTagAttributes = new HashMap();
	private static TreeSet suspectJspIncludes = new TreeSet();
	private static TreeSet unsupportedTags = new TreeSet();
	/**
	 * Tag name to the list of attribute names listed as supported on it, filled in the static
	 * block.
	 */
	private static HashMap vbSupportedTags = new HashMap();
	private static HashMap categoryMap = new HashMap();
	private static HashMap symbolJSMap = new HashMap();
	private static HashMap supportedTagTotals = new HashMap();
	private static TreeSet possibleFailures = new TreeSet();
	private static TreeSet unknownButtonAction = new TreeSet();
	private static TreeSet unknownImageProcessValue = new TreeSet();
	private static TreeSet pushButtons = new TreeSet();
	/**
	 * Used as a set of style class names: only the keys matter, every value is null.
	 */
	private static HashMap illegalStandardStyles = new HashMap();
	/**
	 * docFactory is configured in the static block; builder and jDombuilder are created in main,
	 * and process uses both, so they must be set before any archive is parsed. With builder still
	 * null, each entry's parse throws and the catch-all in process records it as a failure.
	 */
	private static DocumentBuilderFactory docFactory = null;
	private static DocumentBuilder builder = null;
	private static DOMBuilder jDombuilder = null;
	private static DefaultHandler df = new DefaultHandler();

	/**
	 * Report outputs in the work directory. The list reports are truncated when written with a
	 * header and appended to otherwise; the map-based and attribute reports are rewritten in full
	 * by the final pass.
	 */
	private File failuresFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.failures.txt");
	private File successesFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.successes.txt");
	private File notFPFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.notfp.txt");
	private File unknownScriptFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.unknown.script.txt");
	private File styleFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.style.txt");
	private File illegalStyleFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.illegalstyle.txt");
	private File illegalStandardStyleFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.illegalstandardstyle.txt");
	private File scriptletFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.jspscriptlets.txt");
	private File nestedTablesFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.nested.tables.txt");
	private File nestedDivsFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.nested.divs.txt");
	private File gqlChildrenContainersFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.multiple.gql.elements.txt");
	private File multipleContainersFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.multiple.containers.txt");
	private File setpointsFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.setpoints.txt");
	private File problemSetpointsFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.problem.setpoints.txt");
	private File unsupportedTagAttributesFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.unsupported.attributes.txt");
	private File suspectJspIncludesFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.suspect.includes.txt");
	private File colormapsFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.colormaps.txt");
	private File unsupportedTagsFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.unsupported.tags.txt");
	private File categoriesFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.categories.txt");
	private File symbolJSFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.symboljs.txt");
	private File unknownButtonActionFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.unknownbuttonaction.txt");
	private File unknownImageFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.unknownimages.txt");
	private File pushButtonFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.pushbuttons.txt");
	private File possibleFailuresFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.possiblefailures.txt");

	private String bandsLabelDefault = "MinDisplayTemp,Heating2,Heating1,Heating,Cooling,FreeStage,Cooling1,Cooling2,MaxDisplayTemp";
	private String colormap_process_value_fn = new String(
		"function" +
		"processLightingValue(value)\n" +
		"{\n" +
		"switch(value)\n" +
		"{\n" +
		"case" +
		"1:return\"#FFFFFF\";//display" +
		"Whitecolor\n" +
		"default:return\"#C0C0C0\";//display" +
		"Graycolorforanyother" +
		"value\n" +
		"}\n" +
		"}\n" +
		"LightingColorMap.setProcessValue(processLightingValue);"
	);

	private String lighting_process_value_fn = new String(
		"function" +
		"processLightingValue(value)\n" +
		"{\n" +
		"switch(value)\n" +
		"{\n" +
		"case" +
		"1:return\"#FFFFFF\";//display" +
		"Whitecolor\n" +
		"case" +
		"0:return\"#A8A8A8\";//display" +
		"Graycolor\n" +
		"default:return\"#FFFFFF\";//display" +
		"Whitecolorforanyother" +
		"value\n" +
		"}\n" +
		"}\n" +
		"SetColorColorMap.setProcessValue(processLightingValue);"
	);
	private String hands_off_1 = new String(
		"handctrlAction.autoprim=autoctrl.getPrimitive();\n" +
		"handctrlAction.handprim=handctrlLocked.getPrimitive();\n" +
		"offctrlAction.autoprim=autoctrl.getPrimitive();\n" +
		"offctrlAction.offprim=offctrlLocked.getPrimitive();\n" +
		"varhideShowHandOffAuto=newObject();\n" +
		"hideShowHandOffAuto.handctrlLocked=handctrlLocked;\n" +
		"hideShowHandOffAuto.handctrlAction=handctrlAction;\n" +
		"hideShowHandOffAuto.offctrlLocked=offctrlLocked;\n" +
		"hideShowHandOffAuto.offctrlAction=offctrlAction;\n" +
		"hideShowHandOffAuto.valueChanged=function(prim)\n" +
		"{\n" +
		"if(prim.getValue())\n" +
		"{\n" +
		"this.handctrlLocked.toElement().style.display=\"block\";\n" +
		"this.offctrlLocked.toElement().style.display=\"block\";\n" +
		"this.handctrlAction.toElement().style.display=\"none\";\n" +
		"this.offctrlAction.toElement().style.display=\"none\";\n" +
		"}\n" +
		"else\n" +
		"{\n" +
		"this.handctrlLocked.toElement().style.display=\"none\";\n" +
		"this.offctrlLocked.toElement().style.display=\"none\";\n" +
		"this.handctrlAction.toElement().style.display=\"block\";\n" +
		"this.offctrlAction.toElement().style.display=\"block\";\n" +
		"}\n" +
		"}\n" +
		"hideShowHandOffAuto.valueChanged(autoctrl.getPrimitive());\n" +
		"autoctrl.getPrimitive().addListener(hideShowHandOffAuto);");

	private String colormap_process_value_1 = new String(
		"function(value){" +
		"if(value==true){ return'#FF0000';}" +
		"elseif(value==false){return'#00FF00'}" +
		"else{return'#FF00FF'}" +
		"}");

	/**
	 * main uses it only to switch its debug flag off; the work directory paths come from the same
	 * class's static WORK_DIR.
	 */
	private JspToCjvConverter converter = new JspToCjvConverter();

	static
	{
		// Each entry maps a gql tag to the attribute names listed as supported for it.
		vbSupportedTags.put("gql:number", Arrays.asList(new Object[]{"primid", "controlid"}));
		vbSupportedTags.put("gql:charstr", Arrays.asList(new Object[]{"primid", "controlid"}));
		vbSupportedTags.put("gql:time", Arrays.asList(new Object[]{"primid", "controlid", "amimg", "pmimg", "disimg", "imgwidth", "imgheight"}));
		vbSupportedTags.put("gql:charstr", Arrays.asList(new Object[]{"primid", "controlid"}));
		vbSupportedTags.put("gql:date", Arrays.asList(new Object[]{"primid", "controlid"}));
		vbSupportedTags.put("gql:minsec", Arrays.asList(new Object[]{"primid", "controlid"}));
		vbSupportedTags.put("gql:textarea", Arrays.asList(new Object[]{"primid", "controlid"}));
		vbSupportedTags.put("gql:bacnetoid", Arrays.asList(new Object[]{"primid", "controlid"}));
		vbSupportedTags.put("gql:button", Arrays.asList(new Object[]{"primid", "controlid", "action", "offset"}));
		vbSupportedTags.put("gql:droplist", Arrays.asList(new Object[]{"primid", "controlid", "iconlist", "iconcolnum", "iconwidth", "iconheight", "pressimg", "unpressimg"}));
		vbSupportedTags.put("gql:images", Arrays.asList(new Object[]{"primid", "controlid", "processvalue"}));
		vbSupportedTags.put("gql:slider", Arrays.asList(new Object[]{"primid", "controlid"}));
		// The factory is built once when the class loads; settings made here apply to every
		// DocumentBuilder created from it later, including the one main creates.
		docFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs of the parsed graphic files
		try {
			// If the parser rejects one of these features, the exception is swallowed and the
			// feature lines after it in this block are not applied.
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e) {
		}
		// Keeps XInclude directives unprocessed and leaves entity references as reference nodes
		// instead of replacing them with their text.
		docFactory.setXIncludeAware(false);
		docFactory.setExpandEntityReferences(false);
		illegalStandardStyles.put("WidgetImageAreaLabel", null);
		illegalStandardStyles.put("WhiteImageAreaLabel", null);
		illegalStandardStyles.put("linkText", null);
		illegalStandardStyles.put("stdTitle", null);
		illegalStandardStyles.put("Title", null);
		illegalStandardStyles.put("WidgetDisplayBar", null);
		illegalStandardStyles.put("WidgetDisplayScheduleDate", null);
		illegalStandardStyles.put("ControlSetPoint", null);
	}


	/**
	 * Package-private and empty: all state comes from the field initializers and the static block.
	 */
	Graphics2CjvLibraryRetrievalTool()
	{
    }

	/**
	 * Handles one directory: subdirectories first, so archives in deeper folders are handled
	 * before those of this folder, then each archive here. Each .xml entry ends in exactly one of
	 * success, not-front-page or failure, unless an archive-level error stops the archive early.
	 */
	public void process(File root)
	{
	    processDirectoryChildren(root);
		// listFiles returns null when root is not a directory or cannot be listed, so a plain file
		// passed in adds nothing.
		File[] graphicFiles = root.listFiles(graphicFileFilter);
	    if (graphicFiles != null) {
			for (int i = 0; i < graphicFiles.length; i++) {
				ZipFile zipFile = null;
				File zip = graphicFiles[i];
				try {
					// An archive that cannot be opened falls to the outer catch, which records its
					// path in failures without touching failedFiles.
					zipFile = new ZipFile(zip.getCanonicalPath());
					Enumeration zEntriesEnum = zipFile.entries();
					while (zEntriesEnum.hasMoreElements())
					{
				    ZipEntry entry = (ZipEntry)zEntriesEnum.nextElement();
					  String entryName = entry.getName();
					  // Only names ending in lower-case ".xml" are examined; other entries,
					  // including directories, are skipped.
					  if (entryName.endsWith(".xml")) {
							// All entries of all archives are extracted into this one folder and
							// each is deleted after its parse, so the paths recorded in the
							// reports point into it rather than into the archive.
							File tempDir = new File(JspToCjvConverter.WORK_DIR, "temp");
							File graphicXML = new File(tempDir, entry.getName());
							// Canonical resolution turns a name with ".." segments into its real
							// location; e.g. "../x.xml" resolves to WORK_DIR/x.xml, which lies
							// outside temp, so the entry is counted as failed and never extracted.
							if (!isInsideDirectory(tempDir, graphicXML)) {
								failedFiles++;
								failures.add(zip.getAbsolutePath() + "(" + entryName + ")");
								continue;
							}
							// The parse below reads graphicXML, the temp path built from the same
							// entry name, so extraction must come first.
							FileHelper.extractZipFile(zipFile, entry, tempDir);
							/**
							 * Parse the graphic file.
							 */
							try {
								// DOM parsing uses the shared builder with the factory's entity
								// settings; the result is converted to JDOM because
								// performInfoRetrieval queries it with JDOM XPath.
								Document w3cDoc = builder.parse(graphicXML);
								org.jdom.Document d = jDombuilder.build(w3cDoc);
				        performInfoRetrieval(d, graphicXML.getAbsolutePath());
								// Counted only when performInfoRetrieval returns normally.
								successFiles++;
								successes.add(graphicXML.getAbsolutePath());
							}
							catch (CJNotFPJSPException e) {
								// Placed ahead of the CJException catch, so if this type is a
								// CJException subtype, a not-front-page entry is counted here and
								// not as a failure.
								notFPFiles++;
								notFP.add(graphicXML.getAbsolutePath());
								/**
								 * skip over this file
								 */
							}
							catch (CJException e) {
								failedFiles++;
								failures.add(graphicXML.getAbsolutePath() + "(" + e.getMessage() + ")");
							}
							catch (JDOMException e) {
								failedFiles++;
								failures.add(graphicXML.getAbsolutePath() + "(" + e.getMessage() + ")");
							}
							catch (IOException e) {
								failedFiles++;
								failures.add(graphicXML.getAbsolutePath() + "(" + e.getMessage() + ")");
							}
							catch (Throwable e) {
								// Catches anything else, such as runtime errors; a null message is
								// recorded as "(null)".
								failedFiles++;
								failures.add(graphicXML.getAbsolutePath() + "(" + e.getMessage() + ")");
							}
							// Runs after every parse outcome, since each catch falls through; if
							// extraction itself throws, control leaves for the outer catch and
							// this line is not reached.
							FileHelper.delete(graphicXML);
						}
					}
				}
				catch (Throwable e) {
					// Also reached when extraction or the path check throws, which stops the
					// remaining entries of this archive; only the archive path is recorded and
					// failedFiles is not changed.
					failures.add(zip.getAbsolutePath());
				}
				finally {
					// Closed whether processing finished or not; an error on close is ignored.
					if (zipFile != null) {
						try {
							zipFile.close();
						}
						catch (IOException e) {
						}
					}
				}
			}
		}
	}


	/**
	 * Returns true only when file's canonical path lies strictly under dir's canonical path.
	 * Example: dir "/w/temp" gives base "/w/temp/"; "/w/temp/a/b.xml" passes, "/w/x.xml" does not.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException
	{
		// Canonical paths resolve "." and ".." segments and, where the platform has them, symbolic
		// links, so both sides compare as real locations; resolving can throw IOException, which
		// process handles in its outer catch.
		String base = dir.getCanonicalPath();
		// The trailing separator keeps a sibling such as "temp2/x.xml" from passing the prefix test.
		// Only paths under the temp directory match.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		// The directory itself does not match, since its canonical path lacks the trailing
		// separator the base now ends with.
		return file.getCanonicalPath().startsWith(base);
	}


	private void processDirectoryChildren(File parent)
	{
		// Files are left to process; only the directories picked by dirFileFilter are walked.
		File[] files = parent.listFiles(dirFileFilter);
		if(files == null)
			return;

		for(int i=0; i<files.length; ++i)
		{
			File file = files[i];
			// Unreadable directories are skipped silently. process and this method call each
			// other, so recursion depth equals the tree's directory depth.
			if(file.canRead())
			{
				    process(file);
			}
		}
	}


	/**
	 * Truncates the audit log, writes a start line with the current time followed by two blank
	 * lines, and leaves buf open for the final outputAuditLogs pass to finish and close.
	 */
	private void startUpAuditLog() throws IOException {
		audit = new FileWriter(AUDIT_FILE);
		buf = new BufferedWriter(audit);
		buf.write("Beginning Graphic to Cjv conversion:  " + new Date().toString());
		buf.newLine();
		buf.newLine();
	}


	/**
	 * Three modes: lastTimeThru, checked first so it wins if both flags are true, appends the
	 * current batch with totals, writes the map reports and the summary, and closes the audit log;
	 * firstTimeThru alone truncates each list report and writes its header; neither appends the
	 * batch. Every mode then clears the batch sets so the next call writes only new entries.
	 */
	private void outputAuditLogs(boolean firstTimeThru, boolean lastTimeThru) throws IOException {

		// Totals are updated before any writing or clearing, so the last pass prints counts that
		// include its own batch.
		numUnknownScriptFiles += getUnknownScriptFiles().size();
		numStyleFiles += getStyleFiles().size();
		numScriptletFiles += getScriptletFiles().size();
		numNestedTablesFiles += getNestedTables().size();
		numNestedDivsFiles += getNestedDivs().size();
		numMultipleContainersFiles += getMultipleElementContainers().size();
		numGqlChildrenContainersFiles += getGqlChildrenContainers().size();
		numSetpointsFiles += getSetpoints().size();
		numUnknownButtonActionFiles += getUnknownButtonActionFiles().size();
		numUnknownImageFiles += getUnknownImageFiles().size();
		numPushButtonFiles += getPushButtonFiles().size();
		numSuspectJspIncludesFiles += getSuspectJspIncludes().size();
		numColormapsFiles += getColormaps().size();
		numUnsupportedTagsFiles += getUnsupportedTags().size();

		if (lastTimeThru) {
			// The outcome reports print the outcome counters rather than set sizes, so archive
			// paths added by the outer catch in process are listed but not counted in failedFiles.
			outputInformation(failures, failuresFile, null, failedFiles);
			outputInformation(successes, successesFile, null, successFiles);
			outputInformation(notFP, notFPFile, null, notFPFiles);
			outputInformation(getUnknownScriptFiles(), unknownScriptFile, null, numUnknownScriptFiles);
			outputInformation(getStyleFiles(), styleFile, null, numStyleFiles);
			outputInformation(getScriptletFiles(), scriptletFile, null, numScriptletFiles);
			outputInformation(getNestedTables(), nestedTablesFile, null, numNestedTablesFiles);
			outputInformation(getNestedDivs(), nestedDivsFile, null, numNestedDivsFiles);
			outputInformation(getMultipleElementContainers(), multipleContainersFile, null, numMultipleContainersFiles);
			outputInformation(getGqlChildrenContainers(), gqlChildrenContainersFile, null, numGqlChildrenContainersFiles);
			outputInformation(getSetpoints(), setpointsFile, null, numSetpointsFiles);
			outputInformation(getUnknownButtonActionFiles(), unknownButtonActionFile, null, numUnknownButtonActionFiles);
			outputInformation(getUnknownImageFiles(), unknownImageFile, null, numUnknownImageFiles);
			outputInformation(getPushButtonFiles(), pushButtonFile, null, numPushButtonFiles);
			outputInformation(getSuspectJspIncludes(), suspectJspIncludesFile, null, numSuspectJspIncludesFiles);
			outputInformation(getColormaps(), colormapsFile, null, numColormapsFiles);
			outputInformation(getUnsupportedTags(), unsupportedTagsFile, null, numUnsupportedTagsFiles);
			// These reports come from maps that are never cleared, so they are written once here,
			// each recreating its file.
			outputUnsupportedTagAttributes();
			// outputMap prints each key with its files and a per-key count, then the number of
			// distinct files across all keys.
			outputMap(illegalStyleFile, "Files with illegal style stuff", getIllegalStyleFiles(), "Files with style:", "Grand total with style = ");
			outputMap(illegalStandardStyleFile, "Files with illegal standard styles", getIllegalStandardStyleFiles(), "Files with illegal standard style:", "Grand total with illegal standard styles = ");
			outputMap(categoriesFile, "******************************  Files with category attribute  ****************************", categoryMap, "Files with category: ", "Grand Total of files using the category attribute = ");
			outputMap(symbolJSFile, "******************************  Files with well known script blocks  ****************************", symbolJSMap, "Files with JS Block: ", "Grand Total of files with well known js blocks = ");
			outputMap(problemSetpointsFile, "******************************  Files with setpoint problems  ****************************", problemSetpoints, "Files with problem setpoint type: ", "Grand Total of files with problem setpoints = ");
			// Passing a header recreates this file rather than appending, and the count is the
			// set's own size.
			outputInformation(possibleFailures, possibleFailuresFile, "********************* Files that will possible fail *************************", possibleFailures.size());
			buf.write("Total Files found: " + numFiles);
			buf.newLine();
			buf.write("Files successfully converted: " + successFiles + " -- Files failed: " + failedFiles + " -- Not Front Page files: " + notFPFiles);
			buf.newLine();
			buf.newLine();
			buf.write("End Jsp to Cjv conversion:  " + new Date().toString());
			// buf holds unwritten text; closing only the underlying FileWriter would not flush it,
			// so flush must come first.
			buf.flush();
			audit.close();
		}
		else if (firstTimeThru) {
			outputInformation(failures, failuresFile, "*************************** Files Failed To Convert ******************************");
			outputInformation(successes, successesFile, "************************* Files Successfully Converted ***************************");
			outputInformation(notFP, notFPFile, "************************* Non Front Page Files ***************************");
			outputInformation(getUnknownScriptFiles(), unknownScriptFile, "************************* Files with unknown script blocks ***************************");
			outputInformation(getStyleFiles(), styleFile, "************************* Files with style blocks ***************************");
			outputInformation(getScriptletFiles(), scriptletFile, "************************* Files with jsp scriptlets blocks ***************************");
			outputInformation(getNestedTables(), nestedTablesFile, "************************* Files with nested tables ***************************");
			outputInformation(getNestedDivs(), nestedDivsFile, "************************* Files with nested divs ***************************");
			outputInformation(getMultipleElementContainers(), multipleContainersFile, "************************* Files having containers with multiple elements ***************************");
			outputInformation(getGqlChildrenContainers(), gqlChildrenContainersFile, "************************* Files having containers with multiple gql controls ***************************");
			outputInformation(getSetpoints(), setpointsFile, "************************* Files with setpoint controls ***************************");
			outputInformation(getUnknownButtonActionFiles(), unknownButtonActionFile, "************************* Files with unknown button action ***************************");
			outputInformation(getUnknownImageFiles(), unknownImageFile, "************************* Files with unknown image process value ***************************");
			outputInformation(getPushButtonFiles(), pushButtonFile, "************************* Files with push buttons  ***************************");
			outputInformation(getSuspectJspIncludes(), suspectJspIncludesFile, "************************* Files with suspect jsp includes ***************************");
			outputInformation(getColormaps(), colormapsFile, "************************* Files with colormaps ***************************");
			outputInformation(getUnsupportedTags(), unsupportedTagsFile, "************************* Files with unsupported tags ***************************");
		}
		else {
			outputInformation(failures, failuresFile, null);
			outputInformation(successes, successesFile, null);
			outputInformation(notFP, notFPFile, null);
			outputInformation(getUnknownScriptFiles(), unknownScriptFile, null);
			outputInformation(getStyleFiles(), styleFile, null);
			outputInformation(getScriptletFiles(), scriptletFile, null);
			outputInformation(getNestedTables(), nestedTablesFile, null);
			outputInformation(getNestedDivs(), nestedDivsFile, null);
			outputInformation(getMultipleElementContainers(), multipleContainersFile, null);
			outputInformation(getGqlChildrenContainers(), gqlChildrenContainersFile, null);
			outputInformation(getSetpoints(), setpointsFile, null);
			outputInformation(getUnknownButtonActionFiles(), unknownButtonActionFile, null);
			outputInformation(getUnknownImageFiles(), unknownImageFile, null);
			outputInformation(getPushButtonFiles(), pushButtonFile, null);
			outputInformation(getSuspectJspIncludes(), suspectJspIncludesFile, null);
			outputInformation(getColormaps(), colormapsFile, null);
			outputInformation(getUnsupportedTags(), unsupportedTagsFile, null);
		}
		// Clearing after writing is what lets the next pass append without repeating entries; the
		// static maps and possibleFailures are left intact.
		getColormaps().clear();
		getMultipleElementContainers().clear();
		getGqlChildrenContainers().clear();
		getNestedDivs().clear();
		getNestedTables().clear();
		getSetpoints().clear();
		getUnknownButtonActionFiles().clear();
		getUnknownImageFiles().clear();
		getPushButtonFiles().clear();
		getSuspectJspIncludes().clear();
		getUnknownScriptFiles().clear();
		getStyleFiles().clear();
		getScriptletFiles().clear();
		getUnsupportedTags().clear();
		successes.clear();
		failures.clear();
		notFP.clear();
		filesSinceLastOutput = 0;
	}

	/**
	 * This method is used to invoke the tool.
	 *
	 * args[0] should contain the full path of the root directory at which you would like the tool to
	 * begin recursively collecting information from graphic files.
	 *
	 * args[1], if given, sets the output directory.
	 *
	 */
	public static void main(String[] args)
	{
		// Default root used when no argument is given.
		String rootDirStr = "\\\\files.example\\share\\jsp";
		if(args.length != 0)
		{
			rootDirStr = args[0];
			// A second argument, if present, replaces the output directory; further arguments are
			// ignored.
			if(args.length >= 2)
			{
				OUTPUT_DIRECTORY = args[1];
			}
		}
		File rootDir = new File(rootDirStr);
		try
		{
			// A missing or unreadable root ends the run without writing any report.
			if(rootDir.exists() && rootDir.canRead())
			{
				Graphics2CjvLibraryRetrievalTool rt = new Graphics2CjvLibraryRetrievalTool();
				// Created here, after the static block has configured the factory, and before
				// process needs them.
				builder = docFactory.newDocumentBuilder();
				jDombuilder = new DOMBuilder();
				// First pass: each list report is recreated with only its header, since the batch
				// sets are still empty at this point.
				rt.outputAuditLogs(true, false);
				rt.converter.debug = false;
				// The audit log is opened after the header pass and must be open before the final
				// pass writes to it.
				rt.startUpAuditLog();
				rt.process(rootDir);
				rt.outputAuditLogs(false, true);
			}
		}
		catch(Exception e)
		{
			// Any checked or runtime exception from setup or processing is printed; reports
			// written so far stay as they are.
			e.printStackTrace();
		}
	}

	/**
	 * Passes -1, which tells the full overload to write no count footer.
	 */
	private void outputInformation(TreeSet set, File file, String header) {
		outputInformation(set, file, header, -1);
	}


	/**
	 * A non-null header recreates the file and writes the header first; a null header appends.
	 * Example: set {"a","b"}, null header and numEntries 5 append "a", "b", a blank line, "Number
	 * of files  = 5" and another blank line.
	 */
	private void outputInformation(TreeSet set, File file, String header, int numEntries) {
		PrintWriter pw = null;
		try {
			if (header != null) {
			  /**
				 * We are writing header information so we need to create the file anew
				 */
				pw = new PrintWriter(new FileWriter(file));
			}
			else {
			  /**
				 * We just want to append to the end of the current file
				 */
				pw = new PrintWriter(new FileWriter(file, true));
			}
			if (header != null)
				pw.println(header);
			Iterator iter = set.iterator();
			while (iter.hasNext()) {
				// Elements must be Strings; they come out in the TreeSet's natural string order.
				pw.println((String)iter.next());
			}
			if (numEntries != -1) {
				pw.println();
				pw.println("Number of files  = " + numEntries);
				pw.println();
			}
		}
		catch (IOException ioe) {
		}
		finally {
			// An IOException while opening is swallowed, leaving the report missing or unchanged;
			// PrintWriter itself does not throw on write errors.
			if (pw != null)
				pw.close();
		}
	}


	/**
	 * Writes one section per tag and one subsection per attribute listing its files and their
	 * count, then a grand total of distinct files. Every tag key must have an Integer in
	 * supportedTagTotals; a missing one makes the lookup's toString throw, and only IOException is
	 * caught here.
	 */
	private void outputUnsupportedTagAttributes() {
		PrintWriter pw = null;
		// Collects distinct paths across attributes: a file listed under two attributes adds 1 to
		// each per-attribute count but only 1 to the grand total.
		TreeSet totalFiles = new TreeSet();
		try {
			pw = new PrintWriter(new FileWriter(unsupportedTagAttributesFile));
			pw.println("************************* Files with controls with unsupported attributes ***************************");
			pw.println();
			pw.println();
			// HashMap iteration order is unspecified, so section order can differ between runs;
			// file lists within a section are sorted.
			Iterator iter = unsupportedTagAttributes.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				pw.println("*************   " + entry.getKey() + "   ********* Total tags found = " + ((Integer)supportedTagTotals.get
					(entry.getKey())).toString() + " **********************");
				pw.println();
				HashMap mapOfAttributes = (HashMap)entry.getValue();
				Iterator iter2 = mapOfAttributes.entrySet().iterator();
				while (iter2.hasNext()) {
					Map.Entry attrEntry = (Map.Entry)iter2.next();
					pw.println("  " + attrEntry.getKey());
					pw.println();
					TreeSet ts = (TreeSet)attrEntry.getValue();
					Iterator iter3 = ts.iterator();
					while (iter3.hasNext()) {
						String fileName = (String)iter3.next();
						pw.println("      " + fileName);
					}
					pw.println();
					pw.println("Files with attribute: " + attrEntry.getKey() + " = " + ts.size());
					totalFiles.addAll(ts);
					pw.println();
					pw.println();
				}
			}
			pw.println("Grand Total of files containing unsupported attributes = " + totalFiles.size());
		}
		catch (IOException ioe) {
		}
		finally {
			if (pw != null) {
				pw.close();
			}
		}
	}


	/**
	 * Rewrites outputFileName with header, then for each key its sorted file list and the line
	 * footer + key + " = " + count, and ends with total followed by the number of distinct files
	 * over all keys.
	 */
	private void outputMap(File outputFileName, String header, HashMap map, String footer, String total) {
		PrintWriter pw = null;
		TreeSet totalFiles = new TreeSet();
		try {
			pw = new PrintWriter(new FileWriter(outputFileName));
			pw.println(header);
			pw.println();
			pw.println();
			Iterator iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				pw.println("*************   " + entry.getKey() + "   *******************************");
				pw.println();
				TreeSet ts = (TreeSet)entry.getValue();
				Iterator iter2 = ts.iterator();
				while (iter2.hasNext()) {
					String fileName = (String)iter2.next();
					pw.println(fileName);
				}
				pw.println();
				pw.println(footer + entry.getKey() + " = " + ts.size());
				totalFiles.addAll(ts);
				pw.println();
				pw.println();
			}
			pw.println(total + totalFiles.size());
		}
		catch (IOException ioe) {
		}
		finally {
			if (pw != null) {
				pw.close();
			}
		}
	}


	/**
	 * Turns stylesheet text into a map from style name to property map. Trace for ".a { color:
	 * red; }": the single block splits at "{" into ".a " and " color: red; "; the name is the text
	 * after the first dot, trimmed, "a"; the declaration " color: red" yields key "color" and the
	 * untrimmed value " red", giving {a={color= red}}.
	 */
	private HashMap parseStyles(String styleContent) {
		HashMap styles = new HashMap();
		String[] splitLine = endBrace.split(styleContent);
		for (int i=0; i<splitLine.length; i++) {
			String[] sub = beginBrace.split(splitLine[i]);
			// Blocks without exactly one "{" are dropped, e.g. whitespace after the last "}" or a
			// block holding a nested rule.
			if (sub.length == 2) {
				/**
				 * The first element should contain the name of the style
				 */
				String name = sub[0].substring(sub[0].indexOf(".") + 1).trim();
				HashMap properties = new HashMap();

				String[] splitLine2 = semicolon.split(sub[1]);
				for (int j=0; j<splitLine2.length; j++) {
					String[] sub2 = colon.split(splitLine2[j]);
					// Declarations whose value itself holds a colon, such as a URL, split into
					// more than two parts and are skipped; values are stored untrimmed.
					if (sub2.length == 2) {
						/**
						 * sub2[0] should be the attribute and sub2[1] should be the value
						 */
						String attr = sub2[0].substring(sub2[0].indexOf(".")+1).trim();
						properties.put(attr, sub2[1]);
					}
				}
				styles.put(name, properties);
			}
		}
		return styles;
	}


	/**
 * This method is responsible for collecting info from the new structure
 */

public void performInfoRetrieval(org.jdom.Document doc, String fileName) throws JDOMException, CJException {
	// Collects the three font attributes from any element in one XPath union and keeps only these
	// values: font-style-italic equal to "true", font-units equal to "pt", and eik-font-type with
	// any value. Names and values are trimmed, so font-units=" pt " is recorded under
	// "font-units:pt", while font-units="px" is ignored. A JDOMException from the query propagates
	// to process, which records the entry as a failure.
	List l;

	/**
	  * Look for illegal style attributes:
		* eik-font-type, font-units of pt and italic font style
	 */
	l = XPath.selectNodes(doc, "//*/@eik-font-type | //*/@font-units | //*/@font-style-italic");
	for (int i=0; i<l.size(); i++) {
		Attribute attr = (Attribute)l.get(i);
		String name = attr.getName().trim();
		String value = attr.getValue().trim();
		if ((name.equals("font-style-italic") && value.equals("true")) || (name.equals("font-units") && value.equals("pt")) || name.equals("eik-font-type")) {
			TreeSet ts = null;
			// Get-or-create of the file set for this key; the put stores the set back, which
			// matters only when it was just created.
			Object o = illegalStyleFiles.get(name + ":" + value);
			if (o != null)
				ts = (TreeSet)o;
			else
				ts = new TreeSet();
			ts.add(fileName);
			illegalStyleFiles.put(name + ":" + value, ts);
		}
	}
}


	/**
	 * True only for an element whose single attribute is align in any letter case; e.g. <div
	 * align="center"> passes, while adding an id or having no attributes fails.
	 */
	private boolean isDivForAlignmentOnly(Element div) {
		List attrs = div.getAttributes();
		if ((attrs.size() == 1) && (((Attribute)attrs.get(0)).getName().equalsIgnoreCase("align"))) {
			return true;
		}
		return false;
	}

    /**
     * Counts children that occupy the container: non-blank text, unprefixed elements other than
     * div, and gql-prefixed elements, which also count toward gqlChildren; elements with any other
     * prefix are ignored. Example: text "Hi" plus one gql:number gives 2 and 1, so the file goes
     * only into multipleElementContainers; two gql controls put it into both sets.
     */
    private void checkForMultipleElements(Element container, String fileName) {
		List containerChildren = container.getContent();
		int nonDivChildren = 0;
		int gqlChildren = 0;
		Iterator childIter = containerChildren.iterator();
		while (childIter.hasNext()) {
			Object child = childIter.next();
			if (child instanceof Text) {
				Text childText = (Text)child;
			  if (! "".equals(childText.getTextTrim())) {
					nonDivChildren++;
				}
			}
			else if (child instanceof Element) {
				Element childElement = (Element)child;
				String namespace = childElement.getNamespace().getPrefix();
			  // getPrefix is empty for unprefixed elements, even when they belong to a default
			  // namespace.
			  if ("".equals(namespace) && !childElement.getName().equals("div")) {
					if (childElement.getName().equals("map")) {
						try {
							// An unprefixed map that follows a gql:colormap sibling is not
							// counted; if the query fails, the trace is printed and the map is
							// counted.
							List siblings = XPath.selectNodes(childElement, "preceding-sibling::gql:colormap");
							if (siblings.size() > 0)
								continue;
						}
						catch (JDOMException e) {
							e.printStackTrace();
						}
					}
					nonDivChildren++;
				}
				if ("gql".equals(namespace)) {
					gqlChildren++;
					nonDivChildren++;
				}
		  }
		}
		// gqlChildrenContainers only gains files that also go into multipleElementContainers,
		// since the gql check is nested inside the general one.
		if (nonDivChildren > 1) {
			if (gqlChildren > 1) {
				gqlChildrenContainers.add(fileName);
			}
			multipleElementContainers.add(fileName);
		}
	}


	/**
	 * True only for a div whose id equals cjOuter, ignoring case; a different element name or a
	 * missing id gives false.
	 */
	private boolean isCjOuter(Element container) {
		if (! container.getName().equals("div"))
			return false;
		Attribute attr = container.getAttribute("id");
		if (attr != null) {
			return attr.getValue().equalsIgnoreCase("cjOuter");
		}
		return false;
	}


	/**
	 * Getters return the live static collections, so changes made through them, such as the clears
	 * in outputAuditLogs, affect every instance.
	 */
	public TreeSet getUnknownScriptFiles() {
		return unknownScriptFiles;
	}

	public TreeSet getStyleFiles() {
		return styleFiles;
	}

	public HashMap getIllegalStyleFiles() {
		return illegalStyleFiles;
	}

	public HashMap getIllegalStandardStyleFiles() {
		return illegalStandardStyleFiles;
	}

	public TreeSet getScriptletFiles() {
		return scriptletFiles;
	}

	public TreeSet getNestedTables() {
		return nestedTables;
	}

	public TreeSet getNestedDivs() {
		return nestedDivs;
	}

	public TreeSet getMultipleElementContainers() {
		return multipleElementContainers;
	}

	public TreeSet getGqlChildrenContainers() {
		return gqlChildrenContainers;
	}

	public TreeSet getSetpoints() {
		return setpoints;
	}

	public TreeSet getUnknownButtonActionFiles() {
		return unknownButtonAction;
	}

	public TreeSet getUnknownImageFiles() {
		return unknownImageProcessValue;
	}

	public TreeSet getPushButtonFiles() {
		return pushButtons;
	}

	public TreeSet getSuspectJspIncludes() {
		return suspectJspIncludes;
	}

	public TreeSet getColormaps() {
		return colormaps;
	}

	public TreeSet getUnsupportedTags() {
		return unsupportedTags;
	}

	/**
	 * The filter classes are non-static inner classes, so each filter holds a reference to its
	 * enclosing tool.
	 */
	class DirectoryFileFilter implements FileFilter
	{
		public boolean accept(File file)
		{
			return(file.isDirectory() && !file.getName().equalsIgnoreCase("_vti_cnf"));
		}
	}

	class ZipFileFilter implements FileFilter
	{
		public boolean accept(File file)
		{
			// Matches only an all-lower or all-upper ".zip" suffix.
			return(file.getName().endsWith(".zip") || file.getName().endsWith(".ZIP"));
		}
	}

	class GraphicFileFilter implements FileFilter
	{
		public boolean accept(File file)
		{
			return(file.getName().endsWith(".graphic") || file.getName().endsWith(".GRAPHIC"));
		}
	}

}
