/*
 * Walks a directory tree of JSP pages, turns each page into a JDOM document through
 * JspToCjvConverter, and inspects that document for constructs the conversion may not handle. The
 * constructs checked are unrecognised script blocks, style rules, scriptlets, nested tables and
 * divs, crowded containers, setpoint attributes, listed control attributes and includes. Findings
 * are recorded in collections keyed by file path. The TreeSets are flushed to per-topic text files
 * under WORK_DIR after roughly every 500 pages and then cleared. The maps, possibleFailures and
 * the tag tallies keep growing until the final flush. main fixes the call order: a first flush
 * truncates each per-set file and writes its header, the audit log is opened, process recurses
 * through the tree, and a last flush appends the remaining entries, per-file counts, map reports
 * and the audit summary.
 */
package com.callazo.green.common.pageconversions.graphics.investigationtools;

import com.callazo.green.common.CJException;
import com.callazo.green.common.pageconversions.graphics.CJNotFPJSPException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.filter.Filter;
import org.jdom.xpath.XPath;

/**
 * Instances share the static finding collections, while the counters, the success, failure and
 * not-FP sets and the converter belong to each instance.
 */
public class Jsp2CjvLibraryRetrievalTool
{

	/**
	 * Passed to listFiles by processDirectoryChildren, so only subdirectories other than _vti_cnf
	 * are descended into.
	 */
	private final DirectoryFileFilter dirFileFilter = new DirectoryFileFilter();
	private final JspFileFilter jspFileFilter = new JspFileFilter();
	private final ZipFileFilter zipFileFilter = new ZipFileFilter();
	
	/**
	 * Folder the converter writes its output into for every page; main may replace it with its
	 * second argument before any page is converted.
	 */
	private static String OUTPUT_DIRECTORY = new File(JspToCjvConverter.WORK_DIR, "examples/out").getPath();
	
	/**
	 * Summary log opened by startUpAuditLog and written and closed by the final outputAuditLogs
	 * call.
	 */
	private static String AUDIT_FILE = new File(JspToCjvConverter.WORK_DIR, "audit.txt").getPath();
	/**
	 * Both stay null until startUpAuditLog runs; the lastTimeThru branch of outputAuditLogs writes
	 * through buf, so startUpAuditLog must be called before that final flush.
	 */
	private FileWriter audit = null;
	private BufferedWriter buf = null;

	/**
	 * Per-instance result sets holding absolute paths; failure entries carry the exception message
	 * in parentheses, e.g. "C:\pages\a.jsp(bad tag)"; all three are cleared after every flush.
	 */
	private TreeSet successes = new TreeSet();
	private TreeSet failures = new TreeSet();
	private TreeSet notFP = new TreeSet();
	/**
	 * Counts pages since the last flush; process triggers an intermediate flush once it exceeds
	 * 500.
	 */
	private int filesSinceLastOutput = 0;
	
	/**
	 * Running totals that are never reset; they feed the audit summary and the footers of the
	 * three result files.
	 */
	private int successFiles = 0;
	private int failedFiles = 0;
	private int notFPFiles = 0;
	private int numFiles = 0;
	
	/**
	 * Each flush adds the current size of the matching static set before that set is cleared, so
	 * these hold the sum over all batches; batches of 3 and 2 flagged files give a footer of 5.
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
	private int numAlignPNodeFiles = 0;
	
    /**
     * Used by parseStyles to cut a style block into rules at braces and into properties at
     * semicolons and colons.
     */
    private static final Pattern endBrace = Pattern.compile("\\}");
    private static final Pattern beginBrace = Pattern.compile("\\{");
    private static final Pattern semicolon = Pattern.compile(";");
    private static final Pattern colon = Pattern.compile(":");
    
	/**
	 * A script block equal to this after spaces and asterisks are removed is ignored, so
	 * "_cjDoUpdates = true;" matches.
	 */
	private static final String cjUpdateString = "_cjDoUpdates=true;";
	
	/**
	 * Static collections filled by performInfoRetrieval. The TreeSets hold file paths for the
	 * current batch and are cleared at each flush. The HashMaps map a key such as a style value,
	 * href, target or category to a TreeSet of paths; they are never cleared and are written only
	 * by the final flush.
	 */
	private static TreeSet unknownScriptFiles = new TreeSet();
	private static TreeSet styleFiles = new TreeSet();
	private static HashMap illegalStyleFiles = new HashMap();
	private static HashMap anchorFiles = new HashMap();
	private static HashMap targetFiles = new HashMap();
	private static HashMap illegalStandardStyleFiles = new HashMap();
	private static TreeSet scriptletFiles = new TreeSet();
	private static TreeSet nestedTables = new TreeSet();
	private static TreeSet nestedDivs = new TreeSet();
	private static TreeSet gqlChildrenContainers = new TreeSet();
	private static TreeSet multipleElementContainers = new TreeSet();
	private static TreeSet setpoints = new TreeSet();
	private static HashMap problemSetpoints = new HashMap();
	private static TreeSet colormaps = new TreeSet();
	private static HashMap unsupportedTagAttributes = new HashMap();
	private static TreeSet suspectJspIncludes = new TreeSet();
	private static TreeSet unsupportedTags = new TreeSet();
	/**
	 * Maps a gql tag name to the attribute names whose presence performInfoRetrieval reports for
	 * that tag; lookups use List.contains, so names must match exactly, including case.
	 */
	private static HashMap vbSupportedTags = new HashMap();
	
	/**
	 * categoryMap maps a category value found on a listed gql tag to its files; symbolJSMap maps
	 * the name of a recognised script template to the files containing it.
	 */
	private static HashMap categoryMap = new HashMap();
	private static HashMap symbolJSMap = new HashMap();
	
	/**
	 * Cumulative count of each listed gql tag over every page; it is never reset and is printed in
	 * the section headers of the unsupported attributes report.
	 */
	private static HashMap supportedTagTotals = new HashMap();

	/**
	 * Every file flagged by any check that marks it as a likely failure; this set is never cleared
	 * and is written in full, with its size, by the final flush.
	 */
	private static TreeSet possibleFailures = new TreeSet();
	private static TreeSet unknownButtonAction = new TreeSet();
	private static TreeSet unknownImageProcessValue = new TreeSet();
	private static TreeSet pushButtons = new TreeSet();

	
	/**
	 * Only the keys matter, since values are null and the map is used only through containsKey as
	 * a set of class or category names.
	 */
	private static HashMap illegalStandardStyles = new HashMap();
	private static HashMap illegalSymbolFiles = new HashMap();
	/**
	 * Files with a div whose only element child is a right or centre aligned p, reached through
	 * getAlignPNodes and cleared at each flush.
	 */
	private static TreeSet alignmentPNodes = new TreeSet();

	static {
		// Each list is searched with contains against attribute names taken from the page, so
		// spelling and case must match exactly.
		vbSupportedTags.put("gql:number", Arrays.asList(new Object[]{"primid", "controlid"}));
		vbSupportedTags.put("gql:charstr", Arrays.asList(new Object[]{"primid", "controlid"}));
		vbSupportedTags.put("gql:time", Arrays.asList(new Object[]{"primid", "controlid", "amimg", "pmimg", "disimg", "imgwidth", "imgheight"}));
		vbSupportedTags.put("gql:charstr", Arrays.asList(new Object[]{"primid", "controlid"}));
		vbSupportedTags.put("gql:date", Arrays.asList(new Object[]{"primid", "controlid", "allowwildcards"}));
		vbSupportedTags.put("gql:minsec", Arrays.asList(new Object[]{"primid", "controlid"}));
		vbSupportedTags.put("gql:textarea", Arrays.asList(new Object[]{"primid", "controlid"}));
		vbSupportedTags.put("gql:bacnetoid", Arrays.asList(new Object[]{"primid", "controlid"}));
		vbSupportedTags.put("gql:button", Arrays.asList(new Object[]{"primid", "controlid", "action", "offset"}));
		vbSupportedTags.put("gql:droplist", Arrays.asList(new Object[]{"primid", "controlid", "iconlist", "iconcolnum", "iconwidth", "iconheight", "pressimg", "unpressimg"}));
		vbSupportedTags.put("gql:images", Arrays.asList(new Object[]{"primid", "controlid", "processvalue"}));
		vbSupportedTags.put("gql:slider", Arrays.asList(new Object[]{"primid", "controlid"}));
		
		// Values are null because only containsKey is used against trimmed class and category
		// values.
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
	 * Per-set reports: each one is truncated and given a header by the first flush, then appended
	 * to by later flushes.
	 */
	private File failuresFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.failures.txt");
	private File successesFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.successes.txt");
	private File notFPFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.notfp.txt");
	private File unknownScriptFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.unknown.script.txt");
	private File styleFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.style.txt");
	private File illegalStyleFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.illegalstyle.txt");
	private File anchorFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.anchorfiles.txt");
	private File targetFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.targetfiles.txt");
	private File illegalSymbolsFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.illegalsymbols.txt");
	private File illegalStandardStyleFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.illegalstandardstyle.txt");
	private File scriptletFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.jspscriptlets.txt");
	private File nestedTablesFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.nested.tables.txt");
	private File nestedDivsFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.nested.divs.txt");
	private File gqlChildrenContainersFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.multiple.gql.elements.txt");
	private File multipleContainersFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.multiple.containers.txt");
	private File alignPNodesFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.align.pnodes.txt");
	private File setpointsFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.setpoints.txt");
	private File problemSetpointsFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.problem.setpoints.txt");
	private File unsupportedTagAttributesFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.unsupported.attributes.txt");
	private File suspectJspIncludesFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.suspect.includes.txt");
	private File colormapsFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.colormaps.txt");
	private File unsupportedTagsFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.unsupported.tags.txt");
	
	/**
	 * Written once, whole, by outputMap during the final flush.
	 */
	private File categoriesFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.categories.txt");
	private File symbolJSFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.symboljs.txt");
	
	private File unknownButtonActionFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.unknownbuttonaction.txt");
	private File unknownImageFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.unknownimages.txt");
	private File pushButtonFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.pushbuttons.txt");
	private File possibleFailuresFile = new File(JspToCjvConverter.WORK_DIR, "jsp2cjv.possiblefailures.txt");
	
	/**
	 * A setpoint's bandslabels attribute must equal this string exactly; any change of order,
	 * spacing or case flags the file.
	 */
	private String bandsLabelDefault = "MinDisplayTemp,Heating2,Heating1,Heating,Cooling,FreeStage,Cooling1,Cooling2,MaxDisplayTemp";
	
	/**
	 * Script templates are written without spaces because performInfoRetrieval deletes spaces and
	 * asterisks before comparing. Line breaks are kept, so a block must match line for line and
	 * must contain no tabs.
	 */
	private String colormap_process_value_fn = new String(
			"function" +
			"processLightingValue(value)\n" +
			"{\n" +
				"switch(value)\n" +
				"{\n" +
					"case" +
					"1:return\"#FFFFFF\";//displayWhitecolor\n" +
					"default:return\"#C0C0C0\";//displayGraycolorforanyothervalue\n" +
				"}\n" +
			"}\n" +
			"LightingColorMap.setProcessValue(processLightingValue);");
	
	/**
	 * Same comparison rule as the template above, but this one has separate cases for 1 and 0 and
	 * targets SetColorColorMap.
	 */
	private String lighting_process_value_fn = new String(
			"function" +
			"processLightingValue(value)\n" +
			"{\n" +
				"switch(value)\n" +
				"{\n" +
					"case" +
					"1:return\"#FFFFFF\";//displayWhitecolor\n" +
					"case" +
					"0:return\"#A8A8A8\";//displayGraycolor\n" +
					"default:return\"#FFFFFF\";//displayWhitecolorforanyothervalue\n" +
				"}\n" +
			"}\n" +
			"SetColorColorMap.setProcessValue(processLightingValue);");
	
	/**
	 * Template for the hand/off/auto show-hide block; the keyword and identifier are joined with
	 * no space to match the stripped script text.
	 */
	private String hands_off_1 = new String(
			"" +
			"hand" +
			"ctrlAction.autoprim=autoctrl.getPrimitive();\n" +
			"hand" +
			"ctrlAction.handprim=handctrlLocked.getPrimitive();\n" +
			"off" +
			"ctrlAction.autoprim=autoctrl.getPrimitive();\n" +
			"off" +
			"ctrlAction.offprim=offctrlLocked.getPrimitive();\n" +
			"var" +
			"hideShowHandOffAuto=newObject();\n" +
			"hide" +
			"ShowHandOffAuto.handctrlLocked=handctrlLocked;\n" +
			"hide" +
			"ShowHandOffAuto.handctrlAction=handctrlAction;\n" +
			"hide" +
			"ShowHandOffAuto.offctrlLocked=offctrlLocked;\n" +
			"hide" +
			"ShowHandOffAuto.offctrlAction=offctrlAction;\n" +
			"hide" +
			"ShowHandOffAuto.valueChanged=function(prim)\n" +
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
			"hide" +
			"ShowHandOffAuto.valueChanged(autoctrl.getPrimitive());\n" +
			"auto" +
			"ctrl.getPrimitive().addListener(hideShowHandOffAuto);");

	
	private String colormap_process_value_1 = new String(
			"function" +
			"(value)" +
			"{" +
				"if" +
				"(value==true)" +
			"{ return" +
				"'#FF0000';}" +
			"else" +
				"if" +
				"(value==false)" +
			"{return" +
				"'#00FF00'}" +
			"else" +
			"{return" +
				"'#FF00FF'" +
			"}" +
		"}");
	
	/**
	 * A single converter is shared by every page; main turns its debug output off before
	 * processing starts.
	 */
	private JspToCjvConverter converter = new JspToCjvConverter();
	
	/**
	 * Package-private; main creates the instance it drives.
	 */
	Jsp2CjvLibraryRetrievalTool()
	{
	}
	
	/**
	 * Descends into subdirectories first, depth-first through processDirectoryChildren, and only
	 * then handles the JSPs directly in root. Every exception from conversion or inspection is
	 * caught and tallied, so one bad page never stops the walk.
	 */
	public void process(File root)
	{
		processDirectoryChildren(root);
		// listFiles returns null when root is not a directory or cannot be read; the null check
		// then skips the file loop.
		File[] jsps = root.listFiles(jspFileFilter);
		if (jsps != null) 
		{
			for (int i = 0; i < jsps.length; i ++)
			{
				// Checked before each page, so after 501 pages since the last flush the next page
				// first appends the batch and resets the counter. Directories without JSPs never
				// trigger a flush.
				if (filesSinceLastOutput > 500) {
					//intermediate output
					try {
						outputAuditLogs(false, false);
					} catch (IOException e) {
						System.out.println("error outputting audit logs");
						e.printStackTrace();
					}
				}
				
				// Counted before the driver-file skip, so skipped files appear in the total but in
				// none of the success, failure or not-FP tallies.
				numFiles++;
				filesSinceLastOutput++;
				
				File jsp = jsps[i];
				
				//do not want to process driver file that are not really pages
				if (jsp.getName().startsWith("drv")) 
					if (jsp.getAbsoluteFile().getParentFile().getParentFile() != null && jsp.getAbsoluteFile().getParentFile().getParentFile().getName().equals("properties"))
						continue;
				
				try
				{
					// performInfoRetrieval records findings as it goes, so a page that throws
					// partway keeps the entries made by the checks that ran before the throw.
					Document document = converter.convertFileToDOM(jsp, new File(OUTPUT_DIRECTORY));
					
					performInfoRetrieval(document, jsp.getAbsolutePath());
					successFiles++;
					successes.add(jsp.getAbsolutePath());
					
				} catch (CJNotFPJSPException e)
				{
					// Pages without the WorkspaceLayer div end up here and are counted apart from
					// real failures.
					notFPFiles++;
					notFP.add(jsp.getAbsolutePath());
				} catch (CJException e)
				{
					failedFiles++;
					failures.add(jsp.getAbsolutePath() + "(" + e.getMessage() + ")");
				} catch (JDOMException e) {
					e.printStackTrace();
					failedFiles++;
					failures.add(jsp.getAbsolutePath() + "(" + e.getMessage() + ")");
				} catch (IOException e)
				{
					failedFiles++;
					failures.add(jsp.getAbsolutePath() + "(" + e.getMessage() + ")");
				} catch (Throwable e) {
					e.printStackTrace();
					failedFiles++;
					failures.add(jsp.getAbsolutePath() + "(" + e.getMessage() + ")");
				}
			}
		}
	}

	/**
	 * Calls process on each readable subdirectory, which makes the walk recursive; a null listing
	 * (unreadable directory) ends quietly.
	 */
	private void processDirectoryChildren(File parent)
	{
		File[] files = parent.listFiles(dirFileFilter);
		if (files == null) return;
		for (int i = 0; i < files.length; i ++)
		{
			File file = files[i];
			
			//skip the ashrae and world_corporation directories
			if (file.isDirectory() && (file.getName().toLowerCase().indexOf("ashrae") > -1 || file.getName().toLowerCase().indexOf("world_corporation") > -1))
			    continue;
			if (file.canRead())
				process(file);
		}
	}
	
	/**
	 * Truncates the audit file and writes a timestamped start line; the buffered writer stays open
	 * until the final flush closes it.
	 */
	private void startUpAuditLog() throws IOException
	{
		audit = new FileWriter(AUDIT_FILE);
		buf = new BufferedWriter(audit);
		
		buf.write("Beginning Jsp to Cjv conversion:  " + new Date().toString());
		buf.newLine();
		buf.newLine();
	}
	
	/**
	 * Runs in three modes. The first call truncates each per-set file and writes its header.
	 * Intermediate calls append without a header. The last call appends with count footers and
	 * also writes the map reports, possibleFailures and the audit summary. Every mode then clears
	 * the batch sets and resets the page counter.
	 */
	private void outputAuditLogs(boolean firstTimeThru, boolean lastTimeThru) throws IOException 
	{
		// Sizes are added before anything is written, so the footers of the last flush include its
		// own batch.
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
		numAlignPNodeFiles += getAlignPNodes().size();

		
		// lastTimeThru is tested first, so a call with both flags true behaves as the final flush.
		if (lastTimeThru) {
			outputInformation(failures, failuresFile, null, failedFiles);
	    	outputInformation(successes, successesFile, null, successFiles);
	    	outputInformation(notFP, notFPFile, null, notFPFiles);
	    	
	    	outputInformation(getUnknownScriptFiles(), unknownScriptFile, null, numUnknownScriptFiles);
	    	outputInformation(getStyleFiles(), styleFile, null, numStyleFiles);
			outputInformation(getScriptletFiles(), scriptletFile, null, numScriptletFiles);
			outputInformation(getNestedTables(), nestedTablesFile, null, numNestedTablesFiles);
	    	outputInformation(getNestedDivs(), nestedDivsFile, null, numNestedDivsFiles);
	    	outputInformation(getMultipleElementContainers(), multipleContainersFile, null, numMultipleContainersFiles);
	    	outputInformation(getAlignPNodes(), alignPNodesFile, null, numAlignPNodeFiles);
	    	outputInformation(getGqlChildrenContainers(), gqlChildrenContainersFile, null, numGqlChildrenContainersFiles);
	    	outputInformation(getSetpoints(), setpointsFile, null, numSetpointsFiles);
	    	outputInformation(getUnknownButtonActionFiles(), unknownButtonActionFile, null, numUnknownButtonActionFiles);
	    	outputInformation(getUnknownImageFiles(), unknownImageFile, null, numUnknownImageFiles);
	    	outputInformation(getPushButtonFiles(), pushButtonFile, null, numPushButtonFiles);
	    	outputInformation(getSuspectJspIncludes(), suspectJspIncludesFile, null, numSuspectJspIncludesFiles);
	    	outputInformation(getColormaps(), colormapsFile, null, numColormapsFiles);
	    	outputInformation(getUnsupportedTags(), unsupportedTagsFile, null, numUnsupportedTagsFiles);
	    	// These reports truncate their files and are written once, from data gathered across
	    	// all batches.
	    	outputUnsupportedTagAttributes();
	    	
	    	outputMap(illegalStyleFile, "Files with illegal style stuff", getIllegalStyleFiles(), "Files with style:", "Grand total with style = ");
	    	outputMap(anchorFile, "Files with anchor tags", getAnchorFiles(), "Files with href:", "Grand total with anchors = ");
	    	outputMap(targetFile, "Files with anchor tags with targets", getTargetFiles(), "Files with anchor tags with targets:", "Grand total with anchors with targets = ");
	    	outputMap(illegalSymbolsFile, "Files with illegal symbols", getIllegalSymbolFiles(), "Files with symbol:", "Grand total with symbol = ");
	    	outputMap(illegalStandardStyleFile, "Files with illegal standard styles", getIllegalStandardStyleFiles(), "Files with illegal standard style:", "Grand total with illegal standard styles = ");
	    	outputMap(categoriesFile, "******************************  Files with category attribute  ****************************", categoryMap, "Files with category: ", "Grand Total of files using the category attribute = ");
	    	outputMap(symbolJSFile, "******************************  Files with well known script blocks  ****************************", symbolJSMap, "Files with JS Block: ", "Grand Total of files with well known js blocks = ");
	    	outputMap(problemSetpointsFile, "******************************  Files with setpoint problems  ****************************", problemSetpoints, "Files with problem setpoint type: ", "Grand Total of files with problem setpoints = ");
	    	
	    	// Given a header, so the file is rewritten; the count is the set size because
	    	// possibleFailures is never cleared.
	    	outputInformation(possibleFailures, possibleFailuresFile, "********************* Files that will possible fail *************************", possibleFailures.size());
	    	    	
	    	// After this summary the audit writer is flushed and closed, so buf must not be used
	    	// again.
	    	buf.write("Total Files found: " + numFiles);
			buf.newLine();
			buf.write("Files successfully converted: " + successFiles + " -- Files failed: " + failedFiles + " -- Not Front Page files: " + notFPFiles);
			buf.newLine();buf.newLine();
			buf.write("End Jsp to Cjv conversion:  " + new Date().toString());
			buf.flush();
			audit.close();
		} else if (firstTimeThru) {
			outputInformation(failures, failuresFile, "*************************** Files Failed To Convert ******************************");
	    	outputInformation(successes, successesFile, "************************* Files Successfully Converted ***************************");
	    	outputInformation(notFP, notFPFile, "************************* Non Front Page Files ***************************");
	    	
	    	outputInformation(getUnknownScriptFiles(), unknownScriptFile, "************************* Files with unknown script blocks ***************************");
	    	outputInformation(getStyleFiles(), styleFile, "************************* Files with style blocks ***************************");
			outputInformation(getScriptletFiles(), scriptletFile, "************************* Files with jsp scriptlets blocks ***************************");
			outputInformation(getNestedTables(), nestedTablesFile, "************************* Files with nested tables ***************************");
	    	outputInformation(getNestedDivs(), nestedDivsFile, "************************* Files with nested divs ***************************");
	    	outputInformation(getMultipleElementContainers(), multipleContainersFile, "************************* Files having containers with multiple elements ***************************");
	    	outputInformation(getAlignPNodes(), alignPNodesFile, "************************* Files with align p nodes ***************************");
	    	outputInformation(getGqlChildrenContainers(), gqlChildrenContainersFile, "************************* Files having containers with multiple gql controls ***************************");
	    	outputInformation(getSetpoints(), setpointsFile, "************************* Files with setpoint controls ***************************");
	    	outputInformation(getUnknownButtonActionFiles(), unknownButtonActionFile, "************************* Files with unknown button action ***************************");
	    	outputInformation(getUnknownImageFiles(), unknownImageFile, "************************* Files with unknown image process value ***************************");
	    	outputInformation(getPushButtonFiles(), pushButtonFile, "************************* Files with push buttons  ***************************");
	    	outputInformation(getSuspectJspIncludes(), suspectJspIncludesFile, "************************* Files with suspect jsp includes ***************************");
	    	outputInformation(getColormaps(), colormapsFile, "************************* Files with colormaps ***************************");
	    	outputInformation(getUnsupportedTags(), unsupportedTagsFile, "************************* Files with unsupported tags ***************************");
	    	
	    	
	    	
		} else {
			// A null header means append, adding this batch beneath earlier ones with no footer.
			outputInformation(failures, failuresFile, null);
	    	outputInformation(successes, successesFile, null);
	    	outputInformation(notFP, notFPFile, null);
	    	
	    	outputInformation(getUnknownScriptFiles(), unknownScriptFile, null);
	    	outputInformation(getStyleFiles(), styleFile, null);
			outputInformation(getScriptletFiles(), scriptletFile, null);
			outputInformation(getNestedTables(), nestedTablesFile, null);
	    	outputInformation(getNestedDivs(), nestedDivsFile, null);
	    	outputInformation(getMultipleElementContainers(), multipleContainersFile, null);
	    	outputInformation(getAlignPNodes(), alignPNodesFile, null);
	    	outputInformation(getGqlChildrenContainers(), gqlChildrenContainersFile, null);
	    	outputInformation(getSetpoints(), setpointsFile, null);
	    	outputInformation(getUnknownButtonActionFiles(), unknownButtonActionFile, null);
	    	outputInformation(getUnknownImageFiles(), unknownImageFile, null);
	    	outputInformation(getPushButtonFiles(), pushButtonFile, null);
	    	outputInformation(getSuspectJspIncludes(), suspectJspIncludesFile, null);
	    	outputInformation(getColormaps(), colormapsFile, null);
	    	outputInformation(getUnsupportedTags(), unsupportedTagsFile, null);
		}
		
		//clear the sets out
		getColormaps().clear();
		
		getMultipleElementContainers().clear();
		
		getAlignPNodes().clear();
		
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
     * Returns the static alignmentPNodes set itself, so clearing through it empties the shared
     * set.
     */
    private TreeSet getAlignPNodes() {
		return alignmentPNodes;
	}

	/**
	 * The first argument is the root folder to scan and the optional second one replaces
	 * OUTPUT_DIRECTORY; the root argument is required whenever the output folder is given.
	 */
	public static void main(String[] args)
    {
    	String rootDirStr = "\\\\fileserver.example\\share\\pages";
    	if (args.length != 0){
    		rootDirStr = args[0];
    		if (args.length >=2)
    			OUTPUT_DIRECTORY = args[1];
    	}
    	
    	
    	File rootDir = new File(rootDirStr);
    	try
		{
    		// A missing or unreadable root makes the run do nothing and print nothing.
    		if (rootDir.exists() && rootDir.canRead())
    		{
    			Jsp2CjvLibraryRetrievalTool rt = new Jsp2CjvLibraryRetrievalTool();
    			
    			// The order matters: first flush to create headed files, then open the audit log,
    			// then walk the tree, then the final flush that relies on the open audit writer.
    			rt.outputAuditLogs(true, false);
    			
    			rt.converter.debug = false;
    			rt.startUpAuditLog();
    			
    			rt.process(rootDir);
    			
    			rt.outputAuditLogs(false, true);
    		}

		} catch (Exception e)
		{
			e.printStackTrace();
		}
    }
    
    /**
     * Passing -1 as the count suppresses the footer, which intermediate and first flushes rely on.
     */
    private void outputInformation(TreeSet set, File file, String header) {
    	outputInformation(set, file, header, -1);
    }
    
    /**
     * A non-null header truncates the file and writes the header first; null appends. Elements are
     * cast to String, so the set must hold strings. A count other than -1 adds a "Number of files"
     * footer framed by blank lines.
     */
    private void outputInformation(TreeSet set, File file, String header, int numEntries) {
    	PrintWriter pw = null;
    	try {
    		if (header != null)
    			pw = new PrintWriter(new FileWriter(file));
    		else
    			pw = new PrintWriter(new FileWriter(file, true));
    		if (header != null)
    			pw.println(header);
    		Iterator iter = set.iterator();
    		while (iter.hasNext()) {
    			
    			pw.println((String)iter.next());
    		}
    		if (numEntries != -1) {
    			pw.println();
	    		pw.println("Number of files  = " + numEntries);
    			pw.println();
    		}
    	} catch (IOException ioe) {
    		
    	} finally {
    		if (pw != null)
    			pw.close();
    	}
    }
    
    /**
     * Writes tag, then attribute, then file paths from unsupportedTagAttributes, truncating the
     * file each time. Each tag header shows the cumulative tag count from supportedTagTotals,
     * which always has an entry for a recorded tag because totals are stored before attributes are
     * examined.
     */
    private void outputUnsupportedTagAttributes() {
    	PrintWriter pw = null;
    	TreeSet totalFiles = new TreeSet();
    	try {
    		pw = new PrintWriter(new FileWriter(unsupportedTagAttributesFile));
    		pw.println("************************* Files with controls with unsupported attributes ***************************");
			pw.println();
			pw.println();
    		
    		Iterator iter = unsupportedTagAttributes.entrySet().iterator();
    		while (iter.hasNext()) {
    			Map.Entry entry = (Map.Entry)iter.next();
    			
    			pw.println("*************   " + entry.getKey() + "   ********* Total tags found = " + ((Integer)supportedTagTotals.get(entry.getKey())).toString() + " **********************");
    			pw.println();
    			HashMap mapOfAttributes = (HashMap)entry.getValue();
    			Iterator iter2 = mapOfAttributes.entrySet().iterator();
    			while(iter2.hasNext()) {
    				Map.Entry attrEntry = (Map.Entry)iter2.next();
    				pw.println("  " + attrEntry.getKey());
    				pw.println();
    				TreeSet ts = (TreeSet)attrEntry.getValue();
    				Iterator iter3 = ts.iterator();
    				while(iter3.hasNext()) {
    					String fileName = (String)iter3.next();
    					pw.println("      " + fileName);
    				}
    				pw.println();
    				pw.println("Files with attribute: " + attrEntry.getKey() + " = " + ts.size());
    				
    				// Collecting into one TreeSet counts each file once in the grand total; a file
    				// with primid on gql:number and controlid on gql:slider adds 1, not 2.
    				totalFiles.addAll(ts);
    				pw.println();
    				pw.println();
    			}
    		}
    		pw.println("Grand Total of files containing unsupported attributes = " + totalFiles.size());
    	} catch (IOException ioe) {
    		
    	} finally {
    		if (pw != null)
    			pw.close();
    	}
    }

   /**
    * Rewrites the file with one section per map key, listing its files and a per-key count, then a
    * grand total of distinct files across all keys. HashMap iteration order is unspecified, so
    * section order can differ between runs.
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
				while(iter2.hasNext()) {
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
    	} catch (IOException ioe) {
    		
    	} finally {
    		if (pw != null)
    			pw.close();
    	}
   }
    
    
    /**
     * Accepts directories except FrontPage-style _vti_cnf folders, matched case-insensitively.
     */
    class DirectoryFileFilter implements FileFilter
	{
		public boolean accept(File file)
		{
			return file.isDirectory() && !file.getName().equalsIgnoreCase("_vti_cnf");
		}
	}
	
	/**
	 * Matches only the exact suffixes .jsp and .JSP, so a name such as page.Jsp is not picked up.
	 */
	class JspFileFilter implements FileFilter
	{
		public boolean accept(File file)
		{
			return file.getName().endsWith(".jsp") || file.getName().endsWith(".JSP");
		}
	}
	
	
	class ZipFileFilter implements FileFilter
	{
		public boolean accept(File file)
		{
			return file.getName().endsWith(".zip") || file.getName().endsWith(".ZIP");
		}
	}

    /**
     * Splits the text on "}" into rules, then each rule on "{", then the body on ";" and ":". For
     * example ".title { font-size: 12px; color: red }" yields {"title" -> {"font-size" -> " 12px",
     * "color" -> " red "}}.
     */
    private HashMap parseStyles(String styleContent)
    {
    	HashMap styles = new HashMap();
    	
    	String[] splitLine = endBrace.split(styleContent);
    	for (int i = 0; i < splitLine.length; i++)
    	{
    		String[] sub = beginBrace.split(splitLine[i]);
    		// Only chunks with exactly one "{" are kept; an empty or nested chunk is silently
    		// dropped.
    		if (sub.length == 2)
    		{
    			// Keeps the text after the first dot, so "td.cell" becomes "cell"; with no dot,
    			// indexOf gives -1 and the whole selector is kept.
    			String name = sub[0].substring(sub[0].indexOf(".") +1).trim();
    			HashMap properties = new HashMap();
    			
    			String[] splitLine2 = semicolon.split(sub[1]);
    			
    			for (int j = 0; j < splitLine2.length; j++)
    			{
    				String[] sub2 = colon.split(splitLine2[j]);
    				// A property with a second colon, such as a url value, splits into three parts
    				// and is dropped; values keep their spaces, so callers trim.
    				if (sub2.length == 2)
    				{
    					String attr = sub2[0].substring(sub2[0].indexOf(".") +1).trim();
    					
    					properties.put(attr, sub2[1]);
    				}
    			}
    			
    			// A selector seen twice replaces the earlier rule's properties.
    			styles.put(name, properties);
    		}
    	}
    	
    	return styles;
    }
    
    
    /**
     * Runs the checks in a fixed order, with all recording done into the shared collections. The
     * script, class, anchor, style and scriptlet checks scan the whole document. It then throws
     * CJNotFPJSPException if there is no WorkspaceLayer div, and the remaining checks use that
     * div.
     */
    public void performInfoRetrieval(Document doc, String fileName) throws JDOMException, CJException
    {
	  	List nodes = XPath.selectNodes(doc, "//script");
	  	for (int i = 0; i < nodes.size(); i ++)
	  	{
	  		Element scriptBlock = (Element)nodes.get(i);
	  		// getTextTrim only trims the ends; replaceAll then removes spaces and asterisks, while
	  		// tabs and line breaks stay and must match the templates exactly.
	  		String scriptContent = scriptBlock.getTextTrim().replaceAll("[ *]", "");
	  		if (cjUpdateString.equals(scriptContent))
	  		{
	  			//do nothing
	  		} else if (hands_off_1.equals(scriptContent))
  			{
	  			// Get-or-create pattern used throughout: fetch the file set for a key, create it
	  			// if absent, add the path and store it back.
	  			TreeSet ts = null;
  				Object existing = symbolJSMap.get("hands_off_1");
  				if (existing != null)
  					ts = (TreeSet)existing;
  				else
  					ts = new TreeSet();
  				ts.add(fileName);
  				symbolJSMap.put("hands_off_1", ts);
  			} else if (colormap_process_value_fn.equals(scriptContent))
	  		{
	  			//ColorMap processvalue function
	  			TreeSet ts = null;
  				Object existing = symbolJSMap.get("colormap_process_value_fn");
  				if (existing != null)
  					ts = (TreeSet)existing;
  				else
  					ts = new TreeSet();
  				ts.add(fileName);
  				symbolJSMap.put("colormap_process_value_fn", ts);
	  		} else if (lighting_process_value_fn.equals(scriptContent))
  			{
  			//lighting processvalue function
	  			TreeSet ts = null;
  				Object existing = symbolJSMap.get("lighting_process_value_fn");
  				if (existing != null)
  					ts = (TreeSet)existing;
  				else
  					ts = new TreeSet();
  				ts.add(fileName);
  				symbolJSMap.put("lighting_process_value_fn", ts);
  			} else 
	  		{
	  			// Any script that matches none of the known texts marks the page as both
	  			// unknown-script and a possible failure.
	  			unknownScriptFiles.add(fileName);
	  			possibleFailures.add(fileName);
	  		}
	  	}
	  	
	  	
	  	//verify that none of the _category or classes are using any of the standard stylesheets
	  	nodes = XPath.selectNodes(doc, "//*/@category | //*/@class");
	  	// The whole trimmed value must equal a listed name, so class="stdTitle" is recorded but
	  	// class="stdTitle big" is not.
	  	for (int i = 0; i < nodes.size(); i++) {
	  		Attribute attr = (Attribute)nodes.get(i);
	  		String value = attr.getValue().trim();
	  		if (illegalStandardStyles.containsKey(value)){
	  			TreeSet ts = null;
  				Object existing = illegalStandardStyleFiles.get(value);
  				if (existing != null)
  					ts = (TreeSet)existing;
  				else
  					ts = new TreeSet();
  				ts.add(fileName);
  				illegalStandardStyleFiles.put(value, ts);
  			}
	  	}
	  		
	  	
	  	//find anchors, stopping at the first one without an href (or with a tree jump) or without a target
	  	nodes = XPath.selectNodes(doc, "//a");
	  	// Given anchors A (href and target), B (href, no target) and C, A is recorded under both
	  	// maps, B only under its href, and C is never examined.
	  	for (int i = 0; i < nodes.size(); i ++)
	  	{
	  		Element anchor = (Element)nodes.get(i);
	  		String href = anchor.getAttributeValue("href");
	  		if (href == null || href.indexOf("jumpToTreeLocation") > -1)
	  			break;
	  		TreeSet ts = null;
	  		Object existing = anchorFiles.get(href);
	  		if (existing != null)
	  			ts = (TreeSet)existing;
	  		else
	  			ts = new TreeSet();
	  		ts.add(fileName);
	  		anchorFiles.put(href, ts);
	  		
	  		String target = anchor.getAttributeValue("target");
	  		if (target == null)
	  			break;
	  		ts = null;
	  		existing = targetFiles.get(target);
	  		if (existing != null)
	  			ts = (TreeSet)existing;
	  		else
	  			ts = new TreeSet();
	  		ts.add(fileName);
	  		targetFiles.put(target, ts);
	  	}
	  	
	  	
	  	//------ check out the style tags and save report of any that have suspicious information ----
	  	nodes = XPath.selectNodes(doc, "//style");
	  	// Any style element puts the file in styleFiles, but only the first element's rules are
	  	// parsed.
	  	if (nodes.size() > 0) {
	  		styleFiles.add(fileName);
	  		//for now Jsp2Cjv conversion will assume there is only one style block
	  		Element style = (Element)nodes.get(0);
	  		String styleContent = style.getText();
	  		
	  		HashMap styleMap = parseStyles(styleContent.trim());
	  		//search for all style name/value pairs
	  		Iterator iter = styleMap.entrySet().iterator();
	  		while(iter.hasNext()) {
	  			Map.Entry entry = (Map.Entry)iter.next();
	  			HashMap mapOfAttributes = (HashMap)entry.getValue();
	  			Iterator iter2 = mapOfAttributes.entrySet().iterator();
	  			while (iter2.hasNext()) {
	  				Map.Entry attrEntry = (Map.Entry)iter2.next();
	  				
	  				// font-size is keyed by its value alone, e.g. "11px", while the other
	  				// properties are keyed as "property:value", e.g. "font-style:italic".
	  				if (attrEntry.getKey().equals("font-size")) {
		  				String catValue = ((String)attrEntry.getValue()).trim();
		  				if (!catValue.equals("10px") && !catValue.equals("12px") && !catValue.equals("14px")) {
			  				//has to be 10, 12, or 14
			  				TreeSet ts = null;
			  				Object existing = illegalStyleFiles.get(catValue);
			  				if (existing != null)
			  					ts = (TreeSet)existing;
			  				else
			  					ts = new TreeSet();
			  				ts.add(fileName);
			  				illegalStyleFiles.put(catValue, ts);
			  	  		}
				  	}
	  				// Every font-style value is recorded, whatever it is.
	  				if (attrEntry.getKey().equals("font-style")) {
		  				String catValue = ((String)attrEntry.getValue()).trim();
		  				TreeSet ts = null;
		  				Object existing = illegalStyleFiles.get(attrEntry.getKey() + ":" + catValue);
		  				if (existing != null)
		  					ts = (TreeSet)existing;
		  				else
		  					ts = new TreeSet();
		  				ts.add(fileName);
		  				illegalStyleFiles.put(attrEntry.getKey() + ":" + catValue, ts);
	  		  		}
	  				// Only values containing a space or comma are recorded, so "Arial, Helvetica"
	  				// is recorded and "Verdana" is not.
	  				if (attrEntry.getKey().equals("text-decoration") || attrEntry.getKey().equals("font-family")) {
		  				String catValue = ((String)attrEntry.getValue()).trim();
		  				
		  				if (catValue.indexOf(" ") > -1 || catValue.indexOf(",") > -1) {
			  				TreeSet ts = null;
			  				Object existing = illegalStyleFiles.get(attrEntry.getKey() + ":" + catValue);
			  				if (existing != null)
			  					ts = (TreeSet)existing;
			  				else
			  					ts = new TreeSet();
			  				ts.add(fileName);
			  				illegalStyleFiles.put(attrEntry.getKey() + ":" + catValue, ts);
		  				}
	  		  		}
	  				// Every background-color value is recorded.
	  				if (attrEntry.getKey().equals("background-color")) {
		  				String catValue = ((String)attrEntry.getValue()).trim();
		  				TreeSet ts = null;
		  				Object existing = illegalStyleFiles.get(attrEntry.getKey() + ":" + catValue);
		  				if (existing != null)
		  					ts = (TreeSet)existing;
		  				else
		  					ts = new TreeSet();
		  				ts.add(fileName);
		  				illegalStyleFiles.put(attrEntry.getKey() + ":" + catValue, ts);
	  		  		}
	  			}
	  		}
	  		
	  		// Tests the raw text, so any font-size, even an allowed 12px, marks the page as a
	  		// possible failure.
	  		if(styleContent.indexOf("font-size")>-1) {
	  			possibleFailures.add(fileName);
	  		}

	  	}

	  			
	  	//------------- look for scriptlets ---------------
	  	nodes = XPath.selectNodes(doc, "//jsp:scriptlet");
	  	for (int i = 0; i < nodes.size(); i ++)
	  	{
  			Element scriptlet = (Element)nodes.get(i);
  			String scriptletContent = scriptlet.getTextTrim();
  			
  			// Compiled for each scriptlet; find accepts the MicroBlockContext setAttribute
  			// statement anywhere in the text, and its unescaped dots match any character.
  			Pattern pageContext = Pattern.compile("pageContext.setAttribute\\(\"cjMBPropertyPage\",new com.callazo.green.web.jsp.controls.MicroBlockContext\\(loc.getBinder\\(\\),.*,.*\\), PageContext.REQUEST_SCOPE\\);");
  			Matcher matcher = pageContext.matcher(scriptletContent);
  			if (!matcher.find())
  				if (!(scriptletContent.startsWith("/*")) && !(scriptletContent.startsWith("*/"))){
    				scriptletFiles.add(fileName);
    				possibleFailures.add(fileName);
    				break;
    			}
	  	}
	  	
	  	//verify that there are no nested tables
	  	Element workSpaceDiv = (Element)XPath.selectSingleNode(doc, "//div[@id='WorkspaceLayer']");
	  	// Everything below depends on the workspace div, so pages without it stop here and are
	  	// counted as not-FP.
	  	if (workSpaceDiv == null) throw new CJNotFPJSPException();
	  	List allTables = XPath.selectNodes(workSpaceDiv, "//table");
	  	Iterator iter = allTables.iterator();
	  	// Each table inside another table passes through the exemptions in order; the first one to
	  	// pass none of them flags the file and ends the loop.
	  	while(iter.hasNext()) {
	  		Element table = (Element)iter.next();
	  		Element parentTable = (Element)XPath.selectSingleNode(table, "ancestor::table");
	  		if (parentTable == null)
	  			continue;
	  		Element parentTableContainer = (Element)parentTable.getParent();
	  		Element tableContainer = (Element)table.getParent();
	  		// A table whose enclosing table sits directly in the cjOuter div is accepted.
	  		if (isCjOuter(parentTableContainer)) { //table is ok.
	  			continue;
	  		}
	  		//a table that is not directly in a table cell is ok
	  		if (!isCjOuter(parentTableContainer)) {
	  			// A nested table that is not the direct child of a td is accepted.
	  			if (!tableContainer.getName().equals("td")) {
	  				continue;
	  			}
	  		}
	  		
	  		//we have a table that is in a table cell, but if the div's symbol attribute
	  		//contains the word "table" or "panel" we are okay
	  		Element divAncestor = (Element)XPath.selectSingleNode(table, "ancestor::div");
	  		if (divAncestor != null) {
	  			Attribute divSymbolAttr = divAncestor.getAttribute("symbol");
	  			if (divSymbolAttr != null) {
	  				String divSymbolValue = divSymbolAttr.getValue();
	  				// The test is case-insensitive, so a symbol such as MyPanel.wsym exempts the
	  				// table.
	  				if (divSymbolValue.toLowerCase().indexOf("table")>-1 || divSymbolValue.toLowerCase().indexOf("panel")>-1) {
		  				continue;	
	  				}
	  			}
	  		}
	  		//if the parent table has ONLY 1 tr then we are ok
	  		List parentTableRows = XPath.selectNodes(parentTable, "tr");
	  		// Only direct tr children are selected, so rows wrapped in a tbody are not counted.
	  		if (parentTableRows.size() == 1) {
	  			continue;
	  		}
	  		// The widest row decides: rows of 1, 1 and 1 cells give 1 and exempt the table, while
	  		// rows of 1 and 3 cells give 3 and the checks continue.
	  		int maxColumnCount = 0;
	  		//need to find the maximum number of cells in a row.  If only 1, this is probably used for formatting.
	  		Iterator iterator = parentTableRows.iterator();
	  		while (iterator.hasNext()) {
	  			Element row = (Element)iterator.next();
	  			maxColumnCount = Math.max(maxColumnCount, XPath.selectNodes(row, "td").size());
	  		}
	  		if (maxColumnCount == 1)
	  			continue;
	  		
	  		//also, just in case the table has only 1 row (and thus is used for formatting)
	  		//it would be OK
	  		if (table.getChildren("tr").size() == 1) {
	  			continue;
	  		}
	  		
	  		// Example flagged case: a two-row inner table in a td of a three-column, two-row outer
	  		// table, with no cjOuter parent and no table or panel symbol.
	  		nestedTables.add(fileName);
	  		possibleFailures.add(fileName);
	  		break;
	  	}
	  	
	  	//*************** containers have multiple elements ***************
	  	List allTableCells = XPath.selectNodes(workSpaceDiv, "//td");
	  	// Each td's direct content is checked for more than one counted element.
	  	Iterator iter1 = allTableCells.iterator();
	  	while(iter1.hasNext()) {
	  		Element cell = (Element)iter1.next();
	  		checkForMultipleElements(cell, fileName);
	  	}
	  	
	  	//if this page has gql:colormap or gql:imagearealabel, then it is probably a colormap
	  	List colormapElements = XPath.selectNodes(doc, "//gql:colormap | //gql:imagearealabel");
	  	// Must run before the div loop, which uses colormaps.contains to relax its rules for
	  	// colormap pages.
	  	if (colormapElements.size() > 0) {
	  		colormaps.add(fileName);
	  	}
	  	//a div inside a div is allowed when its ancestor is the workspace layer, the parent has a symbol,
	  	//it is positioned, it is absolute with zero width, or it is only used for alignment
	  	List allDivs = XPath.selectNodes(workSpaceDiv, "descendant::div");
	  	Iterator iter2 = allDivs.iterator();
	  	// Every div under the workspace is also checked for alignment p nodes and crowded content,
	  	// whether or not it later counts as nested.
	  	while (iter2.hasNext()) {
	  		Element div = (Element)iter2.next();
	  		//record alignment p nodes and containers with multiple elements
	  		checkForCenterRightAlignPChildren(div, fileName);
	  		checkForMultipleElements(div, fileName);
	  		
  			Element ancestorDiv = (Element)XPath.selectSingleNode(div, "ancestor::div");
  			// A div whose selected div ancestor is the workspace div is not treated as nested.
  			if (ancestorDiv.equals(workSpaceDiv)) {
  				continue;
  			}
	  		
  			Element parent = (Element)div.getParent();
  			// Applies when the parent is a div or the page is a colormap; a parent with a symbol
  			// attribute is accepted outright.
  			if (parent.getName().equals("div") || colormaps.contains(fileName)) {
  				if (parent.getAttribute("symbol") != null)
  					continue;
  				
  				Attribute divStyleAttr = div.getAttribute("style");
  				Attribute parentStyleAttr = parent.getAttribute("style");
  				if (divStyleAttr != null && parentStyleAttr != null) {
  	  				String divStyleStr = divStyleAttr.getValue();
  	  				String parentStyleStr = parentStyleAttr.getValue();
	  			  	// Because && binds tighter than ||, this passes when both styles contain top:
	  			  	// and left:, or when the div alone is absolute with width 0; both style
	  			  	// attributes must exist to reach the test.
	  			  	if ((divStyleStr.indexOf("top:")>-1 && divStyleStr.indexOf("left:")>-1) && 
	  	  					(parentStyleStr.indexOf("top:")>-1 && parentStyleStr.indexOf("left:")>-1) ||
	  			  		((divStyleStr.indexOf("position: absolute")>-1 || divStyleStr.indexOf("position:absolute")>-1) &&
	  	  				(divStyleStr.indexOf("width: 0")>-1 || divStyleStr.indexOf("width:0")>-1))    ) {
	  	  				continue;
	  	  			}
  				}
	  	  	
	  			// Colormap pages are never flagged here, and flagged nested divs do not break, so
	  			// later divs are still checked.
	  			if (!colormaps.contains(fileName)) {
	  				if (!isDivForAlignmentOnly(div)) {
		  				nestedDivs.add(fileName);
		  				possibleFailures.add(fileName);
	  				}
	  			}
  				continue;
  			}
  			
  			// Reached only when the parent is not a div and the page is not a colormap; an
  			// alignment-only div or a positioned one passes.
  			if (isDivForAlignmentOnly(div))
  				continue;
  			
  			Attribute divStyleAttr = div.getAttribute("style");
  			if (divStyleAttr != null) {
  				String divStyleStr = divStyleAttr.getValue();
  				if (divStyleStr.indexOf("top:")>-1 && divStyleStr.indexOf("left:")>-1 ||
  		  				((divStyleStr.indexOf("position: absolute")>-1 || divStyleStr.indexOf("position:absolute")>-1) &&
  		  				(divStyleStr.indexOf("width: 0")>-1 || divStyleStr.indexOf("width:0")>-1))    ) {
  		  				continue;
  		  		}
  			}
  			
  			// Unlike the branch above, this flags the file and stops the loop.
  			nestedDivs.add(fileName);
  			possibleFailures.add(fileName);
  			break;
	  	}
	  	
	  	//look for div with symbol \_Common\lvl5\Includes\Symbols\Common\MouseOver.wsym as it is illegal
	  	List symbolDivs = XPath.selectNodes(workSpaceDiv, "//div[@symbol='\\_common\\lvl5\\includes\\symbols\\common\\MouseOver.wsym']");
	  	// XPath string literals have no escapes, so each Java "\\" is one literal backslash and
	  	// the symbol must match exactly, including case.
	  	Iterator iterator = symbolDivs.iterator();
	  	while (iterator.hasNext()) {
	  		Element symbolDiv = (Element)iterator.next();
	  		Attribute symbol = symbolDiv.getAttribute("symbol");
	  		TreeSet ts = null;
			Object existing = illegalSymbolFiles.get(symbol);
			if (existing != null)
				ts = (TreeSet)existing;
			else
				ts = new TreeSet();
			ts.add(fileName);
			illegalSymbolFiles.put(symbol, ts);
	  	}
	  	
	  	//---------- look for setpoint directly instantiated (rather than using the svg)	
	  	//verify that all setpoint prims use the same microblock path
	  	nodes = XPath.selectNodes(doc, "//gql:setpoint");
	  	// Any gql:setpoint marks the file, whatever its attributes.
	  	if (nodes.size() > 0) {
	  		setpoints.add(fileName);
  		}
	  	Iterator iterator1 = nodes.iterator();
	  	while (iterator1.hasNext()) {
	  		Element setpoint = (Element)iterator1.next();
	  		List attrList = setpoint.getAttributes();
	  		// Declared inside the loop, so the microblock path is compared only among the prim
	  		// attributes of one setpoint element.
	  		String globalMbPath = null;
	  		Iterator iter21 = attrList.iterator();
	  		while(iter21.hasNext()) {
	  			Attribute attr = (Attribute)iter21.next();
	  			String attrName = attr.getName();
	  			if (attrName.equals("bandslabels")) {
	  				// Exact comparison with bandsLabelDefault; any difference records the file
	  				// under "bandslabels".
	  				if (!attr.getValue().equals(bandsLabelDefault)) {
	  					TreeSet ts = null;
		  				Object existing = problemSetpoints.get("bandslabels");
		  				if (existing != null)
		  					ts = (TreeSet)existing;
		  				else
		  					ts = new TreeSet();
		  				ts.add(fileName);
		  				problemSetpoints.put("bandslabels", ts);
		  				possibleFailures.add(fileName);
	  				}
	  			} else if (attrName.endsWith("img")) {
	  				if (attr.getValue().indexOf("/setpt_graphics/")==-1) {
	  					TreeSet ts = null;
		  				Object existing = problemSetpoints.get("img");
		  				if (existing != null)
		  					ts = (TreeSet)existing;
		  				else
		  					ts = new TreeSet();
		  				ts.add(fileName);
		  				problemSetpoints.put("img", ts);
		  				possibleFailures.add(fileName);
	  				}
	  			} else if (attrName.indexOf("prim") > -1) {
	  				String primInfo = attr.getValue();
	  				// Takes the text before the first comma, so "a,b" gives "a"; a value with no
	  				// comma makes substring throw, which process counts as a failure.
	  				String mbPath = primInfo.substring(0, primInfo.indexOf(","));
	  				if (globalMbPath==null)
	  					globalMbPath = mbPath;
	  				else {
	  					if (!mbPath.equals(globalMbPath)) {
	  						TreeSet ts = null;
	  						Object existing = problemSetpoints.get("mbPath");
	  						if (existing != null)
	  							ts = (TreeSet)existing;
	  						else
	  							ts = new TreeSet();
	  						ts.add(fileName);
	  						problemSetpoints.put("mbPath", ts);
	  						possibleFailures.add(fileName);
	  					}
	  				}
	  			}
	  		}
	  	}

	  	
	  	//does not support gql:text, gql:octetstr, gql:primitive or gql:imagetext
	  	List unsupportedTagElements = XPath.selectNodes(doc, 
	  			"//gql:text | //gql:octetstr | //gql:primitive | //gql:imagetext");
	  	// Any of these four tags marks the file as unsupported and a possible failure.
	  	if (unsupportedTagElements.size() > 0) {
	  		unsupportedTags.add(fileName);
	  		possibleFailures.add(fileName);
	  	}
	  	
	  	
	  	//Here we have looked at all of the elements that we DO support, we should check for any null or other attributes
	  	Iterator iter3 = vbSupportedTags.keySet().iterator();
	  	while (iter3.hasNext()) {
	  		
	  		String tagName = (String)iter3.next();
	  		// The "//" prefix makes each tag name a document-wide path.
	  		List tagList = XPath.selectNodes(workSpaceDiv, "//" + tagName);
	  		
	  		int currentTotal = 0;
	  		if (supportedTagTotals.get(tagName) != null)
	  			currentTotal = ((Integer)supportedTagTotals.get(tagName)).intValue();
	  		
	  		
	  		// Stored even when no tags were found, so every listed tag has a total after the first
	  		// page; outputUnsupportedTagAttributes depends on that entry being present.
	  		supportedTagTotals.put(tagName, new Integer(currentTotal + tagList.size()));
	  		
	  		Iterator iterator2 = tagList.iterator();
  			while (iterator2.hasNext()) {
  				Element tag = (Element)iterator2.next();
  				List attrList = tag.getAttributes();
  			
  				Iterator attrIterator = attrList.iterator();
  				while (attrIterator.hasNext()) {
  					Attribute attr = (Attribute)attrIterator.next();
  					//special condition for gql:button - if the action does not contain autoprim, it is special
  					if (tagName.equals("gql:button") && attr.getName().equals("action") && attr.getValue().indexOf("autoprim")==-1) {
  						unknownButtonAction.add(fileName);
  						Attribute type = tag.getAttribute("type");
  						if (type != null) {
  							String typeValue = type.getValue();
  							if (typeValue.toLowerCase().indexOf("push")>-1)
  								pushButtons.add(fileName);
  						}
  					}
  					if (tagName.equals("gql:images")) {
  						Attribute pv = tag.getAttribute("processvalue");
  						if (pv != null) {
  							// Runs for every attribute of a gql:images tag, but the set ignores
  							// repeats; after trimming and lowercasing the value must start with
  							// "function(val)", so "function (val)" is recorded.
  							if (!pv.getValue().toLowerCase().trim().startsWith("function(val)")) {
  								unknownImageProcessValue.add(fileName);
  							}
  						}
  					}
  					
  					
  					// A listed attribute is recorded under its tag and attribute name, and the
  					// file becomes a possible failure.
  					if (((List)vbSupportedTags.get(tagName)).contains(attr.getName())) {
  						//allowwildcards is only recorded when it is true
  						if (attr.getName().equalsIgnoreCase("allowwildcards")) {
  	  						// Boolean.valueOf is true only for "true" in any case, so
  	  						// allowwildcards="yes" or "false" is skipped and "TRUE" is recorded.
  	  						if (attr.getName().equalsIgnoreCase("allowwildcards") && 
  	  								Boolean.valueOf(attr.getValue()).booleanValue()==false) {
  	  							continue;
  	  						} //else we have to record
  	  					}

  						//if we get to control with this attribute, then we will have to determine
  						//if stuff is going to break.
  						HashMap map = null;
  						Object existing = unsupportedTagAttributes.get(tagName);
  						if (existing != null) {
  							map = (HashMap)existing;
  						} else {
  							map = new HashMap();
  						}
  						TreeSet ts = null;
  						existing = map.get(attr.getName());
  						if (existing != null) {
  							ts = (TreeSet)existing;
  						} else {
  							ts = new TreeSet();
  						}
  						ts.add(fileName);
  						map.put(attr.getName(), ts);
  						unsupportedTagAttributes.put(tagName, map);
  						possibleFailures.add(fileName);
  					} else if ("category".equals(attr.getName())) {
  						String catValue = attr.getValue();
  						TreeSet ts = null;
  						Object existing = categoryMap.get(catValue);
  						if (existing != null) {
  							ts = (TreeSet)existing;
  						} else {
  							ts = new TreeSet();
  						}
  						ts.add(fileName);
  						categoryMap.put(catValue, ts);
  					}
  				}
  			}
  		}
	  	
	  	//are the jsp includes one of the allowed files
	  	List jspIncludes = XPath.selectNodes(doc, "//jsp:directive.include");
	  	Iterator iterator2 = jspIncludes.iterator();
	  	while (iterator2.hasNext()) {
	  		Element jspInclude = (Element)iterator2.next();
	  		// An include with no file attribute makes getAttribute return null, and the resulting
	  		// exception is counted by process as a failure.
	  		String fileValue = jspInclude.getAttribute("file").getValue();
	  		
	  			String[] allowedFileParts = {"graphics_header.jsp", "graphics_footer.jsp", "standard_header.jsp", "standard_footer.jsp", "logistat.jsp"};
	  			boolean foundMatch = false;
	  			for (int partIndex=0; partIndex < allowedFileParts.length; partIndex++) {
	  				String allowedFilePart = allowedFileParts[partIndex];
	  				// A substring test, so "/_common/graphics_header.jsp" is accepted and any path
	  				// merely containing an allowed name is accepted as well.
	  				if (fileValue.indexOf(allowedFilePart)>-1)
	  					foundMatch = true;
	  			}
	  			if (!foundMatch) {
	  				suspectJspIncludes.add(fileName);
	  				possibleFailures.add(fileName);
	  			}
	  	}
	  	
	  	
    }

    /**
     * True only when align is the sole attribute, e.g. <div align="center">; adding an id makes it
     * false.
     */
    private boolean isDivForAlignmentOnly(Element div) {
		List attrs = div.getAttributes();
		if (attrs.size() == 1 && ((Attribute)attrs.get(0)).getName().equalsIgnoreCase("align"))
			return true;
		return false;
	}

	/**
	 * Records the file when the div's only element child is a p aligned right or center;
	 * surrounding text is ignored.
	 */
	private void checkForCenterRightAlignPChildren(Element div, String fileName) {
		List pChildren = div.getChildren("p");
  		//if there is only one P tag and no other element
  		if (pChildren.size() == 1) {
  			//if p is the only child element
  			if (div.getContent(new Filter() {
				// Keeps only Element content, so the equality with the p list holds just when that
				// p is the sole element child.
				public boolean matches(Object o) {
					return o instanceof Element;
				}
			}).equals(pChildren)) {
  				Element pChild = (Element)pChildren.get(0);
  		  		if (pChild.getAttribute("align") != null) {
  		  			String alignValue = pChild.getAttributeValue("align");
  		  			// A case-sensitive comparison, so align="Center" is not recorded.
  		  			if ("right".equals(alignValue) || "center".equals(alignValue)) {
  		  				alignmentPNodes.add(fileName);
  		  			}
  			  	}
  			}
  		}
		
	}
	
	/**
	 * Counts non-blank text nodes, unprefixed non-div elements and gql elements among the
	 * container's direct content. For example, a td holding "Temp" text and a gql:number has 2
	 * counted children and 1 gql child, so only multipleElementContainers records it.
	 */
	private void checkForMultipleElements(Element container, String fileName) {
  		//if there is more than one element (div, gql, etc)
  		//the gql elements are a concern
  		List containerChildren = container.getContent();
  		int nonDivChildren = 0;
  		int gqlChildren = 0;
  		Iterator childIter = containerChildren.iterator();
  		while (childIter.hasNext()) {
  			Object child = childIter.next();
  			// Whitespace-only text between tags is not counted.
  			if (child instanceof Text) {
  				Text childText = (Text)child;
  				if (!"".equals(childText.getTextTrim())) {
  					nonDivChildren ++;
  				}
  			} else if (child instanceof Element) {
  				Element childElement = (Element)child;
  				
  				String namespace = childElement.getNamespace().getPrefix();
  				if ("".equals(namespace)) {
  					if (!childElement.getName().equals("div")) {
  						//map that is preceded by colormap is ok
  						if (childElement.getName().equals("map")) {
  							try {
								// Any earlier gql:colormap sibling, adjacent or not, lets the map
								// element go uncounted.
								List siblings = XPath.selectNodes(childElement, "preceding-sibling::gql:colormap");
								if (siblings.size() > 0)
									continue;
								
							} catch (JDOMException e) {
								e.printStackTrace();
							}
  						}
  						nonDivChildren ++;
  					}
  				}
  				// gql elements count toward both totals; elements with any other prefix count
  				// toward neither.
  				if ("gql".equals(namespace)) {
  					gqlChildren++;
  					nonDivChildren++;
  				}
  			}
  		}
  		
  		// Two gql controls in one container also record gqlChildrenContainers; one gql control
  		// plus text records only the general set.
  		if (nonDivChildren > 1) {
  			if (gqlChildren > 1) {	
  				gqlChildrenContainers.add(fileName);
  			}
			multipleElementContainers.add(fileName);
		}
	}
	
	/**
	 * True only for a div whose id equals cjOuter, ignoring case.
	 */
	private boolean isCjOuter(Element container) {
		if (!container.getName().equals("div"))
  			return false;
  		Attribute attr = container.getAttribute("id");
  		if (attr != null) {
  			return attr.getValue().equalsIgnoreCase("cjOuter");
  		}
  		return false;
	}

	
	
	
	
	/**
	 * The getters return the static collections themselves, so outputAuditLogs clears the shared
	 * data through them.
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

	public HashMap getAnchorFiles() {
		return anchorFiles;
	}

	public HashMap getTargetFiles() {
		return targetFiles;
	}

	public HashMap getIllegalSymbolFiles() {
		return illegalSymbolFiles;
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
	
}
