/*
 * Bundle that reports its source type as Bacview and, when built from a file, will not load an S37
 * or KPD file as a bundle. Stream input goes unchanged to the ViewBundle stream constructor.
 */
package com.callazo.green.common.foundation.bundle;

import com.callazo.green.common.FileType;
import com.callazo.green.common.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.common.foundation.serialize.SourceType;

import java.io.File;
import java.io.InputStream;

public class BacviewBundle extends ViewBundle{
	
	public BacviewBundle(InputStream inputStream, SignedZipStreamInputterInteraction interaction) throws Exception{
		super (inputStream, interaction);
	}
	
	public BacviewBundle(File file,SignedZipStreamInputterInteraction interaction) throws Exception{
        // A null or missing file skips the type check and reaches initialize unchanged.
        if (file !=null && file.exists()) {
            // legacy S37/KPD files are not bundles; treat them as missing
            boolean oldSchoolBACviewFile = FileType.S37.isThisType(file) || FileType.KPD.isThisType(file);
            if (oldSchoolBACviewFile) {
                file = null;
            }
        }
        // The file may be null here, either as passed by the caller or cleared by the legacy check
        // above.
        initialize(file, interaction);
    }

    @Override
    public SourceType getSourceType() {
        return SourceType.Bacview;
    }
}
