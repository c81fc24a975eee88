package com.callazo.green.update;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Manages an update information file.  The update info file stores
 * information about past updates and a patch history for each
 * product patch that as been applied.
 * 
 */
public interface UpdateInfoManager
{
    /**
     * Indicates whether or not the update info file exists.
     * 
     * @return true if the update info file exists.
     */
    public boolean updateInfoFileExists();
    
    /**
     * Returns an input stream for the update info file or null if
     * it does not exist.
     * 
     * @return an input stream for the update info file.
     */
    public InputStream getInputStream();
    
    /**
     * Returns an output stream to use when writing the update info file.
     * The output stream may be associated with a temporary file.
     * 
     * @return an output stream to use when writing the update info file.
     */
    public OutputStream getOutoutStream();
    
}
