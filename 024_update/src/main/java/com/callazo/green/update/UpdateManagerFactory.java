package com.callazo.green.update;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJIoUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.XMLHelper;
import com.callazo.green.common.ZipUtils;
import com.callazo.green.common.launcher.MonitoredLauncher;
import com.callazo.green.update.wrapper.CJProductWrapper;
import com.callazo.green.update.wrapper.FileHelperWrapper;
import com.callazo.green.update.wrapper.JDomHelperWrapper;
import com.callazo.green.update.wrapper.MonitoredLauncherWrapper;
import com.callazo.green.update.wrapper.WrapperManager;
import com.callazo.green.update.wrapper.XMLHelperWrapper;
import com.callazo.launcher.LaunchException;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NotNull;

public class UpdateManagerFactory {
    /**
     * Static access only; this class is never instantiated.
     */
    private UpdateManagerFactory(){}

    /**
     * Built once during class initialization; if construction throws, the class fails to
     * initialize and every later use of this factory fails as well.
     */
    private static final UpdateManager MANAGER = makeSingletonInstance();

    /**
     * Never null, because any failure during construction is rethrown instead of returned.
     */
    @NotNull
    public static UpdateManager getSingletonInstance(){
        return MANAGER;
    }

    @NotNull
    private static UpdateManager makeSingletonInstance(){
        try {
            // Register the helper wrappers, then load the implementation by name.
            final WrapperManager wrapperManager = WrapperManager.getInstance();
            // Each wrapper only forwards to the matching common helper, so the update code behaves
            // exactly as those helpers do.
            wrapperManager.setFileHelperWrapper(new FileHelperWrapper() {

                public void deleteDirectory(final File directory) {
                    CJFileUtils.deleteDirectory(directory);
                }

                public void fileCopy(final File inputFile, final File destFile, final boolean overwrite,
                                     final boolean mkdirs) throws IOException {
                    CJFileUtils.fileCopy(inputFile, destFile, overwrite, mkdirs);
                }

                public boolean extractEntryToFile(final String entryPath, final InputStream zipStream,
                                                  final File destFile, final boolean overwrite) {
                    return ZipUtils.extractEntryToFile(entryPath, zipStream, destFile, overwrite);
                }

                public void closeQuiet(final Closeable closeable) {
                    CJFileUtils.closeQuiet(closeable);
                }

                public void delete(final File file) throws IOException{
                    CJFileUtils.delete( file );
                }

                 public InputStream getStreamFromFile(final File inStrFile) throws IOException{
                    return CJIoUtils.getStreamFromFile(inStrFile);
                }
            });
            wrapperManager.setjDomHelperWrapper(new JDomHelperWrapper() {

                public Element addChild(final Element parent, final String name) {
                    return JDomHelper.addChild(parent, name);
                }

                public Element addChildWithText(final Element parent, final String name, final String value) {
                    return JDomHelper.addChildWithText(parent, name, value);
                }

                public Element replaceChildWithText(final Element parent, final String name, final String value) {
                    return JDomHelper.replaceChildWithText(parent,name,value);
                }

            });
            wrapperManager.setMonitoredLauncherWrapper(new MonitoredLauncherWrapper() {
                // Returns the launched VM's int result and fills the given out and err buffers;
                // InterruptedException passes through unchanged.
                public int execVMForJar(String jarName, final String jvmArgs, String args, final StringBuffer outBuffer, final StringBuffer errBuffer) throws IOException, InterruptedException {
                    try {
                        return MonitoredLauncher.execVMForJar(jarName, jvmArgs, args, outBuffer, errBuffer);
                    } catch (LaunchException e) {
                        // The wrapper's signature declares only IOException and
                        // InterruptedException, so a LaunchException is wrapped in an IOException
                        // with the original kept as its cause.
                        throw new IOException(e);
                    }
                }

                public void logError(String message) {
                    MonitoredLauncher.logError(message);
                }

                public void logError(String message, Throwable t) {
                    MonitoredLauncher.logError(message, t);
                }
            });
            wrapperManager.setProductWrapper(new CJProductWrapper() {
                public void logFault(String message, Throwable t) {
                    CJProduct.logFault(message, t);
                }

                public String getBuildVersion() {
                    return CJProduct.getBuildVersion();
                }

                public String getDistInstallPair() {
                    return CJProduct.getDistInstallPair();
                }

                public File getBaseDir() {
                    return CJProduct.getBaseDir();
                }

                public boolean isDeveloperIgnoreOverride() {
                    return CJProduct.isDeveloperIgnoreOverride();
                }

                public File getBinDir() {
                    return CJProduct.getBinDir();
                }

                public int getServerRevision() {
                    return CJProduct.getServerRevision();
                }

                public File getPropertiesDir() {
                    return CJProduct.getPropertiesDir();
                }
            });

            wrapperManager.setXmlHelperWrapper(new XMLHelperWrapper() {
                public String getSaxParser() {
                    // This returns a fixed parser class name instead of asking XMLHelper, so that
                    // parser class must be on the classpath of whatever uses it.
                    return "org.apache.xerces.parsers.SAXParser";
                }

                public Document JDOMParse(final InputStream inputStream) throws JDOMException, IOException {
                    return XMLHelper.JDOMParse(inputStream);
                }
            });
            // The wrappers must all be registered before this load, because the implementation
            // reaches the common helpers only through the WrapperManager. Loading by name keeps
            // this class free of a compile-time link to the implementation.
            final Class<?> managerClass = Class.forName("com.callazo.green.update.UpdateManagerImpl");
            // Class.newInstance needs an accessible no-argument constructor and passes on any
            // checked exception that constructor throws without wrapping it.
            return (UpdateManager) managerClass.newInstance();
        } catch (Exception e) {
            // Any failure, whether in registering the wrappers, finding the class, or creating or
            // casting the instance, is rethrown unchecked with its cause kept.
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
