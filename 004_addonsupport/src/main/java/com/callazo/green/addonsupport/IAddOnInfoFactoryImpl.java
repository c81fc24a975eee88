package com.callazo.green.addonsupport;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileHelper;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.io.File;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Add-on information over the extension (add-on) the server loaded: its info file gives the
 * version, vendor, display name and description.
 */
class IAddOnInfoFactoryImpl implements IAddOnInfoFactory {

    @NotNull
    public AddOnInfo newAddOnInfo() {
        // The add-on whose class loader runs the current thread.
        return new AddOnInfoImpl(ExtensionManager.determineCurrentExtension());
    }

    /**
     * For an unpacked add-on the name is the folder name; otherwise it is the file name without
     * its extension, so "demo.addon" gives "demo".
     */
    @NotNull
    public AddOnInfo newAddOnInfo(File module) {
        String name = module.isDirectory() ? module.getName() : FileHelper.getFileNameMinusExtension(module.getName());
        return new AddOnInfoImpl(ApplicationContextFactory.getBean(Extension.class, "addOn", name, module, false));
    }

    /**
     * A started add-on wins. Otherwise the folder addOnsDir/name is used, falling back to
     * addOnsDir/name.addon, which is taken even if it does not exist.
     */
    @NotNull
    public AddOnInfo newAddOnInfo(String name) {
        Extension started = ExtensionManager.getStartedExtension(Extension.Type.addon, name);
        if (started != null) return new AddOnInfoImpl(started);
        File module = new File(ExtensionManager.addOnsDir, name);
        if (!module.isDirectory()) module = new File(ExtensionManager.addOnsDir, name + ".addon");
        return newAddOnInfo(module);
    }

    static class AddOnInfoImpl extends AddOnInfoInternal {
        private final Extension extension;

        AddOnInfoImpl(Extension extension) {
            this.extension = extension;
        }

        @NotNull
        public ServerVersion getServerVersion() {
            // Every getter reads CJProduct when it is called, so the values are not fixed when
            // this view is made.
            return new ServerVersion() {
                @NotNull
                public String getVendor() {
                    // The vendor name follows the language of the JVM's default locale, not that
                    // of an operator.
                    return CJProduct.getVendorName(Locale.getDefault().getLanguage());
                }

                @NotNull
                public String getVersionNumber() {
                    return CJProduct.getVersion();
                }

                @NotNull
                public String getVersionString() {
                    return CJProduct.getNameWithVersion();
                }

                @NotNull
                public String getBuildNumber() {
                    return CJProduct.getBuildVersion();
                }

                @NotNull
                public String getBuildDescription() {
                    return CJProduct.getBuildDescription();
                }

                @NotNull
                public String getBuildString() {
                    // Build version followed by the milestone in parentheses, as "<build>
                    // (<milestone>)".
                    return CJProduct.getBuildVersion() + " (" + CJProduct.getBuildMilestone() + ")";
                }
            };
        }

        /**
         * The API ships with the server, so it carries the server's version numbers.
         */
        @NotNull
        public Version getApiVersion() {
            // Takes the first three digit runs of the server version. "6.5.12" gives 6, 5, 12;
            // "7.0" gives 7, 0, 0, because a missing part stays 0. Further runs are ignored.
            final int[] numbers = new int[3];
            String[] parts = CJProduct.getVersion().split("\\D+");
            for (int i = 0, n = 0; i < parts.length && n < 3; i++) {
                // split leaves an empty first part when the version starts with a non-digit, as in
                // "v7.0", and that part is skipped. A digit run beyond int range throws
                // NumberFormatException.
                if (parts[i].length() > 0) numbers[n++] = Integer.parseInt(parts[i]);
            }
            // The numbers are read once, when this method runs, and the returned Version keeps
            // them.
            return new Version() {
                @NotNull
                public String getName() {
                    return getClass().getName();
                }

                public int getMajorVersionNumber() {
                    return numbers[0];
                }

                public int getMinorVersionNumber() {
                    return numbers[1];
                }

                public int getUpdateVersionNumber() {
                    return numbers[2];
                }

                @NotNull
                public String getVersionString() {
                    return numbers[0] + "." + numbers[1] + "." + numbers[2];
                }
            };
        }

        @NotNull
        public String getVersionString() {
            return text(extension.getVersion());
        }

        @NotNull
        public String getVendorName() {
            return text(extension.getVendor());
        }

        @NotNull
        public String getDisplayName() {
            return text(extension.getDisplayName());
        }

        @NotNull
        public String getDescription() {
            return text(extension.getDescription());
        }

        @NotNull
        public String getName() {
            // With a source, this is the file or folder name, which keeps any extension (e.g.
            // "demo.addon"). Without one, it is the extension's name.
            File source = extension.getSourceFile();
            return source == null ? extension.getName() : source.getName();
        }

        @NotNull
        public File getPublicDir() {
            // The folder is webroot/public/<extension name>. It is created on each call if it is
            // missing.
            File dir = new File(new File(CJProduct.getWebrootDir(), "public"), extension.getName());
            dir.mkdirs();
            return dir;
        }

        @NotNull
        public FileLogger getDateStampLogger() {
            // Logs go to <logs dir>/<extension name>/<extension name>.log.
            return getDateStampLogger(extension.getName() + ".log");
        }

        @NotNull
        public FileLogger getDateStampLogger(@NotNull String fileName) {
            return new DateStampLogger(new File(new File(CJProduct.getLogsDir(), extension.getName()), fileName));
        }

        /**
         * A path relative to the add-on becomes a path under the add-on's web application; absolute
         * paths and full URLs stay as they are.
         */
        @NotNull
        public String convertURI(@NotNull String uri) {
            if (uri.startsWith("/") || uri.contains("://")) return uri;
            return '/' + extension.getName() + '/' + uri;
        }

        private static String text(String s) {
            return s == null ? "" : s;
        }
    }
}
