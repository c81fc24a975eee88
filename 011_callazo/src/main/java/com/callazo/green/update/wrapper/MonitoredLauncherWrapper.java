/*
 * Declares running a jar in a separate Java VM, with caller-supplied output buffers, plus error
 * logging.
 */
package com.callazo.green.update.wrapper;

import java.io.IOException;

public interface MonitoredLauncherWrapper {

    public int execVMForJar(String javaArgs, String jarPath, String jarArgs, StringBuffer stdErrBuf, StringBuffer stdIo)
			throws IOException, InterruptedException;
    
    void logError(String message);

    void logError(String message, Throwable throwable);
}
