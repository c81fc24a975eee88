/*
 * Maps each kind of library component to the files that make it up, both on disk under the system
 * directory and as entries in a zip library under the webroot/_SYSTEM prefix. Each constant's
 * subclass supplies real and phantom location prefixes that are paired by index, and
 * createEntryName and createRealName swap one prefix for its partner. Real names are also checked
 * to stay inside the system directory. findFiles and findEntries build a regex from the
 * component's data and pass it, with the locations, to FileHelper or ZipLibrary, and some types
 * add related files by hand. Every constant registers itself by name in a static map so valueOf
 * can look it up.
 */
package com.callazo.green.core.proxy.library;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.core.data.GcpFile;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.PlatformUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;

/**
 * E is the data a component is identified by: a GcpFile for DRIVER and EQUIPMENT, a String for
 * SCREENFILE, REPORT and VIEW. The constructor is private, so the only types are the nested
 * subclasses declared here.
 */
public abstract class ComponentType<E> implements Comparable<ComponentType<?>> {
    private static final CJTrace trace = new CJTrace(ComponentType.class);
    private static final String WEBROOT_DIRNAME = "webroot";
    private static final String PHANTOM_SYSDIR = "_SYSTEM";
    private static final String DRIVERS_DIR = "drivers";
    private static final String PROGRAMS_DIR = "programs";
    private static final String M68_DIR = "m68";
    private static final String REPORTS_DIR = "reports";
    private static final String GRAPHICS_DIR = "graphics";
    private static final String RESOURCES_DIR = "resources";
    private static final String VIEWS_DIR = "views";
    private static final String JSP_EXT = "jsp";
    private static final String GRAPHICS_EXT = "graphic";
    /**
     * This map must stay declared above the constants below. Static fields initialise in textual
     * order and each constructor puts itself into this map, so if it were declared later it would
     * still be null while the constants are built.
     */
    private static final Map<String, ComponentType<?>> compTypeMap = new HashMap<String, ComponentType<?>>();

    public static final ComponentType<?> UNDEFINED = new UndefinedComponentType();
    public static final ComponentType<GcpFile> DRIVER = new DriverComponentType();
    public static final ComponentType<GcpFile> EQUIPMENT = new EquipmentComponentType();
    public static final ComponentType<String> SCREENFILE = new ScreenFileComponentType();
    public static final ComponentType<String> REPORT = new ReportComponentType();
    public static final ComponentType<String> VIEW = new ViewComponentType();
    public static final ComponentType<?> ALL_GRAPHICS = new AllGraphicsComponentType();
    public static final ComponentType<?> ALL_PROGRAMS = new AllProgramsComponentType();
    public static final ComponentType<?> ALL_VIEWS = new AllViewsComponentType();
    public static final ComponentType<?> ALL_EXTRAS = new AllExtrasComponentType();

    private String name;

    /**
     * A second constant with the same name would replace the first in the map. All names used here
     * are distinct and uppercase, which valueOf depends on.
     */
    private ComponentType(String name) {
        this.name = name;
        compTypeMap.put(name, this);
    }

    public String toString() {
        return name;
    }

    public int compareTo(ComponentType<?> o) {
        return name.compareTo(o.name);
    }

    /**
     * The lookup is case-insensitive because the argument is uppercased first: "driver" gives
     * DRIVER, and an unknown name such as "foo" gives UNDEFINED rather than null. A null argument
     * fails on toUpperCase.
     */
    public static ComponentType<?> valueOf(String stringForm) {
        ComponentType<?> retVal = compTypeMap.get(stringForm.toUpperCase());
        return (retVal == null ? UNDEFINED : retVal);
    }

    /**
     * Location prefixes are tried in array order and the first match wins. For example, with the
     * system directory /opt/sys, DRIVER turns "/opt/sys/m68/ab.obj" into
     * "webroot/_SYSTEM/m68/ab.obj". realName must use '/' separators to match, because the real
     * locations are built that way. If no prefix matches, it throws.
     */
    public String createEntryName(String realName) {
        String realLocations[] = getRealLocations();
        String phantomLocations[] = getPhantomLocations();

        for (int i = 0; i < realLocations.length; i++) {
            String loc = realLocations[i];
            if (realName.startsWith(loc)) {
                String entryName = realName.substring(loc.length());
                return phantomLocations[i] + entryName;
            }
        }

        throw new CJRuntimeException("Failure to create a zip entry name from the file name \"" + realName + "\"");
    }

    /**
     * This is the reverse of createEntryName: "webroot/_SYSTEM/m68/ab.obj" becomes
     * "/opt/sys/m68/ab.obj". The result is passed through checkWithinSystemDir, so an entry name
     * whose rest contains ".." segments that climb out of the system directory throws instead of
     * yielding a path.
     */
    public String createRealName(String entryName) {
        String realLocations[] = getRealLocations();
        String phantomLocations[] = getPhantomLocations();

        for (int i = 0; i < phantomLocations.length; i++) {
            String loc = phantomLocations[i];
            if (entryName.startsWith(loc)) {
                return checkWithinSystemDir(realLocations[i] + entryName.substring(loc.length()), entryName);
            }
        }

        throw new CJRuntimeException("Failure to create a file name from the zip entry name \"" + entryName + "\"");
    }

    /**
     * Both paths are made canonical, so "..", "." and symbolic links are resolved before the
     * prefix test. The result returned is the uncanonicalised realName.
     */
    private static String checkWithinSystemDir(String realName, String entryName) {
        try {
            String basePath = new File(getSystemDirName()).getCanonicalPath();
            String path = new File(realName).getCanonicalPath();
            // The test appends a separator to the base, so a sibling such as /opt/sys2 is not
            // taken as lying inside /opt/sys. The base directory itself is accepted.
            if (!path.equals(basePath) && !path.startsWith(basePath + File.separator)) {
                throw new CJRuntimeException("The zip entry name \"" + entryName + "\" does not map to a file within the system directory");
            }
        } catch (IOException e) {
            throw new CJRuntimeException("Failure to create a file name from the zip entry name \"" + entryName + "\"");
        }
        return realName;
    }

    /**
     * Backslashes become '/' so that real prefixes can be joined with '/' just like the phantom
     * ones. Core is queried again on every call, so nothing is cached.
     */
    private static String getSystemDirName() {
        try {
            return Core.getSystemDirectory().getCanonicalPath().replace('\\', '/');
        } catch (IOException e) {
            throw new CJRuntimeException("Exception getting system directory in canonical form");
        }
    }

    /**
     * The default name is the data's string form, so null gives "null". DRIVER and EQUIPMENT
     * return the definition name instead.
     */
    public String getName(E data) {
        return String.valueOf(data);
    }

    /**
     * For the String-typed components the name is used unchanged as the data. DRIVER and EQUIPMENT
     * override this to build a GcpFile.
     */
    public E getData(String n) {
        return (E) n;
    }

    /**
     * Implementations must return this array and getPhantomLocations with the same length and
     * matching order, because the name conversions pair them by index.
     */
    protected abstract String[] getRealLocations();

    protected abstract String[] getPhantomLocations();

    public abstract List<ZipEntry> findEntries(ZipLibrary library, E data);

    public abstract List<File> findFiles(E data) throws IOException;

    /**
     * valueOf returns this type for unknown names. It has no locations, so both name conversions
     * always throw. Both find methods log an error only when general tracing is on, and they
     * return an empty list.
     */
    private static class UndefinedComponentType extends ComponentType<Object> {
        private static final String NO_LOCATIONS[] = new String[0];

        UndefinedComponentType() {
            super("UNDEFINED");
        }

        protected String[] getRealLocations() {
            return NO_LOCATIONS;
        }

        protected String[] getPhantomLocations() {
            return NO_LOCATIONS;
        }

        protected String[] getRequiredFilenames(Object data) {
            return null;
        }

        public List<ZipEntry> findEntries(ZipLibrary library, Object data) {
            if (trace.general) {
                trace.error("Unsupported component extract requested [" + toString() + "][" + data + "]");
            }
            return new ArrayList<ZipEntry>(0);
        }

        public List<File> findFiles(Object data) throws IOException {
            if (trace.general) {
                trace.error("Unsupported component insert requested [" + toString() + "][" + data + "]");
            }
            return new ArrayList<File>(0);
        }
    }

    /**
     * A type stored in one directory, getDirectoryName(), below both the system directory and the
     * phantom root. Each component's files are chosen by a regex built from its data.
     */
    private abstract static class SingleLocComponentType<E> extends ComponentType<E> {
        SingleLocComponentType(String name) {
            super(name);
        }

        protected abstract String getDirectoryName();
        
        protected abstract String getComponentPattern(E data);

        /**
         * For example, with the system directory /opt/sys and the directory "reports", this gives
         * "/opt/sys/reports", and getPhantomLocation gives "webroot/_SYSTEM/reports".
         */
        protected String getRealLocation() {
            return getSystemDirName() + "/" + getDirectoryName();
        }

        protected String getPhantomLocation() {
            return WEBROOT_DIRNAME + "/" + PHANTOM_SYSDIR + "/" + getDirectoryName();
        }

        @Override
        protected String[] getRealLocations() {
            return new String[] {getRealLocation()};
        }

        @Override
        protected String[] getPhantomLocations() {
            return new String[] {getPhantomLocation()};
        }

        @Override
        public List<ZipEntry> findEntries(ZipLibrary library, E data) {
            return library.findEntries(getPhantomLocation(), getComponentPattern(data), true);
        }

        @Override
        public List<File> findFiles(E data) throws IOException {
            return FileHelper.findFiles(new File(getRealLocation()), getComponentPattern(data), true);
        }
    }

    /**
     * A type spread over several directories. The real and phantom arrays are built from the same
     * getDirectoryNames() result, so index i of each refers to the same directory.
     */
    private abstract static class MultiLocComponentType<E> extends ComponentType<E> {
        MultiLocComponentType(String name) {
            super(name);
        }
        
        protected abstract String[] getDirectoryNames();

        protected abstract String getComponentPattern(E data);

        @Override
        protected String[] getRealLocations() {
            String[] dirNames = getDirectoryNames();

            String[] locs = new String[dirNames.length];
            for (int i = 0; i < dirNames.length; i++)
                locs[i] = getSystemDirName() + "/" + dirNames[i];

            return locs;
        }

        @Override
        protected String[] getPhantomLocations() {
            String[] dirNames = getDirectoryNames();

            String[] locs = new String[dirNames.length];
            for (int i = 0; i < dirNames.length; i++)
                locs[i] = WEBROOT_DIRNAME + "/" + PHANTOM_SYSDIR + "/" + dirNames[i];

            return locs;
        }

        @Override
        public List<ZipEntry> findEntries(ZipLibrary library, E data) {
            return library.findEntries(getPhantomLocations(), getComponentPattern(data), true);
        }

        @Override
        public List<File> findFiles(E data) throws IOException {
            return FileHelper.findFiles(getRealLocations(), getComponentPattern(data), true);
        }
    }

    /**
     * Driver files are the m68 objects matched by buildM68Pattern plus the definition file itself.
     * Entry names may also map through getMainDir(), which is "drivers" here and is overridden by
     * EQUIPMENT.
     */
    private static class DriverComponentType extends SingleLocComponentType<GcpFile> {
        DriverComponentType() {
            super("DRIVER");
        }

        protected DriverComponentType(String name) {
            super(name);
        }

        @Override
        protected String getDirectoryName() {
            return M68_DIR;
        }

        @Override
        public String getName(GcpFile data) {    // Use definition name for the resource name
            return data.getDefinitionName();
        }

        /**
         * DRIVER builds its GcpFile with true; EQUIPMENT overrides this and passes false.
         */
        @Override
        public GcpFile getData(String name) {
            return new GcpFile(name, true);
        }

        // Besides m68, names may also be mapped through a "main" directory.  For drivers, that's drivers.
        //  For equipment (which is derived from driver) it's programs.

        public String getMainDir() {
            return DRIVERS_DIR;
        }

        /**
         * This is tried only when the m68 mapping throws. For example,
         * "webroot/_SYSTEM/drivers/x.drv" becomes "/opt/sys/drivers/x.drv", which is still checked
         * against the system directory. Any other name rethrows the original exception.
         */
        @Override
        public String createRealName(String entryName) {
            try {
                return super.createRealName(entryName);
            } catch (CJRuntimeException e) {
                String loc = toPhantomLocation(getMainDir());
                if (entryName.startsWith(loc)) {
                    return checkWithinSystemDir(toRealLocation(getMainDir()) + entryName.substring(loc.length()), entryName);
                } else {
                    throw e;
                }
            }
        }

        /**
         * If the real name is not under m68, it falls back to the main directory:
         * "/opt/sys/drivers/x.drv" becomes "webroot/_SYSTEM/drivers/x.drv". Otherwise the original
         * exception is rethrown.
         */
        @Override
        public String createEntryName(String realName) {
            try {
                return super.createEntryName(realName);
            } catch (CJRuntimeException e) {
                String loc = toRealLocation(getMainDir());
                if (realName.startsWith(loc)) {
                    return toPhantomLocation(getMainDir()) + realName.substring(loc.length());
                } else {
                    throw e;
                }
            }
        }

        protected String toRealLocation(String path) {
            return getSystemDirName() + "/" + path;
        }

        protected String toPhantomLocation(String path) {
            return WEBROOT_DIRNAME + "/" + PHANTOM_SYSDIR + "/" + path;
        }

        /**
         * Appends three alternatives, each preceded by '|'. For "ab" it appends
         * "|ab[.](obj|fb)|abrp[.]obj|sysvab[.]dat", that is ab.obj, ab.fb, abrp.obj and
         * sysvab.dat.
         */
        private void appendM68Pattern(StringBuffer buf, String defName) {
            buf.append('|');
            buf.append(defName).append("[.](obj|fb)");
            buf.append('|');
            buf.append(defName).append("rp[.]obj");
            buf.append('|');   
            buf.append("sysv").append(defName).append("[.]dat");
        }

        /**
         * For "_ab" the result holds the alternatives for "_ab" followed by the same three for
         * "ab". A name without a leading underscore, or an empty name, gets only one set.
         */
        protected final String buildM68Pattern(String defName) {
            StringBuffer buf = new StringBuffer();

            appendM68Pattern(buf, defName);

            // Definition names starting with an underscore are also searched for with the underscore removed.

            if ((defName.length() > 0) && (defName.charAt(0) == '_')) {
                appendM68Pattern(buf, defName.substring(1));
            }

            return buf.toString();
        }

        /**
         * Adds the definition file's own entry, which is its relative path under the phantom root,
         * only when the library actually contains it.
         */
        @Override
        public List<ZipEntry> findEntries(ZipLibrary library, GcpFile data) {
            List<ZipEntry> ret = super.findEntries(library, data);
            ZipEntry drvEntry = library.getEntry(toPhantomLocation(data.getRelativeFilePath()));
            if (drvEntry != null)
                ret.add(drvEntry);
            return ret;
        }

        /**
         * The definition file is added without checking that it exists, unlike the .eiw file in
         * EQUIPMENT.
         */
        @Override
        public List<File> findFiles(GcpFile data) throws IOException {
            List<File> ret = super.findFiles(data);
            ret.add(new File(toRealLocation(data.getRelativeFilePath())));
            return ret;
        }

        @Override
        protected String getComponentPattern(GcpFile data) {
            return buildM68Pattern(data.getDefinitionName());
        }
    }

    /**
     * Equipment reuses the driver's m68 pattern and directory, but its main directory is
     * "programs", and it also carries a .eiw companion file.
     */
    private static class EquipmentComponentType extends DriverComponentType {
        EquipmentComponentType() {
            super("EQUIPMENT");
        }

        protected String[] getDirectoryNames() {
            return new String[] {M68_DIR};
        }

        @Override
        protected String getComponentPattern(GcpFile data) {
            return buildM68Pattern(data.getDefinitionName());
        }

        public GcpFile getData(String name) {
            return new GcpFile(name, false);
        }

        public String getMainDir() {
            return PROGRAMS_DIR;  // programs
        }

        public List<ZipEntry> findEntries(ZipLibrary library, GcpFile data) {
            List<ZipEntry> ret = super.findEntries(library, data);
            // Every ".equipment" in the relative path becomes ".eiw". For example,
            // "plant/pump.equipment" gives "plant/pump.eiw", which is looked up under the phantom
            // root.
            String eiwPath = data.getRelativeFilePath().replaceAll("[.]equipment", ".eiw");
            ZipEntry eiwEntry = library.getEntry(toPhantomLocation(eiwPath));
            if (eiwEntry != null)
                ret.add(eiwEntry);

            return ret;
        }


        public List<File> findFiles(GcpFile data) throws IOException {
            List<File> ret = super.findFiles(data);
            String eiwPath = data.getRelativeFilePath().replaceAll("[.]equipment", ".eiw");
            File eiwFile = new File(toRealLocation(eiwPath));
            // Unlike the definition file, the .eiw file is included only when it exists on disk.
            if (eiwFile.exists()) {
                ret.add(eiwFile);
            }

            return ret;
        }
    }

    /**
     * A screen file is matched by its base name with any extension. Its data may also be a direct
     * path below the system directory.
     */
    private static class ScreenFileComponentType extends MultiLocComponentType<String> {
        ScreenFileComponentType() {
            super("SCREENFILE");
        }

        /**
         * The empty name yields the prefix "<sysdir>/", which matches every name under the system
         * directory. Keeping it last lets the programs and m68 prefixes win in createEntryName and
         * createRealName.
         */
        @Override protected String[] getDirectoryNames() {
            return new String[] {PROGRAMS_DIR, M68_DIR, ""};  // The third location is the system dir itself
        }

        /**
         * For example, "main" gives "main[.].*", which matches main.scr, main.txt and so on, but
         * not "main" with no extension.
         */
        @Override protected String getComponentPattern(String data) {
            return data + "[.].*";
        }

        // The screen file name may be a path below the system directory.  If such a file exists it is used
        //  directly; otherwise the default screen file locations are searched.

        public List<ZipEntry> findEntries(ZipLibrary library, String data)
        {
            // search for full path name
            String fullPathEntry = WEBROOT_DIRNAME + "/" + PHANTOM_SYSDIR + "/" + data;
            // An exact entry returns a one-element list holding only that entry, and the default
            // locations are then not searched.
            ZipEntry entry = library.getEntry(fullPathEntry);
            if (entry != null)
                return Collections.singletonList(entry);

            // not full path, search default locations
            return super.findEntries(library, data);
        }

        public List<File> findFiles(String data) throws IOException {
            List<File> rval = searchForFullPathComponent(data);
            if (rval != null)
                return rval;

            return super.findFiles(data);
        }

        /**
         * Null or empty names, and paths that resolve to a directory, return null. The caller then
         * falls back to the pattern search.
         */
        private List<File> searchForFullPathComponent(String name) {
            if (name == null || name.length() == 0)
                return null;

            String testName = ComponentType.getSystemDirName() + "/" + name;
            File testFile = new File(testName);
            if (testFile.exists() && !testFile.isDirectory()) {
                List<File> rval = new ArrayList<File>(1);
                rval.add(testFile);
                return rval;
            }

            return null;
        }
    }

    /**
     * A report is a whole subdirectory of reports, named by the data, and every file beneath it
     * belongs to the report.
     */
    private static class ReportComponentType extends SingleLocComponentType<String> {
        ReportComponentType() {
            super("REPORT");
        }

        @Override protected String getDirectoryName() {
            return REPORTS_DIR;
        }

        @Override 
        protected String getComponentPattern(String data) {
            return ".*";
        }

        @Override 
        public List<ZipEntry> findEntries(ZipLibrary library, String data) {
            // The data is appended to the location, so "sales" searches
            // "webroot/_SYSTEM/reports/sales" with the pattern ".*". getComponentPattern is not
            // used on this path.
            return library.findEntries(getPhantomLocation() + "/" + data, ".*", true);
        }

        @Override
        public List<File> findFiles(String data) throws IOException {
            return FileHelper.findFiles(new File(getRealLocation(), data), ".*", true);
        }
    }

    /**
     * A view is a single file named by its path relative to the system directory itself. A .jsp
     * under graphics also brings in its matching .graphic files.
     */
    private static class ViewComponentType extends ComponentType<String>  {
        ViewComponentType() {super("VIEW");}

        private String getRealLocation() {return getSystemDirName();}
        private String getPhantomLocation() {return WEBROOT_DIRNAME + "/" + PHANTOM_SYSDIR;}
        private String getRealInteropGraphicsLocation() {return getRealLocation() + "/" + GRAPHICS_DIR;}
        private String getPhantomInteropGraphicsLocation() {return getPhantomLocation() + "/" + GRAPHICS_DIR;}

        @Override protected String[] getRealLocations() {
            return new String[] {getRealLocation()};
        }

        @Override protected String[] getPhantomLocations() {
            return new String[] {getPhantomLocation()};
        }

        @Override public List<ZipEntry> findEntries(ZipLibrary library, String data) {
            List<ZipEntry> ret = new ArrayList<ZipEntry>(1);

            ZipEntry entry = library.getEntry(getPhantomLocation() + "/" + data);
            ret.add(entry);

            // Lowercasing makes the graphics and .jsp tests case-insensitive, and the graphic
            // pattern below is built from the lowercased name.
            data = data.toLowerCase();
            if (data.startsWith(GRAPHICS_DIR + "/") && data.endsWith("." + JSP_EXT)) {
                // We're working on an interop view that needs to find its associated graphics files
                int startIdx = data.lastIndexOf('/') + 1;
                int endIdx = data.lastIndexOf('.');
                String filename;
                if (endIdx != -1)
                    filename = data.substring(startIdx, endIdx);
                else
                    filename = data.substring(startIdx);

                ret.addAll(library.findEntries(getPhantomInteropGraphicsLocation(), filename + "[.]" + GRAPHICS_EXT,
                        true));
            }

            return ret;
        }

        @Override public List<File> findFiles(String data) throws IOException {
            List<File> ret = new ArrayList<File>(1);
            File file = PlatformUtility.getFileFromPortablePath(data);
            ret.add(file);

            File realLoc = new File(getRealInteropGraphicsLocation());
            // Canonical paths are compared, so a view reached through ".." or a link is still
            // recognised as lying under the graphics directory.
            if (file.getCanonicalPath().startsWith(realLoc.getCanonicalPath()) && file.getName().endsWith("." + JSP_EXT)) {
                // We're working on an interop view that needs to find its associated graphics files
                int startIdx = data.lastIndexOf('/') + 1;
                int endIdx = data.lastIndexOf('.');
                String filename;
                if (endIdx != -1)
                    filename = data.substring(startIdx, endIdx);
                else
                    filename = data.substring(startIdx);

                ret.addAll(FileHelper.findFiles(realLoc, filename + "[.]" + GRAPHICS_EXT, true));
            }

            return ret;
        }
    }

    /**
     * The data is ignored: every file in the type's single directory belongs to the component.
     */
    private abstract static class AllDirSingleLocComponentType extends SingleLocComponentType<Object> {
        AllDirSingleLocComponentType(String name) {
            super(name);
        }
        
        @Override protected String getComponentPattern(Object data) {
            return ".*";
        }
    }

    /**
     * The data is ignored: every file in each of the type's directories belongs to the component.
     */
    private abstract static class AllDirMultiLocComponentType extends MultiLocComponentType<Object> {
        AllDirMultiLocComponentType(String name) {
            super(name);
        }

        @Override protected String getComponentPattern(Object data) {
            return ".*";
        }
    }

    /**
     * Takes everything under both graphics and resources.
     */
    private static class AllGraphicsComponentType extends AllDirMultiLocComponentType {
        AllGraphicsComponentType() {super("ALL_GRAPHICS");}

        @Override protected String[] getDirectoryNames() {
            return new String[] {GRAPHICS_DIR, RESOURCES_DIR};
        }
    }

    /**
     * Takes everything under both programs and m68.
     */
    private static class AllProgramsComponentType extends AllDirMultiLocComponentType {
        AllProgramsComponentType() {super("ALL_PROGRAMS");}

        @Override protected String[] getDirectoryNames() {
            return new String[] {PROGRAMS_DIR, M68_DIR};
        }
    }

    private static class AllViewsComponentType extends AllDirSingleLocComponentType {
        AllViewsComponentType() {super("ALL_VIEWS");}

        @Override protected String getDirectoryName() {
            return VIEWS_DIR;
        }
    }

    /**
     * Takes everything under the "extras" directory.
     */
    private static class AllExtrasComponentType extends AllDirSingleLocComponentType {
        AllExtrasComponentType() {super("ALL_EXTRAS");}

        @Override protected String getDirectoryName() {
            return "extras";
        }
    }
}
