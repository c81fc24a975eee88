package com.callazo.salamander.foundation.types;

/**
 * Common constants for the filesystem structure of a .SAL archive
 */
public interface SalFileConstants
{
	public static final String FOLDER_NAME_EXPORT        			= "equipment_export";
	public static final String FOLDER_NAME_EQUIPMENT     			= "equipment";						// Where equipment is located, including Point Groups, Lights, Summaries, and other Equipment
	public static final String FOLDER_NAME_TEMPLATE       			= "template";						// Where equipment templates are
	public static final String FOLDER_NAME_ATTACHMENT    			= "attachment";						// Where attachments are to Equipment, Points, Templates
	public static final String FOLDER_NAME_PARSE_FILE     			= "parse_file" ; 					// Where the Equipment parse files are
	public static final String FOLDER_NAME_SCHEMATIC     			= "schematic" ; 					// Folder containing schematic (.vdx) files
	public static final String FOLDER_NAME_LOGIC 					= "logic";							// Where the Logic controller files are
	public static final String FOLDER_NAME_GRAPHIC  				= "graphic";						// Where the graphics are
	public static final String FOLDER_NAME_GLOBAL_ICES  			= "global_ices";					// Where the global ICEs are
	public static final String FOLDER_NAME_DRIVER  					= "driver";							// Where the _driver file is
	public static final String SAL_VERSION_DATE_FORMAT				= "yyyyMMdd";
	/**
	 * MMM is a locale-dependent month abbreviation, e.g. 13May14 with an English locale.
	 */
	public static final String OLD_SAL_VERSION_DATE_FORMAT			= "ddMMMyy";
	public static final String FILE_EXT_SAL							= ".sal";
	public static final String FILE_EXT_XML							= ".xml";
	public static final String FILE_EXT_XCRYPT						= ".xcrypt";					// When encrypting xml files
    public static final String FILE_EXT_SCHEMATIC					= ".vdx";						// Schematic files

    public static final String FILE_INFO_FILENAME        			= "file_info" ;
	public static final String GLOBAL_ICES_FILENAME					= "global_ices";
    public static final String EQUIPMENT_MENU_FILENAME   			= "menu";
    public static final String DRIVER_LIST_FILENAME   				= "driver";						// Driver file list
    public static final String CCN_AUTODISCOVERY_FILENAME   		= "ccn_autodiscovery";
	/**
	 * Unlike the other file names here, this one already includes its extension.
	 */
	public static final String SAL_VERIFICATION_REPORT_FILENAME		= "sal_verification_report.html";


	/**
	 * Product family for most Carrier SALs, giving names like
	 * ivu-7.7.8-applicationbuilder-20140513.sal.
	 */
	public static final String IVU_SAL_PREFIX						= "ivu";

	/**
	 * LICENSE_ID_ALC also serves as the file name prefix of the AUTOMATED_LOGIC SALs, so changing
	 * it renames their files too.
	 */
	public static final String LICENSE_ID_CARRIER_CCN				= "carrier-ccn";
	public static final String LICENSE_ID_CARRIER_CUSTOM			= "carrier-custom";
	public static final String LICENSE_ID_CARRIER_BACNET 			= "carrier-bacnet";
	public static final String LICENSE_ID_ALC						= "alc";
	public static final String LICENSE_ID_PSM						= "psm";
}
