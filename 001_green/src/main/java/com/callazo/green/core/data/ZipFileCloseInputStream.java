package com.callazo.green.core.data;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

/**
 * Input stream that also closes the owning zip file when it is closed.
 */
public class ZipFileCloseInputStream extends FilterInputStream
{
    private ZipFile zfile = null;

    /**
     * The zip file given here is closed along with the stream, so the caller must not close it
     * separately or use it afterwards. A null zfile is allowed.
     */
    public ZipFileCloseInputStream(InputStream is, ZipFile zfile)
    {
        super(is);
        this.zfile = zfile;
    }
    @Override
    public void close() throws IOException
    {
        // The entry stream is closed before its zip file. If this close throws, the zip file stays
        // open.
        super.close();
        if (zfile != null)
            zfile.close();
    }
}
