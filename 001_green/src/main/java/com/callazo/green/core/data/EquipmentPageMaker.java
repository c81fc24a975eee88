/*
 * Builds the lvl5 JSP pages for an equipment definition, or lists the ActionInfo of those pages
 * that already exist on disk. Both paths branch on the definition node type in the same way. Types
 * 302 and 303, and type 307 when the driver zip holds a "_parameters.xml" entry, get parameter and
 * status pages, plus a CMnet logic page unless the type is 307. All other definitions get a
 * property page, and a logic page when the GCP entry has no "driver_info" child. generateLvl5Page
 * writes each page as UTF-8 and deletes the target file on failure.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.RefName;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.CJMissingImageFileException;
import com.callazo.green.core.pagebuilders.CMnetLogicPageBuilder_lvl5;
import com.callazo.green.core.pagebuilders.JspActionInfo;
import com.callazo.green.core.pagebuilders.LogicPageBuilder_lvl5;
import com.callazo.green.core.pagebuilders.PageBuilder;
import com.callazo.green.core.pagebuilders.ParameterPageBuilder_lvl5;
import com.callazo.green.core.pagebuilders.PropertyPageBuilder_lvl5;
import com.callazo.green.core.pagebuilders.StatusPageBuilder_lvl5;
import com.callazo.green.core.ui.PlatformUtility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Utility class for generating equipment pages.
 */
public abstract class EquipmentPageMaker
{

	/**
	 * Errors in this class are traced only when trace.general is enabled.
	 */
	private static final CJTrace trace = new CJTrace( EquipmentPageMaker.class );

	/**
	 *
	 * @param gcpEntry The GCP definition entry for this equipment
	 * @param eqDefEntry The equipment definition node
	 * @param equipmentName Name of the equipment
	 * @param defBuilder An EquipmentDefinitionBuilder
	 * @param mbOrderHelper Used to provide order capabilities to the page
	 */
	public static void makeEquipmentPages( CoreNode gcpEntry, CoreNode eqDefEntry, String equipmentName,
	                                       EquipmentDefinitionBuilder defBuilder, MicroblockOrderHelper mbOrderHelper )
	{
		// Because of short-circuiting, the driver zip is opened only for type 307. For example,
		// type 302 gets the logic, parameter and status pages; type 307 without the parameters
		// entry falls to the property-page branch.
		if( eqDefEntry.getNodeType() == 303 ||
				eqDefEntry.getNodeType()	== 302 ||
			    (eqDefEntry.getNodeType() == 307 &&
			    hasParameterAndStatusXmlFiles( equipmentName ) ))
		{
			// Additional logic page for equipment defined with CMnet logic
			if( eqDefEntry.getNodeType() != 307 )
			{
				try
				{
					// If the LOGIC_INFO child is missing, only the logic page is skipped; the
					// parameter and status pages are still generated.
					CoreNode logicInfo = eqDefEntry.getChild( RefName.LOGIC_INFO );
				/* the getChild method throws a CoreNotFoundException */
					generateLvl5Page( logicInfo, equipmentName, new CMnetLogicPageBuilder_lvl5( defBuilder, mbOrderHelper ), true );

				}
				catch( CoreNotFoundException n )
				{
					if( trace.general )
					{
						trace.error( "Error creating CMNet Logic page for " + equipmentName, n );
					}
				}
			}
			// Every call here passes writeOver as true, so any existing page is replaced.
			generateLvl5Page( gcpEntry, equipmentName, new ParameterPageBuilder_lvl5(), true );
			generateLvl5Page( gcpEntry, equipmentName, new StatusPageBuilder_lvl5(), true );
		}
		else
		{
			generateLvl5Page( gcpEntry, equipmentName, new PropertyPageBuilder_lvl5( defBuilder, mbOrderHelper ), true );
			if( !gcpEntry.hasChild( "driver_info" ) )
			{
				generateLvl5Page( gcpEntry, equipmentName, new LogicPageBuilder_lvl5( defBuilder, mbOrderHelper ), true );
			}
		}
	}

	/**
	 * Goes through the same motions that {@link #makeEquipmentPages makeEquipmentPages}
	 * but simply collects the ActionInfo that would cause the pages to be created rather than actually creating the pages.
	 *
	 * @param equipmentInstanceNode the node that represents the equipment instance of interest.
	 * @return list of ActionInfo objects
	 * @throws CoreNotFoundException
	 */
	@SuppressWarnings("unchecked")
	public static List getActionInfoForEquipment(CoreEquipmentNode equipmentInstanceNode) throws CoreNotFoundException
	{
		// A temporary session is opened only for a node that is not newly created; the work is
		// then done on its counterpart node. A failure to open the session is rethrown as
		// CoreIntegrityException, and the finally block closes the session only if it was opened.
		CoreDataSession tmpSession = null;
		try {
			CoreEquipmentNode workInstNode = equipmentInstanceNode;
			if (!equipmentInstanceNode.getNewlyCreated()) {
				try {
					tmpSession = CoreDataSession.open();
				} catch (CoreDatabaseException e) {
					throw new CoreIntegrityException("Cannot create temporary core data session", e);
				}
				workInstNode = (CoreEquipmentNode) tmpSession.getCorrespondingCoreNode(equipmentInstanceNode);
			}
			
			CoreNode gcpEntry = workInstNode.getGCPDefinition();
			CoreNode eqDefEntry = workInstNode.getCoreNodeAttribute( CoreNode.DEFINITION );
			
			String equipmentName = eqDefEntry.getReferenceName();
			List actionInfoList = new ArrayList();
	
			if( eqDefEntry.getNodeType() == 303 ||
	            eqDefEntry.getNodeType()	== 302 ||
			    (eqDefEntry.getNodeType() == 307 &&
			    	hasParameterAndStatusXmlFiles( equipmentName ) ))
			{
				// The setpoint entry is added without checking for a file on disk, unlike the
				// entries added through addActionInfoToList.
				if( hasSetpoint( gcpEntry ) )
				{
					actionInfoList.add( new JspActionInfo( "properties", "default", "default",
							"setpoint", null, false, "lvl5" )
							);
				}
				// Additional pages for equipment defined with CMnet logic.
				if( eqDefEntry.getNodeType() != 307 )
				{
					// The no-arg builders are enough here because only getActionInfo is called on
					// them.
					addActionInfoToList( equipmentName, new CMnetLogicPageBuilder_lvl5(), actionInfoList );
				}
				addActionInfoToList( equipmentName, new ParameterPageBuilder_lvl5(), actionInfoList );
				addActionInfoToList( equipmentName, new StatusPageBuilder_lvl5(), actionInfoList );
			}
			else
			{
				addActionInfoToList( equipmentName, new PropertyPageBuilder_lvl5(), actionInfoList );
				if( !gcpEntry.hasChild( "driver_info" ) )
				{
					addActionInfoToList( equipmentName, new LogicPageBuilder_lvl5(), actionInfoList );
				}
			}
			
			return actionInfoList;
		}
		finally {
			if (tmpSession != null)
				tmpSession.close();
		}
	}

	@SuppressWarnings("unchecked")
	private static void addActionInfoToList( String equipmentName, PageBuilder builder, List actionInfoList )
	{
		// An entry is added only if the file at its lvl5 URI exists, so the list covers pages
		// already generated.
		ActionInfo info = builder.getActionInfo( equipmentName );
		File file = PlatformUtility.getFileFromPortablePath( info.getRelativeUri( "lvl5", null ) );
		if( file.exists() )
		{
			actionInfoList.add( info );
		}
	}

	/**
	 * Returns true only when the driver zip under the system directory opens and yields a non-null
	 * stream for "<equipmentName>_parameters.xml". An IOException, such as a missing zip, gives
	 * false. Both the stream and the zip are closed before the null check, so the stream is only
	 * tested for null.
	 */
	public static boolean hasParameterAndStatusXmlFiles( String equipmentName )
	{
		ZipFile zfile = null;
		InputStream is = null;

		try
		{
			zfile = new ZipFile( Core.getSystemDirectory().getCanonicalPath() + File.separator +
			                     EquipmentDefinitionBuilder.getDriverFilePath( equipmentName ));


			is = FileHelper.getStreamFromZip( zfile,	equipmentName + "_parameters.xml" );

		}
		catch (IOException e)
		{
			String msg = "Did not find specified driver file: ";
			if( trace.general )
			{
				trace.error( msg, e );
			}
			return false;
		}
		finally
		{
			FileHelper.closeQuiet( is );
			FileHelper.closeQuiet( zfile );
		}

		if ( is == null )
			return false;

		return true;
	}

	/**
	 * Any exception other than CJMissingImageFileException deletes the file at the target path,
	 * even one that existed before generatePage failed. It is also reported to the session when
	 * builder.sendError() is true. A CJMissingImageFileException leaves the file untouched and is
	 * not reported.
	 */
	private static void generateLvl5Page(  CoreNode gcpNode, String equipmentName, PageBuilder builder, boolean writeOver )
	{
		File jspFile = null;
		FileOutputStream fos = null;
		try
		{
			ActionInfo info = builder.getActionInfo( equipmentName );
			jspFile = PlatformUtility.getFileFromPortablePath( info.getRelativeUri( "lvl5", null ) );
			String pageText = builder.generatePage(gcpNode,equipmentName);

			/* The file exists and may not be written over: delete it, report and return. */
			if (jspFile.exists() && writeOver==false)
			{
				jspFile.delete();
				if( trace.general )
				{
					trace.error( "Cannot create "
							+ builder.getActionInfo( equipmentName ).getAction()
							+ " page ("
							+ jspFile.getPath()
							+ ") for \""
							+ gcpNode.getReferenceName()
							+ "\" : "
							+ "File exists and writeover is false");
				}
				return;

			}

			// Missing parent directories are created before the file is opened.
			jspFile.getParentFile().mkdirs();
			fos = new FileOutputStream( jspFile );
			Writer out = new BufferedWriter( new OutputStreamWriter( fos, "UTF8" ) ); //i18n_ignore

			out.write( pageText );
			// Closing the writer flushes the buffered text. The stream is also closed quietly in
			// the finally block.
			out.close();
		}
		catch( Exception e )
		{
			if( !(e instanceof CJMissingImageFileException) )
			{
				String jspFilePath = null;
				if( jspFile != null )
				{
					jspFilePath = jspFile.getPath();
					jspFile.delete();
				}
				String msg = "Cannot create "
						+ builder.getActionInfo( equipmentName ).getAction()
						+ " page ("
						+ jspFilePath
						+ ") for \""
						+ gcpNode.getReferenceName()
						+ "\"";
				if( trace.general )
					trace.error( msg, e );
				if( builder.sendError() )
				{
					CoreDataSession session = gcpNode.getSession();
					session.logError( ErrorNumber.CONTROL_PROGRAM_ERROR, msg, e );
				}
			}
		}
		finally
		{
			FileHelper.closeQuiet( fos );
		}

	}

	/**
	 * Returns true only when the evaluated legacy node has a "parameters" child that itself has a
	 * "setp" child. Any exception, such as a missing node, gives false.
	 */
	public static boolean hasSetpoint( CoreNode gcpNode)
	{
		try
		{

			CoreNode legacyNode = gcpNode.evalToNode( "legacy_fb/data/_cb_referencename" );  //i18n_ignore
			CoreNode parameters = legacyNode.getChild( "parameters" );  //i18n_ignore

			if( !parameters.hasChild( "setp" ) )		  //i18n_ignore
				return false;
			else
				return true;
		}
		catch( Exception ex )
		{
			return false;
		}
	}

}
