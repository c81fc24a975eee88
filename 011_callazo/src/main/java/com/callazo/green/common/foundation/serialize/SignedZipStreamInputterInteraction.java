package com.callazo.green.common.foundation.serialize;

import java.util.List;

/**
 * Inputters call noSignaturesFound when the signatures cannot be loaded, and signatureMismatch for
 * each entry whose hash fails.
 */
public interface SignedZipStreamInputterInteraction
{
    public void noSignaturesFound();

    public void signatureMismatch(String entryName);

    /*
        isValid
        Returns the status of the archive.  If all the signatures matched the entries then true
        will be returned.  Otherwise, false will be returned.
    */
    public boolean isValid();

    public List<String> getFailedSignatures();
}
