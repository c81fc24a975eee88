/*
 * Base for a component library that is opened either to insert components or to extract them. Each
 * public method first checks the open mode and throws IllegalStateException on a mismatch.
 * Insertion resolves a component's files through its ComponentType, drops files already added, and
 * hands each one to the subclass with a library name from createLibName. Extraction iterates
 * components and calls the subclass's extractComponent. The reconciling variant skips files
 * already on disk that the subclass does not accept as reconciled.
 */
package com.callazo.green.core.proxy.library;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public abstract class Library implements LibraryInserter, LibraryExtractor {
    private static final CJTrace trace = new CJTrace(Library.class);

    public static class Type extends Constant {public Type(String stringForm) {super(stringForm);}}
    public static final Type LIBRARY_TYPE = new Type("library");
    public static final Type AUTOLIB_TYPE = new Type("autolib");
    public static final Type SYSFRAG_TYPE = new Type("sysfrag");

    protected static class OpenMode extends Constant {public OpenMode(String stringForm) {super(stringForm);}}
    public static final OpenMode READ_MODE = new OpenMode("READ_MODE");
    public static final OpenMode WRITE_MODE = new OpenMode("WRITE_MODE");

    protected Type type;
    protected OpenMode mode;
    /**
     * Holds the canonical File of every file inserted so far during this library's lifetime,
     * across all insertComponent calls.
     */
    protected Set newComponents = new TreeSet();

    protected Library(Type type, OpenMode mode) {
        this.type = type;
        this.mode = mode;
    }

    public Type getType() {
        return type;
    }

    /**
     * Any exception while finding the files, for example an I/O error, is logged when tracing is
     * on and is rethrown wrapped in LibraryCreationException, with the cause kept.
     */
    public void insertComponent(ComponentType type, String name) throws LibraryCreationException {
        List files;
        try {
            files = type.findFiles(name);
        } catch (Exception e) {
            String msg = "Error attempting to insert component " + type + ":" + name;
            if (trace.on) {
                trace.error(msg, e);
            }
            throw new LibraryCreationException(msg, e);
        }

        insertComponent(type, name, files);
    }

    public void insertComponent(ComponentType type, String name, List files) throws LibraryCreationException {
        // This check sits outside the try block, so a wrong mode surfaces as IllegalStateException
        // rather than being wrapped.
        if (mode != WRITE_MODE)
            throw new IllegalStateException("This method requires the library be opened in write mode");

        try {
            for (Object o : files) {
                File file = (File) o;
                // Canonical form makes two different paths to the same file, such as "a/../b.obj"
                // and "b.obj", count as one.
                File conFile = file.getCanonicalFile();

                // the set prevents us from inserting the same file twice
                if (newComponents.add(conFile))
                    insertComponent(new Component(type, name, conFile.getPath(),
                            createLibName(type, conFile.getPath())));
            }
        } catch (Exception e) {
            String msg = "Error attempting to insert component " + type + ":" + name;
            if (trace.on) {
                trace.error(msg, e);
            }
            throw new LibraryCreationException(msg, e);
        }
    }

    /**
     * Components are extracted in list order, and the first failure propagates, leaving the rest
     * unextracted.
     */
    public void extractComponents(List componentList) throws LibraryExtractionException {
        if (mode != READ_MODE)
            throw new IllegalStateException("This method requires the library be opened in read mode");

        for (Object aComponentList : componentList) {
            Component comp = (Component) aComponentList;
            extractComponent(comp);
        }
    }

    /**
     * Returns the components that were left unextracted. An empty list means every component was
     * written.
     */
    public List extractAndReconcileComponents() throws LibraryExtractionException {
        if (mode != READ_MODE)
            throw new IllegalStateException("This method requires the library be opened in read mode");

        List unreconciledComps = new ArrayList();

        for (Object o : getAllComponents()) {
            Component comp = (Component) o;

            File file = new File(comp.getRealName());
            // A component is extracted when its file is missing, or when it is present and the
            // subclass reports it reconciled with the library entry. Otherwise the existing file
            // is left untouched and reported.
            if (!file.exists() || isComponentReconciled(file, comp.getLibName()))
                extractComponent(comp);
            else
                unreconciledComps.add(comp);
        }

        return unreconciledComps;
    }

    public abstract void commit() throws LibraryCreationException;

    public abstract void close();

    protected abstract List getAllComponents();

    protected abstract boolean isComponentReconciled(File file, String libName);

    protected abstract void insertComponent(Component component) throws LibraryCreationException;

    protected abstract void extractComponent(Component component) throws LibraryExtractionException;

    protected abstract String createLibName(ComponentType type, String realName);

    protected abstract String createRealName(ComponentType type, String libName);

    /**
     * Pairs a component's type and name with one file's real path and library name. A multi-file
     * component produces one Component per file.
     */
    public static class Component implements Comparable {
        private ComponentType type;
        private String name;
        private String realName;
        private String libName;

        Component(ComponentType type, String name, String realName, String libName) {
            this.type = type;
            this.name = name;
            this.realName = realName;
            this.libName = libName;
        }

        public ComponentType getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        String getRealName() {
            return realName;
        }

        String getLibName() {
            return libName;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Component))
                return false;
            Component co = (Component) o;

            // Only the type and name count, so two Components for different files of the same
            // component are equal and share a hash code.
            return (co.type.equals(type) && co.name.equals(name));
        }

        @Override
        public int hashCode() {
            return type.hashCode() + name.hashCode();
        }

        public int compareTo(Object o) {
            Component co = (Component) o;

            // Compares the other component against this one, so sorting orders by type name and
            // then by name, both in descending order.
            int result = co.type.compareTo(type);
            if (result != 0)
                return result;
            else
                return co.name.compareTo(name);
        }
    }
}
