/*
 * Holds string constants for the installer, mostly lowercase hyphenated element and attribute
 * names, grouped by blank lines into the sections they name. The class has no state or behavior.
 * Each field is a static final String set to a literal, so it is a compile-time constant that Java
 * inlines into the classes that read it. Changing a value therefore takes effect only after those
 * classes are recompiled too.
 */
package com.callazo.installer;

/**
 * Convenience class that provides constants as needed.
 */
public class Constants
{

   // element and attribute names
   public static final String SOURCE_DIRECTORY        = "source-directory";
   public static final String DESTINATION_DIRECTORY   = "destination-directory";
   /**
    * Of these general-purpose names, DESTINATION_DIRECTORY and DESTINATION_FILE are separate keys,
    * so a directory target and a single-file target are read under different names.
    */
   public static final String DESTINATION_FILE        = "destination-file";
   public static final String EXECUTABLE              = "executable";
   public static final String EXECUTABLE64            = "executable64";
   public static final String MODE                    = "mode";
   public static final String RELATIVE_TO_INSTALLER   = "relative-to-installer";
   public static final String FILE                    = "file";
   public static final String PROGRESS_DESCRIPTION    = "progress-description";
   public static final String FAILURE_MESSAGE         = "failure-message";
   public static final String VALUE                   = "value";
   public static final String IS_LINUX                = "is-linux";
   public static final String IS_WINDOWS              = "is-windows";

   /**
    * Association names: a list name, a per-entry name, and three names for the fields of each
    * entry.
    */
   public static final String ASSOCIATION_LIST        = "association-list";
   public static final String ASSOCIATION	           = "association";
   public static final String INTERNAL_FILE_TYPE_NAME = "internal-file-type-name";
   public static final String EXTENSION               = "extension";
   public static final String USER_FILE_TYPE_NAME     = "user-file-type-name";

   public static final String LAUNCHERS_LIST          = "launchers-list";
   public static final String LAUNCHER                = "launcher";

   /**
    * The help entries use plain words (item, title, path) for their per-entry names, unlike the
    * prefixed names used elsewhere, such as entry-path.
    */
   public static final String HELP_LIST               = "help-start-menu-entry-list";
   public static final String HELP_ITEM               = "item";
   public static final String HELP_TITLE              = "title";
   public static final String HELP_PATH               = "path";

   public static final String USB_LINK_DRIVER         = "usb-link-driver";
   public static final String DRIVER_VERSION          = "driver-version";

   /**
    * Four list names for file handling, followed by three names (ENTRY_PATH, SOURCE_FILE, CUSTOM)
    * for the fields of their entries.
    */
   public static final String COPY_INTERNAL_FILES     = "copy-internal-file-list";
   public static final String COPY_EXTERNAL_FILES     = "copy-external-file-list";
   public static final String UNZIP_FILE_LIST         = "unzip-file-list";
   public static final String FILE_PERMISSIONS_LIST   = "file-permissions-list";
   public static final String ENTRY_PATH              = "entry-path";
   public static final String SOURCE_FILE             = "source-file";
   public static final String CUSTOM                  = "custom";

   public static final String EXTERNAL_APPLICATIONS   = "external-applications-list";
   public static final String PROMPT_USER_FOR_APP_COPY= "prompt-user-for-app-copy";

   public static final String NETWORK_DIAGNOSTICS     = "network-diagnostics";

   public static final String ALARM_POPUP             = "alarm-popup";

   public static final String HTTP_PROXY              = "http-proxy";

   public static final String UPDATES                 = "updates";
   public static final String UPDATES_OVERIDDEN_PRODUCT_ID = "update-override-product-id";

   public static final String LICENSE_INFO            = "license-info";
   public static final String TOOLS_LICENSE           = "tools-license";

   public static final String FAMILY_PROPERTIES       = "family-properties";

   public static final String PROMPT_USER_FOR_LICENSE	= "prompt-user-for-license";
   public static final String IS_LICENSE_EMBEDDED      = "is-license-embedded";
   
   /**
    * Unlike every hyphenated name above, this value and INSTALL_DATE use a dotted form, which
    * keeps them apart from the element and attribute names.
    */
   public static final String PROGRAM_GROUP_VARIABLE  = "sys.programGroupDir";

   public static final String INSTALL_DATE            = "install.date";
}
