/*
 * Holds one shared set of helper implementations (file, launcher, product, JDOM and XML) that
 * callers install with setters and read back with getters. The instance is built once, when
 * getInstance first runs. Each getter returns whatever was last set, or null if nothing was, so
 * each wrapper must be installed before any code reads it.
 */
package com.callazo.green.update.wrapper;

public class WrapperManager {

    FileHelperWrapper fileHelperWrapper;
    MonitoredLauncherWrapper monitoredLauncherWrapper;
    CJProductWrapper productWrapper;
    
    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private WrapperManager() {
    }

    JDomHelperWrapper jDomHelperWrapper;
    /**
     * The JVM initializes this class, and so constructs INSTANCE, only when getInstance first
     * touches it.
     */
    private static class WrapperManagerHolder {
        public static final WrapperManager INSTANCE = new WrapperManager();
    }

    public static WrapperManager getInstance() {
        return WrapperManagerHolder.INSTANCE;
    }

    public FileHelperWrapper getFileHelperWrapper() {
        return fileHelperWrapper;
    }

    public void setFileHelperWrapper(FileHelperWrapper fileHelperWrapper) {
        this.fileHelperWrapper = fileHelperWrapper;
    }

	public MonitoredLauncherWrapper getMonitoredLauncherWrapper() {
		return monitoredLauncherWrapper;
	}

	public void setMonitoredLauncherWrapper(MonitoredLauncherWrapper monitoredLauncherWrapper) {
		this.monitoredLauncherWrapper = monitoredLauncherWrapper;
	}

	public CJProductWrapper getProductWrapper() {
		return productWrapper;
	}

	public void setProductWrapper(CJProductWrapper productWrapper) {
		this.productWrapper = productWrapper;
	}

    public JDomHelperWrapper getjDomHelperWrapper() {
        return jDomHelperWrapper;
    }

    public void setjDomHelperWrapper(JDomHelperWrapper jDomHelperWrapper) {
        this.jDomHelperWrapper = jDomHelperWrapper;
    }

    XMLHelperWrapper xmlHelperWrapper;
    public XMLHelperWrapper getXmlHelperWrapper() {
        return xmlHelperWrapper;
    }
    public void setXmlHelperWrapper(XMLHelperWrapper xmlHelperWrapper) {
        this.xmlHelperWrapper = xmlHelperWrapper;
    }
    

}
