/*
 * Builds extensions that each get their own class loader and keeps the list of those this manager
 * has started. createSimpleExtension pairs an Extension with a loader from the factory.
 * startExtension adds to the list before calling extensionStarted, and stopExtension calls
 * extensionStopping before removing. The list is changed only under the instance lock.
 */
package com.callazo.green.extensionsupport;

import com.callazo.green.common.CJProduct;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SimpleExtensionManager  extends ExtensionManager {
    private final ExtensionClassLoaderFactory classLoaderFactory;
    private final List<SimpleExtension> myStartedExtensions = new ArrayList<SimpleExtension>();

    public SimpleExtensionManager(String relativeRoot) {
        super(relativeRoot);
        classLoaderFactory = new ExtensionClassLoaderFactory("common", "webapp/WEB-INF", relativeRoot);
    }

    // supported types are looked up under the "supported/" prefix
    @Override
    protected boolean supportsType(String type, File fileOrDir) {
        return super.supportsType("supported/"+type, fileOrDir);
    }

    public SimpleExtension createSimpleExtension(Extension extension) throws Exception{
        // The manager's own class loader becomes the parent of each extension's loader.
        ClassLoader classLoader = classLoaderFactory.createClassLoader(SimpleExtensionManager.class.getClassLoader(), extension);
        return new SimpleExtension(extension, classLoader);
    }

    @Override
    public Extension getExtension(ClassLoader classloader) {
        // Only loaders implementing ExtensionAware yield an Extension; any other loader, null
        // included, gives null.
        return classloader instanceof ExtensionAware ? ((ExtensionAware)classloader).getExtension() : null;
    }

    public List<? extends SimpleExtension> getMyStartedExtensions(){
        // Returns a copy, so callers changing it never alter the tracked list.
        return new ArrayList<SimpleExtension>(myStartedExtensions);
    }

    public synchronized void startExtension(SimpleExtension simpleExtension){
        myStartedExtensions.add(simpleExtension);
        extensionStarted(simpleExtension);
    }

    public synchronized void stopExtension(SimpleExtension simpleExtension){
        extensionStopping(simpleExtension);
        myStartedExtensions.remove(simpleExtension);
    }

    public synchronized void startExtensions(Collection<Extension> extensions) {
        for (Extension extension : extensions) {
            try{
                // A failure in creating or starting one extension is logged, and the loop goes on
                // to the next.
                startExtension(createSimpleExtension(extension));
            }catch(Exception e){
                CJProduct.logFault("Failed to start extension '"+extension.getDisplayName()+"'", e);
            }
        }
    }

    /**
     * Passing myStartedExtensions itself would fail on removal mid-iteration, so pass a copy such
     * as getMyStartedExtensions().
     */
    public synchronized void stopExtensions(Collection<? extends SimpleExtension> simpleExtensions){
        for (SimpleExtension simpleExtension : simpleExtensions) {
            stopExtension(simpleExtension);
        }
    }
}
