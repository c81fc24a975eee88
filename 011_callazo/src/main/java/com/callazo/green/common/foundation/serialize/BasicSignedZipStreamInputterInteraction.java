/*
 * Records the result of signature checks: noSignaturesFound marks the stream invalid, while a
 * mismatch only adds the entry name to the list and leaves isValid unchanged.
 */
package com.callazo.green.common.foundation.serialize;

import java.util.ArrayList;
import java.util.List;

public class BasicSignedZipStreamInputterInteraction implements SignedZipStreamInputterInteraction
{
    protected boolean isValid = true;
    protected List<String> failedSignatures = new ArrayList<String>();

    public BasicSignedZipStreamInputterInteraction()
    {}

    public void noSignaturesFound()
    {
        isValid = false;
    }

    public void signatureMismatch(String failedSigFileEntryName)
    {
        failedSignatures.add(failedSigFileEntryName);
    }

    public boolean isValid()
    {
        return isValid;
    }

    public List<String> getFailedSignatures() {
        return failedSignatures;
    }

}
