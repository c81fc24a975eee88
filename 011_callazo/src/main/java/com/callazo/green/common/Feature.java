/*
 * Holds one table of product feature flags and limits that the whole JVM shares. Each enum
 * constant carries a category, a description and at most one current value, which is a Boolean, an
 * Integer or a String. setProductFamily fills the table in a fixed order: it resets every
 * constant, reads two license flags, applies shared defaults, runs the method chosen by family and
 * product, adds the AppLoader extras, and finally applies the license-driven protocol, view, limit
 * and reporting-action values. For any feature assigned at several of these steps, the last
 * assignment wins. Family methods extend one another by calling a base method first and then
 * overriding a few constants, and each family method other than setEikonForEducatorsFeatures
 * reaches setLogicBuilderFeatures through its base. Callers read values through isSupported,
 * intValue or strValue, which throw when the feature holds another type; the dump and report
 * methods print the table to standard output.
 */
package com.callazo.green.common;

import com.callazo.green.common.foundation.permissions.License;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Each constant is a singleton, so the values stored in it are shared process-wide and replaced as
 * a whole by each setProductFamily call. Keep each category's constants contiguous in declaration
 * order. dumpDescriptions and dumpCategorized print a header whenever a constant's category
 * differs from the one printed before it, so a constant placed away from its group would repeat a
 * header.
 */
public enum Feature
{
   // Autodownload features
   AutoDownload("Autodownload", "Automatically download all devices marked for download."), 
   /**
    * AutoDownload, AutoDownloadOnChange and AutoDownloadOnStartup are never passed to any setter
    * in this enum, and the setters are private, so they read false after every setProductFamily
    * call.
    */
   AutoDownloadOnChange("Autodownload", "Automatically download all devices marked for download only when the use changes something that affects downloads. The AutoDownload feature must be enabled for this to have any effect. This is here so Pro users can set up their database in SiteBuilder and not have all their changes automatically downloaded"), 
   AutoDownloadOnStartup("Autodownload", "Automatically download all devices marked for download on startup"), 
   AutoDownloadDST("Autodownload", "Automatically download DST changes to all devices when updated"), 
   HaveVisibleDownloads("Autodownload", "Show download related messages and headers"), 
   LargeDownloads("Autodownload", "Show full download page. This is for products that support large or complex systems"), 
   RestrictInputDuringDownload("Autodownload", "Restrict users from making changes during download (sends back alert dialog if posting during download)"), 
   AlwaysDownloadParamMismatch("Autodownload", "Automatically download parameter mismatches"), 
   ShowDownloadMsg("Autodownload", "Show download in progress message in header"), 
   AutoConfigFD("Autodownload", "Auto Config Foreign Device Registration"), 
   InstanceOverrides("Autodownload", "Does this product set instance override parameters on download, things like alarm recipient or DST"), 
   ViewDownloadDefault("Autodownload", "Does this product download views by default or does it want to not have to download every time a view changes."), 
   SourceDownloadDefault("Autodownload", "Does this product download source files by default"), 
   
   //Embedded device features
   Embedding("Embedded device", "Supports installing on embedded device like the AOpen box"), 
   EmbeddedDriver("Embedded device", "Has a firmware driver running embedded in the device"), 
   UpdateDriverOnStartup("Embedded device", "Download driver if it is different from the one in the embedded device when the server starts up"), 
   Webroot("Embedded device", "Is there a webroot to save files to? This is for tools that are used with embedded products"), 
   LimitLogs("Embedded device", "Limit the size/amount of logging done on the system"), 
   /**
    * Integer feature. setCommonFeatures starts it at -1 and setCommonFieldAssistantFeatures lowers
    * it to 7. Calling isSupported on it after either of these throws.
    */
   MaxTrendDays("Embedded device", "Maximum number of days to keep historical trends in the database, overrides the value set by the user in system settings (Integer)"), 
   RemoteShutdown("Embedded device",   "Can the webserver be shut down remotely through a manual command."), 
   ExportCredentials("Embedded device", "Save admin operators and passwords in a file for use by other tools like the management console"),

   // System setup features
   SkipStartingBaseNumbers("System setup", "SiteBuilder prompts for Starting Base Network Number and Device Instance Number and Server Device ID on new databases"), 
   CcnOptionsForNewDb("System setup", "SiteBuilder prompts for CCN information on new databases"), 
   SystemStartup("System setup", "Show system startup pages on new system."), 
   EstablishBindingsOnStartup("System setup", "Establish static bindings on system startup."),
   
   //Autodiscovery features
   RnetListening("Autodiscovery", "Use the rnet connection for autodiscovery"), 
   PureBACnetDiscovery("Autodiscovery", "Supports 'old' style BACnet discovery"), 
   RouterDiscovery("Autodiscovery", "Supports discovering routers"), 
   OpenDiscovery("Autodiscovery", "Supports Open autodiscovery"), 
   CcnDiscovery("Autodiscovery", "Supports CCN autodiscovery"), 
   ExternalDevices("Autodiscovery", "Server can discover external devices"), 
   LinkingRouter("Autodiscovery", "Server can discover routers that link to 3rd party devices ex. iVu Open Link or iVu CCN Link"), 
   DeleteControlDevice("Autodiscovery", "Delete control device when last equipment is deleted"), 
   UploadSchedules("Autodiscovery", "Upload effective schedule for BACnet equipment(s) when uploading BACnet device"), 
   AutoTimeSyncs("Autodiscovery", "Automatically send time sync to controller after it is uploaded"), 
   AutoDeviceId("Autodiscovery", "Assigns device id's automatically when auto is selected. This also affects how routers rotary dial is used"), 
   SetLocalAccessDenied("Autodiscovery", "Allows setting of LocalAccessDenied Flag"), 
   SALLibrary("Autodiscovery", "Uses SAL Libraries"),

   // Device features
   BACnetProtocol("Device", "Supports the BACnet protocol"), 
   CMnetProtocol("Device", "Supports the CMnet protocol"), 
   CcnProtocol("Device", "Supports the CCN protocol"), 
   BACnetEvents("Device", "Supports BACnet events"), 
   CMnetEvents("Device", "Supports the CMnet events"), 
   ALCAirflowTool("Device", "Supports the ALC Airflow Configuration Tool"), 
   ALCPhysicalIO("Device", "Supports ALC real physical I/O points in our hardware"), 
   /**
    * This is an integer even though its description carries no (Integer) tag.
    * setLateLicenseFeatures always assigns it with setInt from product.config.maxdevices, default
    * 0, so read it with intValue().
    */
   MaxHWDevice("Device", "The maximum number of hardware devices allowed in the system"), 
   /**
    * Assigned near the end of setLateLicenseFeatures. It becomes -1 when the product.config.limit
    * text contains unlimited; otherwise it takes that property as an integer with 500 as the
    * default.
    */
   PointLimit("Device", "The maximum number of system points that are allowed in this system (Integer)"), 
   PointCounting("Device", "Do we restrict the number of certain types of points allowed in a system"), 
   /**
    * An integer assigned only by family methods. It is -1 from setWebCTRLFeatures, and so for
    * SITESCAN and OEMCTRL, and from setIvuProFeatures. It is 750 from
    * setCommonFieldAssistantFeatures and setIvuStandardFeatures. For EIKON_FOR_EDUCATORS or the
    * default branch it stays a boolean false, and intValue() throws.
    */
   SystemDeviceLimit("Device", "Max number of CCN devices allowed in system (<0 is unlimited)"), 
   /**
    * Assigned only through set, so it holds a boolean rather than a count. It is true after
    * setOEMctrlFeatures and setIvuProFeatures.
    */
   DeviceCounting("Device", "The number of devices in the system"), 
   PreserveControlPrograms("Device", "Do we preserve control programs in the geographic tree when deleting controllers in the network tree"), 
   
   
   
   // Views support
   ColorMapControl("Views", "Supports the colormap control"), 
   /**
    * Its value comes from setLateLicenseFeatures: true when product.config.viewbuilder contains
    * image_associations, which is also the default passed to that lookup.
    */
   ViewBuilderImageAssociations("Views", "not used, don't know what it does"), 
   BacviewViews("Views", "Supports bacviews"), 
   GraphicViews("Views", "Supports views generated by ViewBuilder"), 
   ExpressViews("Views", "Supports views generated by ViewBuilderExpress"), 
   Touchview("Views", "Supports touchviews"), 
   ViewAssignment("Views", "Views can be changed through the web interface"), 
   SingleViewAssignment("Views", "Only a single view can be assigned per uitype on an area or equipment node"), 
   Lvl5ViewFileUpDownload("Views", "Supports uploading and downloading view files to server"), 
   WapViewFileUpDownload("Views", "Supports uploading and downloading wap view files to server"), 
   
   // Control programs support
   ALCLocks("Control Programs", "Supports ALC locking of point values"), 
   ShowNextRefreshSubscription("Control Programs", "Next Refresh/Next Subscription column appears on the network points page"), 
   AddEquipment("Control Programs", "Instances can be added to the system through the web interface"), 
   LogicFileAssignment("Control Programs", "An existing Control programs definition can be changed through the web interface"), 
   LogicFileUpDownload("Control Programs", "Supports uploading and downloading equpment files to the server"), 
   MarqueeFiles("Control Programs", "Supports marquee files that contain everything a control program would need, logic, view, bacview and so on"), 
   AlcIcons("Control Programs", "Use ALC equipment icons"),
   CrIcons("Control Programs", "Use Carrier equipment icons"),

   // Alarms support
   ScheduledActions("Alarms", "Supports alarm actions that only fire at certain times"), 
   DelayedActions("Alarms", "Supports delaying alarm actions"), 
   AnyRAs("Alarms", "Supports reporting actions"), 
   FileWriteRA("Alarms", "Supports the File write reporting action"), 
   RunProgramRA("Alarms", "Supports the Run external program reporting action"), 
   EmailRA("Alarms", "Supports the Email reporting action"), 
   PrintRA("Alarms", "Supports the Print reporting action"), 
   SnmpRA("Alarms", "Supports the SNMP reporting action"), 
   WritePropertyRA("Alarms", "Supports the Write property reporting action"), 
   AlphaPagerRA("Alarms", "Supports the Alpha pager reporting action"), 
   PopupRA("Alarms", "Supports the Popup alarm reporting action"), 
   PropServRA("Alarms", "Supports the Propagate To Server reporting action (Hierachical servers only)"), 
   DatabaseWriteRA("Alarms", "Supports the Database Write reporting action"), 
   AlarmStoreForward("Alarms", "Supports ALC alarm dialup by LGEs"), 
   AlarmPrefixDetail("Alarms", "Supports the alarm message tab (add prefixes and details)"), 
   /**
    * An integer: -1 from setCommonFeatures, setWebCTRLFeatures and setIvuProFeatures, and 500 for
    * field assistant and basic iVu families.
    */
   MaxAlarmsCount("Alarms", "Allow only this number of alarms in the alarm database (Integer)"), 
   LimitAlarmAccess("Alarms", "Limits alarm functionality, only able to view alarms at the point level"), 

   // Audit log features
   AuditLogConfig("Audit", "Credentialed operator can enable/disable/customize audit log settings from the CFG page"), 
   DatabaseAudit("Audit", "Can audits be logged to a database"), 
   MaxAuditDays("Audit", "Maximum number of days to keep audit logs, this overrides the user setting (Integer)"), 
  
   // Advanced feature set
   AdvReporting("Advanced", "Supports advanced reporting"), 
   AdvPassword("Advanced", "Supports advanced password "), 
   HierServers("Advanced", "Supports hierachical servers"), 
   SourceTrees("Advanced", "Supports source trees"), 
   HierSchedules("Advanced", "Does this product support hierarchical schedules"), 
   SecurityDomains("Advanced", "Supports security domains (location based security)"), 
   MultiplePrivilegeSets("Advanced", "The system supports user created privilege sets"), 
   MultipleScheduleCategories("Advanced", "The system supports user created schedule categories"),   
   WebDav("Advanced", "Supports webdav access to the server"), 
   Soap("Advanced", "Supports soap access to the server"), 
   WAP("Advanced", "Supports small hand held device access to the server"), 
   DriverBasedProtocolMapping("Advanced", "Supports user modification of protocol mappings in the driver. The new equipment based protocol mapping does not need a feature check as logic builder performs the check."), 
   MemoryDownloadOption("Advanced", "Supports memory download option"), 
   TimeMachine("Advanced", "Supports TimeMachine / Historical Thermograph and required components"), 
   
   // Menu options 
   TreeSetupDialog("UI menu", "Display the Setup tree in a dialog, this tree allows full editing of the tree contents."), 
   OptionsDialog("UI menu", "Display the System Options item in the right side menu. This defaults to a very limited set of system configuration options"), 
   ConfigOptionsDialog("UI menu", "The System Options Dialog shows more system configuration options."),
   GlobalModify("UI menu", "Display the Global Modify item in the right side menu"), 
   FindMicroblock("UI menu", "Display the Find Microblock item in the right side menu"), 
   RightMenu("UI menu", "Display the right (dropdown) menu in the web ui"),  
   BACnetMenuDelete("UI menu", "Display delete items in the BACnet discovery context menu"),

   // Tree options 
   PointsInTree("UI Tree", "Display points in tree"), 
   CCNTableInTree("UI Tree", "Display ccn table nodes in tree"), 
   GeoTree("UI Tree", "Display the Geo tree"), 
   NetTree("UI Tree", "Display the Net tree"), 
   GroupTree("UI Tree", "Display the Group tree"), 
   ConfigTree("UI Tree", "Display the Config tree"), 
   SetupTree("UI Tree", "Display the Setup tree with the network tree, this tree allows full editing of the tree contents."), 
   AutoExpandDevices("UI Tree", "Automatically expand devices in the network tree to show their equipment"), 
   ShowModemConfig("UI Tree", "Does the product display the Modem Configuration node in the Config tree"), 
   ShowReportsAdmin("UI Tree", "Does the product display the Reports Administration node in the Config tree"), 
   ShowHierarchicalServer("UI Tree", "Does the product display the Hierarchical Servers node in the Config tree"), 
   ShowConnections("UI Tree", "Does the product display the Connections node in the Config tree"), 
   ShowOtherAppsFacet("UI Tree", "Show the Other applications facet under System Settings in the Config tree"),
   DiscoveryTreeNames("UI Tree", "Uses Tree names which are Discovery process related. (User/Installer)"), 
   SortedNetworkTree("UI Tree", "Sort Devices in network tree by display name rather than the order it was added to tree."), 
   SimpleNetTree("UI Tree", "Uses a simplified version of the network tree that only contains physical device nodes. Conceptual nodes like site or network are excluded"), 
   TreeOrnaments("UI Tree", "Display tree ornaments for things like schedules or alarm actions that can be added to a tree location"),
   ArrangeUserTree("UI Tree", "Show the editable 'GEO'/'User' tree"),
   
   // About box options   
   ShowLicenseInfo("UI About", "Display license information in about box and login page"), 
   ShowEULA("UI About", "Display end user license agreement in about box"), 
   AboutFeatures("UI About", "Display feature list in about box and other places"), 
   ShowPointLimits("UI About", "Does the product display point count info on about page"), 

   // General UI options
   AreaIcons("UI General", "Display icons for areas in ui"), 
   EquipmentIcons("UI General", "Display icons for equipment in ui"), 
   GenericEquipmentIcons("UI General", "Use generic icons for equipment in ui"), 
   InstallerReportPrivileges("UI General", "Allow the user to have full report access"), 
   ModuleVisibleTrending("UI General", "Should the trending look like it is stored in a module"), 
   DemandControl("UI General", "Show demand bars on setpoints"), 
   ReferenceNameEditing("UI General", "Reference name of an equipment or area can be edited on the config page"), 
   ShowTestOption("UI General", "Test column appears on the network points page"), 
   AutoLogin("UI General", "Supports automatic login bypassing the login screen"), 
   AutoLogout("UI General", "Supports navigationTimeout (i.e. UserSession can expire)"), 
   /**
    * Set true by setCommonFeatures, and no method here sets it false, so it reads true after every
    * setProductFamily call.
    */
   Operators("UI General", "I am not sure what this is for, it appears to be multi purpose and may need to be broken out into separate features"), 
   TrendingAdjust("UI General", "Hides some historical trending configuration"), 
   ShowMaxSamples("UI General", "Hides trend max sample field for trending configuration"), 
   NetworkPointTree("UI General", "Show the tree on network point pages that is used to select points in the system"), 
   PointConfiguration("UI General", "Point Configuration parameter import and export is supported (erl files)"), 
   FilteredReportsByEquDef("UI General", "Support Filtering reports by equipment definition wildcards"), 
   ShowNavTreeLogo("UI General", "Product logo appears on the navigation tree on main page"), 
   ShowNavTreeLogoOnTop("UI General", "Product logo appears on top of the navigation tree when the tree is displayed, otherwise it is on the bottom"), 
   ShowErrorPageLogo("UI General", "Product logo appears on lvl5 error response page"),
   ShowGraphicsCategory("UI General", "Graphics category appears in Action Set"), 
   ShowBACnetDeviceMgmt("UI General", "Shows BACnet Device Management section on device properties page"), 
   ShowScheduleUI("UI General", "Shows the Schedule Action "), 
   LiveGFB("UI General","Shows the logic page for an equipment"),
   CarrierSensors("UI General", "Use the carrier names for the sensor types"),
   TemporaryServer("UI General", "Is this server temporary? Will it leave the job when the user is done? (FieldAssistant)"), 
   WelcomeScreen("UI General", "Display a welcome screen when system is not configured"),
   ImportClipping("UI General", "The system supports importing clippings though the web interface"),
   ImportClippingGeneral("UI General", "The system supports importing clippings though the web interface on the system settings general page"),

   //Tools options
   PrivlegeAndLogicPages("Tools", "LogicBuilder supports ALC actions (if true) or Carrier actions"),
   UsedStandardLibraries("Tools", "ViewBuilder uses standard (if true) vs carrier images"),
   Upgrade31Views("Tools", "ViewBuilder will accept and convert 3.1 view files"),
   CanEditPermissions("Tools", "Denotes whether tools will show the permissions dialogs for editing source file permissions"),
   HasPermissions("Tools", "Denotes whether tools will save the file out with permissions."),
         
   // Misc items (multi purpose or not categorized in above categories)
   BacnetIPThreads("Misc", "The default number of BACnet/IP threads, this can be overridden by the \"bacnet.ip.threads\" property (Integer)"), 
   /**
    * Platforms, OpenDbForProducts and Devices are always assigned with setStr in
    * setLateLicenseFeatures, so strValue() works for them after setProductFamily. The
    * comma-separated text is returned as one unsplit string.
    */
   Platforms("Misc", "What operating sysems do we support, this is a comma separated list of them (String)"), 
   OpenDbForProducts("Misc", "Allowed to open databases created by which products other than itself, this is a comma separated list (String)"), 
   Devices("Misc", "What devices do we support, this is a comma separated list of them (String)"), 
   TimezoneEditing("Misc", "Timezone for the server can be edited on the general page"), 
   ConcurrentFileSegmentTransfer("Misc", "BACnet file segment uploads and downloads can be multi-threaded and interleaved"), 

   // Client installs
   WaferFontInstall("Client Installs", "Allow client to download wafer font for use with logic pages"), 
   HttpProxyTool("Client Installs", "Allow client to download Http BACnet Tunnel tool"), 

   // Unused
   ToolsOnly("Unused", "Not sure what this is for, it is not used anywhere"), 
   /**
    * Tools and Alarms are set true by setWebCTRLFeatures and setIvuStandardFeatures, and
    * LimitAlarms only by setIvuStandardFeatures. For other families all three keep the false from
    * clearValues.
    */
   Tools("Unused", "Not sure what this is for, it is not used anywhere"), 
   Alarms("Unused", "Not sure what this is for, it is not used anywhere"), 
   LimitAlarms("Unused", "Not sure what this is for, it is not used anywhere"),
   
   // LogicBuilder specific
   SuperSet("LogicBuilder", "Whether or not this is an external super set license."),
   /**
    * Also read early, because setLogicBuilderFeatures checks it to decide whether iVu and field
    * assistant products get the Pro or the Express LogicBuilder set.
    */
   LBInternalUberUser("LogicBuilder", "Whether or not this is an internal uber license."),

   ImportFromEikonForWebCTRL("LogicBuilder", "Whether or not the user can import from Eikon for WebCTRL"),
   EquipmentBuilder("LogicBuilder", "Whether or not EquipmentBuilder is available from the File menu"),
   BundleResources("LogicBuilder", "Whether or not the user can Bundle Resources with a control program"),
   EditCommonProperties("LogicBuilder", "Whether or not the user can edit common properties"),
   SupportsPMT("LogicBuilder", "Whether or not the user can map BACnet properties to third party protocols"), 
   SuppressLogicPage("LogicBuilder", "Whether or not the user can suppress logic pages"),
   UseUnitaryNaming("LogicBuilder", "Whether or not 'use unitary naming' is available"),
   CustomMicroblocks("LogicBuilder", "Whether or not custom microblocks are not available (add, edit, step inside)"),
   ValueSets("LogicBuilder", "Whether or not value sets are available (call Program Defaults in the UI). This not only disables the options, but drives some of saving/opening."),
   CustomControlProgramIcon ("LogicBuilder", "Whether or not custom icons for a control program are available"),
   EditAlarmScheduleCategoriesChoices("LogicBuilder", "Whether or not the user can edit the available alarm and schedule categories"),
   EditAlarmTemplate("LogicBuilder", "Whether or not the user can edit Alarm Templates"),
   EditScheduleCategory("LogicBuilder", "Whether or not the user can edit Schedule Categories"),
   EditEditPrivilege("LogicBuilder", "Whether or not the user can edit Edit Privileges"),
   RequiresPermissions("LogicBuilder", "Whether or not user can open files that are missing permission markers or save to files without permissions."),
   CanOnlyOpenOwnedFiles("LogicBuilder", "Whether or not the user is allowed to open source files that are not owned by this application (not individual user). If it has a different 'last edited by' value, can you still open it?"),
   CanOnlyOpenOwnedSymbols("LogicBuilder", "Whether or not the user is allowed to open symbol files that are not owned by this application (not individual user). If it has a different 'last edited by' value, can you still open it?"),
   OverrideRestrictionLevelC("LogicBuilder", "Whether or not to override and always allow restriction levels of 'level-c'. This is intentionally vague as the meaning will probably change over time. See RestrictionLevel.java for the meanings. This one specifically refers to Carrier microblocks. See RestrictionLevel.java for the meanings."),
   /**
    * A string feature assigned with setStr from product.config.mb.type, default empty, in
    * setLateLicenseFeatures.
    */
   ApplicationType("LogicBuilder", "The type of application running this. Used to prevent things like running LogicBuilder with a LogicBuilder Express license."),
   SupportsLinkage("LogicBuilder", "Whether or not zone linkage is supported (see BACnet setpoint microblock)"),
   EditOCLCCNSettings("LogicBuilder", "Whether or not the collector and provider tabs are shown on OCL properties.")
   ;

   /**
    * Starts as Boolean.FALSE, so every feature reads as a false boolean until something assigns
    * it. set, setInt and setStr keep at most one of the three value fields non-null, and getValue
    * and the isBool, isInt and isStr tests rely on that.
    */
   private Boolean supported = Boolean.FALSE;
   /**
    * Null unless setInt has run. A constant such as PointLimit therefore throws from intValue()
    * until setProductFamily has assigned it.
    */
   private Integer intValue = null;
   private String strValue = null;
   /**
    * category and description are fixed by the constructor; clearValues and the setters never
    * touch them.
    */
   private String category = null;
   private String description = null;

   /**
    * Only category and description come from the constant's declaration; the three value fields
    * keep their initializers.
    */
   Feature(String category, String description)
   {
      this.description = description;
      this.category = category;
   }

   /**
    * Collects each constant passed to set, setInt or setStr, once however often it is assigned.
    * clearValues does not empty it, so after several setProductFamily calls it holds the constants
    * assigned in any of them.
    */
   private static final Set<Feature> settings = new HashSet<>();

   /**
    * Configures the table for IVU_BASIC and WEBSERVER with a null license, which setProductFamily
    * replaces with a new CJProperties. Nothing is printed, since no dump method is called.
    */
   public static void main(String[] args)
   {
      setProductFamily(CJProduct.Family.IVU_BASIC, CJProduct.Product.WEBSERVER, null);
   }
   
   /**
    * Prints Java statements that would reproduce the current value of every constant in settings,
    * in declaration order, with a comment header per category. String values are printed without
    * quotes, and a constant holding no value prints an unknown type line instead.
    */
   private static void dumpCategorized()
   {
      // Copies into a list first, because a HashSet has no order of its own to print in.
      ArrayList<Feature> sortedSettings = new ArrayList<>(settings);
      Collections.sort(sortedSettings, new Comparator<Feature>(){
         @Override
         public int compare(Feature f1, Feature f2)
         {
            // Ordinals are small and non-negative, so the subtraction cannot overflow. For
            // example, AutoDownload (ordinal 0) against AutoDownloadOnStartup (ordinal 2) gives -2
            // and sorts first.
            return f1.ordinal() - f2.ordinal();
         }
      });

      String lastCat = null;
      for(Feature f : sortedSettings)
      {
         // lastCat starts as null, and equals(null) is false, so the first printed feature always
         // gets a header.
         if (!f.getCategory().equals(lastCat))
            System.out.println("\n      //" + f.getCategory() + " features");

         // Tests boolean first, then int, then string, the same order as getValue. For example,
         // PointLimit holding 500 prints PointLimit.setInt(500);.
         if (f.isBool())
            System.out.println("      " + f.name() + ".set(" + f.isSupported() + ");");
         else
            if (f.isInt())
               System.out.println("      " + f.name() + ".setInt(" + f.intValue() + ");");
            else
               if (f.isStr())
                  System.out.println("      " + f.name() + ".setStr(" + f.strValue() + ");");
               else
                  System.out.println("unknown type for " + f.name());

         // Tracks the category of the feature just printed, not of every constant. A header
         // therefore appears only where two consecutively printed features differ in category.
         lastCat = f.getCategory();
      }

   }

   
   /**
    * Covers every constant, not just those in settings, in declaration order. It prints a category
    * line at each change, then a tab-indented name and description line.
    */
   public static void dumpDescriptions()
   {
      String lastCat = null;
      for (Feature f : values())
      {
         if (!f.getCategory().equals(lastCat))
            System.out.println(f.getCategory() + " features");
         System.out.println("\t" + f.name() + " - " + f.getDescription());
         lastCat = f.getCategory();
      }
   }
   
   
   /**
    * Prints name=value for every constant. The value comes from getValue, so it shows true or
    * false, a number, the string, or null for a constant whose int or string value was set to
    * null.
    */
   public static void dumpValues()
   {
      for (Feature f : values())
         System.out.println(f.name() + "=" + f.getValue());
   }
   
   /**
    * Puts every constant back to its initial boolean false. category and description are left as
    * they are, and settings keeps its entries.
    */
   private static void clearValues()
   {
      for (Feature f : values())
      {
         f.supported = Boolean.FALSE;
         f.intValue = null;
         f.strValue = null;
      }
   }
   
   /**
    * Writes a tab-separated table to standard output: one header row, then one row per constant in
    * declaration order, with the value taken from getValue.
    */
   public static void featureReport()
   {
      System.out.println("Category\tFeature\tValue\tDescription");
      for (Feature f : values())
      {
         System.out.println(f.getCategory() + "\t" + f.name() + "\t" + f.getValue() + "\t" + f.getDescription());
      }
   }

   
   /**
    * The type is decided by which field is non-null, checked in boolean, integer, string order.
    * Because each setter clears the other two fields, at most one branch can match; when all three
    * are null the result is null.
    */
   private Object getValue()
   {
      if (supported != null)
         return isSupported();
      else
         if (intValue != null)
            return intValue();
         else
            if (strValue != null)
               return strValue();
            else
               return null;
   }
   
   /**
    * True for any feature never given an int or string, since supported starts as FALSE rather
    * than null.
    */
   public boolean isBool()
   {
      return supported != null;
   }
   
   /**
    * Throws CJRuntimeException for a feature last assigned with setInt or setStr; for example,
    * PointLimit.isSupported() throws after setProductFamily. Otherwise it unboxes the Boolean.
    */
   public boolean isSupported()
   {
      if (supported == null)
         throw new CJRuntimeException("The feature " + name() + " is not a boolean");
      else
         return supported;
   }
   
   private boolean isInt()
   {
      return intValue != null;
   }
   
   /**
    * Throws for a boolean feature, a string feature, or an integer feature not yet assigned,
    * because all three leave intValue null.
    */
   public int intValue()
   {
      if (intValue == null)
         throw new CJRuntimeException("The feature " + name() + " is not an integer");
      else
         return intValue;
   }
   
   private boolean isStr()
   {
      return strValue != null;
   }
   
   /**
    * Throws unless setStr was last called with a non-null string.
    */
   public String strValue()
   {
      if (strValue == null)
         throw new CJRuntimeException("The feature " + name() + " is not a string");
      else
         return strValue;
   }
   
   /**
    * Clearing the other two fields keeps getValue's one-type rule. Each later call replaces the
    * earlier value, which is how a family method overrides what its base method set.
    */
   private void set(Boolean supported)
   {
      this.supported = supported;
      this.strValue = null;
      this.intValue = null;
      
      settings.add(this);
   }
   
   /**
    * Turns a feature into an integer one. For example, MaxTrendDays.setInt(7) makes isBool false
    * and makes isSupported throw for that feature.
    */
   private void setInt(Integer value)
   {
      this.supported = null;
      this.strValue = null;
      this.intValue = value;

      settings.add(this);
   }
   
   /**
    * Turns a feature into a string one; isSupported and intValue then throw for it.
    */
   private void setStr(String value)
   {
      this.supported = null;
      this.intValue = null;
      this.strValue = value;

      settings.add(this);
   }
   
   public String getCategory()
   {
      return category;
   }
   
   public String getDescription()
   {
      return description;
   }
 
   /**
    * Rebuilds the whole table for one family and product. Order matters because later assignments
    * win: the license flags read by the LogicBuilder choice come first, then shared defaults, then
    * the family method, then the AppLoader extras, and last the license-derived values. A null
    * family makes the switch throw NullPointerException after clearValues has already run.
    */
   public static void setProductFamily(CJProduct.Family family, CJProduct.Product product, CJProperties license)
   {
      clearValues(); // reset values left over from a previous call
      
      // A null license is replaced by a new CJProperties so the lookups further down need no null
      // checks.
      if (license == null)
         license = new CJProperties();

      // This must run before setCommonFeatures and the switch. setLogicBuilderFeatures reads
      // LBInternalUberUser and setLogicBuilderProFeatures reads SuperSet, and if this ran later
      // both would still hold the false from clearValues.
      setEarlyLicenseFeatures(license);

      // These defaults run before the switch, so a family method can overwrite them but they never
      // undo a family's choice.
      setCommonFeatures();
      
      // A family reaching the default branch keeps only the common, AppLoader and license values,
      // and everything else reads false.
      switch (family)
      {
         case IVU_BASIC:
            setIvuStandardFeatures(license);
            break;
         case IVU_PLUS:
            setIvuPlusFeatures(license);
            break;
         case IVU_PRO:
            // For IVU_PRO, OEMCTRL, WEBCTRL and SITESCAN, the FIELDASSISTANT product switches to a
            // field assistant method instead of the family method. IVU_BASIC and IVU_PLUS ignore
            // the product here.
            if (product == CJProduct.Product.FIELDASSISTANT)
               setIvuFieldAssistantFeatures(license);
            else
               setIvuProFeatures(license);
            break;
         case OEMCTRL:
            if (product == CJProduct.Product.FIELDASSISTANT)
               setOEMctrlFieldAssistantFeatures(license);
            else
               setOEMctrlFeatures(license);
            break;
         case WEBCTRL:
            if (product == CJProduct.Product.FIELDASSISTANT)
               setWebCTRLFieldAssistantFeatures(license);
            else
               setWebCTRLFeatures(license);
            break;
         case SITESCAN:
            if (product == CJProduct.Product.FIELDASSISTANT)
               setSSFieldAssistantFeatures(license);
            else
               setSiteScanFeatures(license);
            break;
         case EIKON_FOR_EDUCATORS:
            setEikonForEducatorsFeatures();
            break;
         default:
      }

      // Runs after the family switch, so its two true values win. EstablishBindingsOnStartup is
      // set nowhere else, so only APPLOADER turns it on.
      if (product == CJProduct.Product.APPLOADER)
         setAppLoaderFeatures();

      // Runs last, so license-derived values override the family methods for every feature it
      // assigns. For example, AddEquipment is forced on when both bacnet and ccn are licensed.
      setLateLicenseFeatures(license, product);
   }

   private static void setAppLoaderFeatures()
   {
      InstanceOverrides.set(true);
      EstablishBindingsOnStartup.set(true);
   }

   /**
    * Reads only the two flags that later family and LogicBuilder methods consult while the table
    * is being built.
    */
   private static void setEarlyLicenseFeatures(CJProperties license)
   {
      LBInternalUberUser.set(license.getBooleanProperty("product.config.mb.superuser", false));  
      SuperSet.set(license.getBooleanProperty("product.config.superset", false));
   }
   
   /**
    * Derives protocol, event, reporting-action, view, permission, limit and string features from
    * license text. Matching uses String.contains, so a token counts wherever it appears in the
    * value, even inside a longer word.
    */
   private static void setLateLicenseFeatures(CJProperties license, CJProduct.Product product)
   {
      if (license == null)
         license = new CJProperties();  

      // For example, a protocols value of bacnet,ccn sets BACnetProtocol and CcnProtocol true and
      // CMnetProtocol false.
      String protocols = license.getProperty("product.config.protocols", ""); 

      BACnetProtocol.set(protocols.contains("bacnet"));
      CMnetProtocol.set(protocols.contains("cmnet"));
      CcnProtocol.set(protocols.contains("ccn"));

      // For the FIELDASSISTANT product, CcnDiscovery keeps the false from clearValues, since no
      // family method assigns it.
      if (product != CJProduct.Product.FIELDASSISTANT)
         CcnDiscovery.set(CcnProtocol.isSupported());
      
      // This can only raise SALLibrary. Without ccn the family value stays: false from
      // setCommonFieldAssistantFeatures, or true from setIvuStandardFeatures and
      // setIvuFieldAssistantFeatures.
      if (CcnProtocol.isSupported())
         SALLibrary.set(CcnProtocol.isSupported());
      
      // These three are only forced on here; without both protocols, each keeps the value its
      // family method gave it.
      if (CcnProtocol.isSupported() && BACnetProtocol.isSupported())
      {
         OpenDiscovery.set(true);
         BACnetMenuDelete.set(true);
         AddEquipment.set(true);
      }

      // Events, feature tokens and reporting actions are read only for WEBSERVER. For other
      // products these features keep the false from clearValues, because no family method assigns
      // any of them.
      if (product == CJProduct.Product.WEBSERVER)
      {
         String events = license.getProperty("product.config.events", "");      
         BACnetEvents.set(events.contains("bacnet")); 
         CMnetEvents.set(events.contains("cmnet")); 

         String features = license.getProperty("product.config.features", "");
         SecurityDomains.set(features.contains("securitydomains"));
         DatabaseAudit.set(features.contains("databaseaudit"));
         Soap.set(features.contains("soap"));
         WAP.set(features.contains("wap"));
         AdvReporting.set(features.contains("f1"));
         AdvPassword.set(features.contains("advpassword"));
         ScheduledActions.set(features.contains("sched_actions"));  
         DelayedActions.set(features.contains("delayed_actions"));

         String ras = license.getProperty("product.config.reportingactions", "");
         // AnyRAs only checks that the text is non-empty, so any value turns it on. For example,
         // email,popup sets AnyRAs, EmailRA and PopupRA true and the other actions false.
         AnyRAs.set(ras.length() != 0);
         FileWriteRA.set(ras.contains("filewrite"));
         RunProgramRA.set(ras.contains("runprogram"));
         EmailRA.set(ras.contains("email"));
         PrintRA.set(ras.contains("print"));
         SnmpRA.set(ras.contains("snmp"));
         WritePropertyRA.set(ras.contains("writeproperty"));
         AlphaPagerRA.set(ras.contains("alphapager"));
         PopupRA.set(ras.contains("popup"));
         PropServRA.set(ras.contains("propserv"));
         DatabaseWriteRA.set(ras.contains("databasewrite"));
      }

      // Each viewbuilder lookup passes its own token as the default, so all five view features
      // come out true when the lookup yields its default. An explicit value such as
      // graphic,touchview enables only GraphicViews and Touchview.
      ViewBuilderImageAssociations.set(license.getProperty("product.config.viewbuilder", "image_associations").contains("image_associations"));
      BacviewViews.set(license.getProperty("product.config.viewbuilder", "bacview").contains("bacview"));
      GraphicViews.set(license.getProperty("product.config.viewbuilder", "graphic").contains("graphic"));
      ExpressViews.set(license.getProperty("product.config.viewbuilder", "express").contains("express"));
      Touchview.set(license.getProperty("product.config.viewbuilder", "touchview").contains("touchview"));

      ToolsOnly.set(license.getProperty("product.config.toolsonly", "").contains("yes"));
      
      // Both compare against the text true with contains, so any value containing true enables the
      // feature, and the default false leaves it off.
      CanEditPermissions.set(license.getProperty("product.config.caneditpermissions", "false").contains("true"));
      HasPermissions.set(license.getProperty("product.config.hasPermissions", "false").contains("true"));

      MaxHWDevice.setInt(license.getIntProperty("product.config.maxdevices", 0));
      // The limit property is read twice: first as text to detect unlimited, which gives -1, then
      // as an integer defaulting to 500. For example, 2000 gives PointLimit 2000.
      if (license.getProperty("product.config.limit", "500").contains("unlimited"))
         PointLimit.setInt(-1);
      else
         PointLimit.setInt(license.getIntProperty("product.config.limit", 500));
         
      OpenDbForProducts.setStr(license.getProperty("product.config.dbproducts", ""));      
      Platforms.setStr(license.getProperty("product.config.platforms", ""));      
      Devices.setStr(license.getProperty("product.config.devices", ""));   
      
      // OverrideRestrictionLevelC is a plain license boolean; ApplicationType stores the raw
      // mb.type text for other code to compare.
      OverrideRestrictionLevelC.set(license.getBooleanProperty("product.config.microblocks.override-level-c", false)); 
      ApplicationType.setStr(license.getProperty("product.config.mb.type", ""));

   }

   /**
    * Starting values for every family. The -1 limits are the same value PointLimit gets for an
    * unlimited license. Field assistant and iVu methods later replace some of them with fixed
    * numbers.
    */
   private static void setCommonFeatures()
   {
      Operators.set(true);
      MaxAlarmsCount.setInt(-1);

      MaxTrendDays.setInt(-1);
      MaxAuditDays.setInt(-1);

      // The default BACnet/IP thread count is 10. The field assistant families lower it to 5 and
      // the iVu standard family raises it to 15.
      BacnetIPThreads.setInt(10);                              
   }
   
   /**
    * The full set that setSiteScanFeatures and setOEMctrlFeatures start from. It enables the
    * hierarchy, tree, reporting and logo features that the iVu and field assistant sets keep off
    * or limit.
    */
   private static void setWebCTRLFeatures(CJProperties license)
   {
      HaveVisibleDownloads.set(true);
      LargeDownloads.set(true);
     
      LinkingRouter.set(true);
      Webroot.set(true);
      MaxTrendDays.setInt(-1);
      RemoteShutdown.set(true);
      ExternalDevices.set(true);
      InstanceOverrides.set(true);
      AutoTimeSyncs.set(true);
 
      PureBACnetDiscovery.set(true);
      SetLocalAccessDenied.set(true);
      ALCAirflowTool.set(true);
      ALCPhysicalIO.set(true);
      PointCounting.set(true);
      // -1 here, while the same feature reads 750 for field assistant and basic iVu products.
      SystemDeviceLimit.setInt(-1);
      PreserveControlPrograms.set(true);
      
      ColorMapControl.set(true);
      ViewAssignment.set(true);
      Lvl5ViewFileUpDownload.set(true);
      WapViewFileUpDownload.set(true);
      
      ALCLocks.set(true);
      AddEquipment.set(true);
      ShowNextRefreshSubscription.set(true);
      LogicFileAssignment.set(true);
      LogicFileUpDownload.set(true);
      AlcIcons.set(true);
      
      AlarmStoreForward.set(true);
      AlarmPrefixDetail.set(true);
      MaxAlarmsCount.setInt(-1);
      
      AuditLogConfig.set(true);
      MaxAuditDays.setInt(-1);
      
      HierServers.set(true);
      SourceTrees.set(true);
      HierSchedules.set(true);
      MultiplePrivilegeSets.set(true);       
      MultipleScheduleCategories.set(true); 
      WebDav.set(true);  
      DriverBasedProtocolMapping.set(true);
      MemoryDownloadOption.set(true);
      TimeMachine.set(true);

      TreeSetupDialog.set(true);
      GlobalModify.set(true);
      FindMicroblock.set(true);
      RightMenu.set(true);
      
      PointsInTree.set(true);
      GeoTree.set(true);
      NetTree.set(true);
      GroupTree.set(true);
      ConfigTree.set(true);
      ShowModemConfig.set(true);
      ShowReportsAdmin.set(true);
      ShowHierarchicalServer.set(true);
      ShowConnections.set(true);
      ShowOtherAppsFacet.set(true);
      TreeOrnaments.set(true);
            
      ShowLicenseInfo.set(true);
      AboutFeatures.set(true);
      ShowPointLimits.set(true);
      
      AreaIcons.set(true);
      EquipmentIcons.set(true);
      InstallerReportPrivileges.set(true);
      ModuleVisibleTrending.set(true);
      TrendingAdjust.set(true);
      ShowMaxSamples.set(true);
      DemandControl.set(true);
      ReferenceNameEditing.set(true);
      ShowTestOption.set(true);
      ShowBACnetDeviceMgmt.set(true);
      AutoLogout.set(true);
      Operators.set(true);
      NetworkPointTree.set(true);
      PointConfiguration.set(true);
      FilteredReportsByEquDef.set(true);
      ShowNavTreeLogo.set(true);
      ShowNavTreeLogoOnTop.set(true);
      ShowErrorPageLogo.set(true);
      ShowGraphicsCategory.set(true);
      ShowScheduleUI.set(true);
      ImportClipping.set(true);
      
      PrivlegeAndLogicPages.set(true);
      LiveGFB.set(true);
      UsedStandardLibraries.set(true);
      // Unlike its neighbours, this value comes from License.isMultiChannel rather than a fixed
      // true.
      Upgrade31Views.set(License.isMultiChannel());

      BacnetIPThreads.setInt(10);                              
      ConcurrentFileSegmentTransfer.set(true);
      WaferFontInstall.set(true);
      HttpProxyTool.set(true);
                                                    
      Tools.set(true);
      Alarms.set(true);
      
      // isiVu false always selects setLogicBuilderProFeatures, whatever LBInternalUberUser holds.
      setLogicBuilderFeatures(false, license);
   }

   /**
    * Takes the whole WEBCTRL set and turns three features off. The overrides must follow the base
    * call, because the last set wins.
    */
   private static void setSiteScanFeatures(CJProperties license)
   {
      setWebCTRLFeatures(license);

      ALCAirflowTool.set(false);
      DriverBasedProtocolMapping.set(false);
      ShowNavTreeLogoOnTop.set(false);
   }

   /**
    * Takes the WEBCTRL set, removes TimeMachine and the top logo, and adds default source
    * downloads and the boolean DeviceCounting.
    */
   private static void setOEMctrlFeatures(CJProperties license)
   {
      setWebCTRLFeatures(license);

      TimeMachine.set(false);
      SourceDownloadDefault.set(true);
      DeviceCounting.set(true);
      ShowNavTreeLogoOnTop.set(false);
   }

   /**
    * Shared by all four field assistant variants, and it does not call setWebCTRLFeatures. It sets
    * tighter fixed limits than the desktop families: 7 trend days, 750 devices, 500 alarms, 30
    * audit days and 5 BACnet/IP threads.
    */
   private static void setCommonFieldAssistantFeatures(CJProperties license)
   {
      AutoDownloadDST.set(true);
      HaveVisibleDownloads.set(true);
      RestrictInputDuringDownload.set(true);
      ShowDownloadMsg.set(true);
      AutoConfigFD.set(true);
      LimitLogs.set(true);
      MaxTrendDays.setInt(7);
      ExportCredentials.set(true);

      RnetListening.set(true);
      RouterDiscovery.set(true);
      OpenDiscovery.set(true);
      ExternalDevices.set(true);
      LinkingRouter.set(true);
      DeleteControlDevice.set(true);
      UploadSchedules.set(true);
      // Both are false here. setIvuFieldAssistantFeatures turns both back on after this returns,
      // and setLateLicenseFeatures raises SALLibrary again whenever ccn is licensed.
      AutoDeviceId.set(false);
      SALLibrary.set(false);
      
      PureBACnetDiscovery.set(true);
      ALCAirflowTool.set(true);
      ALCPhysicalIO.set(true);
      SystemDeviceLimit.setInt(750);
      
      ViewAssignment.set(true);
      Lvl5ViewFileUpDownload.set(true);
      
      ALCLocks.set(true);
      AddEquipment.set(true);
      LogicFileAssignment.set(true);
      LogicFileUpDownload.set(true);
      MarqueeFiles.set(true);
      CrIcons.set(true);
      
      // Alarm access is also restricted to the point level for every field assistant product.
      MaxAlarmsCount.setInt(500);
      LimitAlarmAccess.set(true);
      
      MaxAuditDays.setInt(30);
      
      HierSchedules.set(false);                               
      
      DriverBasedProtocolMapping.set(false);                               
      MemoryDownloadOption.set(false);                               
      TimeMachine.set(false);                               
      
      NetTree.set(true);                               
      SetupTree.set(true);      
      AutoExpandDevices.set(true);
      DiscoveryTreeNames.set(true);
      SimpleNetTree.set(true);
      SortedNetworkTree.set(true);
               
      ShowNavTreeLogoOnTop.set(true); 
      ShowEULA.set(true); 
      ShowLicenseInfo.set(true);
      
      AreaIcons.set(true);
      EquipmentIcons.set(true);
      GenericEquipmentIcons.set(true);
                                              
      AutoLogin.set(true);

      Operators.set(true);
      NetworkPointTree.set(true);
      ModuleVisibleTrending.set(false);
      TrendingAdjust.set(false);
      ShowMaxSamples.set(false);
      PointConfiguration.set(true);
                                            
      ShowScheduleUI.set(true);
      ShowBACnetDeviceMgmt.set(true);
      ShowGraphicsCategory.set(true);
CarrierSensors.set(true);
TemporaryServer.set(true);
      ImportClipping.set(false);

      
      LiveGFB.set(true);
      Upgrade31Views.set(true);

      BacnetIPThreads.setInt(5);
      TimezoneEditing.set(true);
      ConcurrentFileSegmentTransfer.set(true);
      WaferFontInstall.set(true);
      HttpProxyTool.set(true);
      
      // isiVu true means field assistant products get the Express LogicBuilder set unless
      // LBInternalUberUser was read as true.
      setLogicBuilderFeatures(true, license);
   }

   /**
    * Swaps the icon choice of the common method: AlcIcons on, CrIcons off. The OEMCTRL and
    * SITESCAN variants apply the same two overrides.
    */
   private static void setWebCTRLFieldAssistantFeatures(CJProperties license)
   {
      setCommonFieldAssistantFeatures(license);                                 

      AlcIcons.set(true);
      CrIcons.set(false);
   }

   /**
    * Same overrides as setWebCTRLFieldAssistantFeatures. None of the changes in
    * setOEMctrlFeatures, such as DeviceCounting, apply to this product.
    */
   private static void setOEMctrlFieldAssistantFeatures(CJProperties license)
   {
      setCommonFieldAssistantFeatures(license);                                 

      AlcIcons.set(true);
      CrIcons.set(false);
   }

   /**
    * Same overrides as the other two field assistant variants. The three features
    * setSiteScanFeatures turns off are not touched here.
    */
   private static void setSSFieldAssistantFeatures(CJProperties license)
   {
      setCommonFieldAssistantFeatures(license);                                 

      AlcIcons.set(true);
      CrIcons.set(false);
   }

   /**
    * Keeps the common field assistant icons with CrIcons on. It adds view downloads, single view
    * assignment and automatic device ids, which the other field assistant variants leave off.
    */
   private static void setIvuFieldAssistantFeatures(CJProperties license)
   {
      setCommonFieldAssistantFeatures(license);   

      ViewDownloadDefault.set(true);                               

      SingleViewAssignment.set(true);
      
      AutoDeviceId.set(true);    // different from WebCTRL / FA common settings
      SALLibrary.set(true);      // different from WebCTRL / FA common settings
                     
      BACnetMenuDelete.set(true);                               
      SourceDownloadDefault.set(true);

   }
   
   /**
    * The base set for IVU_BASIC, extended by setIvuPlusFeatures and, through it, by
    * setIvuProFeatures. It enables embedding and driver updates, keeps TreeSetupDialog off and
    * uses 15 BACnet/IP threads. The plus and pro methods assign no LogicBuilder features, so the
    * choice made at its end stands for them.
    */
   private static void setIvuStandardFeatures(CJProperties license)
   {
      AutoDownloadDST.set(true);
      HaveVisibleDownloads.set(true);
      LargeDownloads.set(true);
      ShowDownloadMsg.set(true);
      ViewDownloadDefault.set(true);
      AlwaysDownloadParamMismatch.set(true);
      InstanceOverrides.set(true);
      AutoTimeSyncs.set(true);

      Embedding.set(true);
      EmbeddedDriver.set(true);
      UpdateDriverOnStartup.set(true);
      LimitLogs.set(true);
      MaxTrendDays.setInt(-1);
      ExportCredentials.set(true);
      SystemStartup.set(true);
      ImportClippingGeneral.set(true);

      RouterDiscovery.set(true);
      OpenDiscovery.set(true);
      ExternalDevices.set(true);
      DeleteControlDevice.set(true);
      AutoDeviceId.set(true);       // different from WebCTRL / FA common settings
      SALLibrary.set(true);         // different from WebCTRL / FA common settings

      SetLocalAccessDenied.set(true);
      ALCAirflowTool.set(true);
      ALCPhysicalIO.set(true);
      SystemDeviceLimit.setInt(750);
      
      ViewAssignment.set(true);
      SingleViewAssignment.set(true);
      Lvl5ViewFileUpDownload.set(true);
      
      ALCLocks.set(true);
      AddEquipment.set(true);
      LogicFileAssignment.set(true);
      LogicFileUpDownload.set(true);
      MarqueeFiles.set(true);
      CrIcons.set(true);

      // Fixed limits of 500 alarms and 30 audit days; setIvuProFeatures sets both back to -1.
      MaxAlarmsCount.setInt(500);

      MaxAuditDays.setInt(30);
      
      HierSchedules.set(true);
      
      WebDav.set(true);  
      DriverBasedProtocolMapping.set(false);
      MemoryDownloadOption.set(true);
      TimeMachine.set(false);

      // Set off explicitly. This family edits the setup tree through SetupTree and
      // ArrangeUserTree, whereas WEBCTRL turns TreeSetupDialog on.
      TreeSetupDialog.set(false);
      ArrangeUserTree.set(true);
      OptionsDialog.set(true);
      RightMenu.set(true);

      BACnetMenuDelete.set(true);
      CCNTableInTree.set(true);
      GeoTree.set(true);
      NetTree.set(true);
      SetupTree.set(true);
      AutoExpandDevices.set(true);
      DiscoveryTreeNames.set(true);
      SimpleNetTree.set(true);
      SortedNetworkTree.set(true);
           
      ShowEULA.set(true);
                                         
      AreaIcons.set(true);
      EquipmentIcons.set(true);
      GenericEquipmentIcons.set(true);
      InstallerReportPrivileges.set(true);
      AutoLogout.set(true);
      Operators.set(true);
      NetworkPointTree.set(true);
      
      ModuleVisibleTrending.set(false);
      TrendingAdjust.set(false);
      ShowMaxSamples.set(false);
      // PointConfiguration is off for IVU_BASIC; setIvuPlusFeatures turns it back on.
      PointConfiguration.set(false);
      ShowScheduleUI.set(true);
      
      ShowNavTreeLogo.set(true);
      ShowNavTreeLogoOnTop.set(true);
      ShowErrorPageLogo.set(true);
      ShowGraphicsCategory.set(true);

      CarrierSensors.set(true);
WelcomeScreen.set(true);

ImportClipping.set(false);
      
      
      Upgrade31Views.set(true);

      BacnetIPThreads.setInt(15);                              
      TimezoneEditing.set(true);
      ConcurrentFileSegmentTransfer.set(true);
      WaferFontInstall.set(true);
      HttpProxyTool.set(true);

      Tools.set(true);
      Alarms.set(true);
      LimitAlarms.set(true);
      SourceDownloadDefault.set(true);
      
      // Chosen after every iVu standard value, so LogicBuilder features follow LBInternalUberUser:
      // Pro when it is true, Express otherwise.
      setLogicBuilderFeatures(true, license);
   }

   /**
    * The IVU_BASIC set plus module-style trending, point configuration, linking routers and pure
    * BACnet discovery. ShowMaxSamples stays off until setIvuProFeatures.
    */
   private static void setIvuPlusFeatures(CJProperties license)
   {
      setIvuStandardFeatures(license);

      ModuleVisibleTrending.set(true);                               
      TrendingAdjust.set(true);                               

      LinkingRouter.set(true);
      PointConfiguration.set(true);
      PureBACnetDiscovery.set(true);
   }

   /**
    * Starts from the plus set. It then turns off the embedded-device features, lifts the device,
    * alarm and audit limits to -1, shows the full system options dialog and hides several config
    * tree nodes. The final values are those set here.
    */
   private static void setIvuProFeatures(CJProperties license)
   {
      setIvuPlusFeatures(license);

      AutoConfigFD.set(false);
      
      Embedding.set(false);
      EmbeddedDriver.set(false);
      Webroot.set(true);
      LimitLogs.set(false);
      RemoteShutdown.set(true);
      ExportCredentials.set(false);

      SkipStartingBaseNumbers.set(true);
      SystemStartup.set(false);
     
      ALCAirflowTool.set(true);
      ALCPhysicalIO.set(true);
      SystemDeviceLimit.setInt(-1);
      DeviceCounting.set(true);
      
      SingleViewAssignment.set(false);
      
      MaxAlarmsCount.setInt(-1);
      MaxAuditDays.setInt(-1);
      
      MultiplePrivilegeSets.set(true);       
      
      AuditLogConfig.set(true);

      ShowLicenseInfo.set(true);
      AboutFeatures.set(true);   

      ConfigOptionsDialog.set(true);

      ShowModemConfig.set(false);
      ShowReportsAdmin.set(false);
      ShowHierarchicalServer.set(false);
      ShowConnections.set(true);      
      ShowOtherAppsFacet.set(false);

      ShowMaxSamples.set(true);

      TimezoneEditing.set(false);
      WaferFontInstall.set(false);
      HttpProxyTool.set(false);

      ShowLicenseInfo.set(true);
   }

   /**
    * isiVu false gives Pro. isiVu true gives Pro only when setEarlyLicenseFeatures read
    * LBInternalUberUser as true, and Express otherwise.
    */
   private static void setLogicBuilderFeatures(boolean isiVu, CJProperties license)
   {
      if (isiVu)
      {
         // This cannot throw, because LBInternalUberUser is only ever assigned with set and is
         // assigned before any family method runs.
         if (LBInternalUberUser.isSupported())
            setLogicBuilderProFeatures(license);
         else
            setLogicBuilderExpressFeatures();
      }
      else
         setLogicBuilderProFeatures(license);
   }



   /**
    * Enables almost every LogicBuilder capability and requires no permission markers. SupportsPMT
    * and EditOCLCCNSettings come from license keys, and SupportsLinkage comes from the developer
    * flag or SuperSet.
    */
   private static void setLogicBuilderProFeatures(CJProperties license)
   {
      ImportFromEikonForWebCTRL.set(true);
      ValueSets.set(true);
      EquipmentBuilder.set(true);
      BundleResources.set(true);
      EditCommonProperties.set(true);
      SuppressLogicPage.set(true);
      UseUnitaryNaming.set(true);
      CustomMicroblocks.set(true);
      CustomControlProgramIcon.set(true);
      EditAlarmScheduleCategoriesChoices.set(true);
      EditAlarmTemplate.set(true);
      EditScheduleCategory.set(true);
      EditEditPrivilege.set(true);
      // PMT mapping is off unless the license sets product.config.logicbuilder.pmt.
      SupportsPMT.set(license.getBooleanProperty("product.config.logicbuilder.pmt", false));
      RequiresPermissions.set(false);
      CanOnlyOpenOwnedFiles.set(false);
      CanOnlyOpenOwnedSymbols.set(false);
      
      // allow linkage for internal builds or for super set licenses
      SupportsLinkage.set(CJProduct.isDeveloper() || SuperSet.isSupported());

      // Collector and provider tabs follow product.config.ocl.ccn and are off without it.
      EditOCLCCNSettings.set(license.getBooleanProperty("product.config.ocl.ccn", false));
   }
   
   /**
    * Fixed values with no license input. Importing and common-property editing stay on and
    * permissions are required. Unlike the Pro set, SupportsLinkage and EditOCLCCNSettings are
    * always on.
    */
   private static void setLogicBuilderExpressFeatures()
   {
      ImportFromEikonForWebCTRL.set(true);
      ValueSets.set(false);
      EquipmentBuilder.set(false);
      BundleResources.set(false);
      EditCommonProperties.set(true);
      SuppressLogicPage.set(false);
      UseUnitaryNaming.set(false);
      CustomMicroblocks.set(false);
      CustomControlProgramIcon.set(false);
      EditAlarmScheduleCategoriesChoices.set(false);
      EditAlarmTemplate.set(false);
      EditScheduleCategory.set(false);
      EditEditPrivilege.set(false);
      RequiresPermissions.set(true);
      CanOnlyOpenOwnedFiles.set(false);
      CanOnlyOpenOwnedSymbols.set(false);

      SupportsPMT.set(false);

      SupportsLinkage.set(true);

      EditOCLCCNSettings.set(true);
   }

   /**
    * The only family method that assigns LogicBuilder features directly instead of through
    * setLogicBuilderFeatures. It allows custom microblocks, alarm templates and schedule
    * categories and turns off the rest. Outside these features, EIKON_FOR_EDUCATORS gets only the
    * common, AppLoader and license values.
    */
   private static void setEikonForEducatorsFeatures()
   {
      ImportFromEikonForWebCTRL.set(false);
      ValueSets.set(false);
      EquipmentBuilder.set(false);
      BundleResources.set(false);
      EditCommonProperties.set(false);
      SuppressLogicPage.set(false);
      UseUnitaryNaming.set(false);
      CustomMicroblocks.set(true);
      CustomControlProgramIcon.set(false);
      EditAlarmScheduleCategoriesChoices.set(false);
      EditAlarmTemplate.set(true);
      EditScheduleCategory.set(true);
      EditEditPrivilege.set(false);
      RequiresPermissions.set(false);
      CanOnlyOpenOwnedFiles.set(false);
      CanOnlyOpenOwnedSymbols.set(false);

      SupportsPMT.set(false);
      SupportsLinkage.set(false);

      EditOCLCCNSettings.set(false);
   }
}
