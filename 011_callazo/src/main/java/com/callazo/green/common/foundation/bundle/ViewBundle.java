/*
 * Graphic-type bundle that loads from a stream or a file. Given a null stream, it starts empty
 * with a new marker made for the Views identity. A static helper reads a file's last-modified date
 * from its serialized view info and skips S37 and KPD files.
 */
package com.callazo.green.common.foundation.bundle;

import com.callazo.green.common.FileType;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.common.foundation.permissions.TemplateMarker;
import com.callazo.green.common.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.common.foundation.serialize.SourceType;
import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;

public class ViewBundle extends AbstractBundle {
    public ViewBundle(InputStream inputStream, SignedZipStreamInputterInteraction interaction) throws Exception {
        if(inputStream != null){
            initialize(inputStream, interaction);
        }else{
            // No data is read, so a fresh marker instance is built for getSourceType. Because
            // getSourceType is overridden, BacviewBundle gets a Bacview marker here.
            TemplateMarker templateMarker = Manager.createMarker(getProcessIdentity());
            marker = templateMarker.getMarkerInstance(getSourceType());
        }
    }

    /**
     * Does no initialization, which leaves the subclass constructor to call initialize itself, as
     * BacviewBundle's file constructor does.
     */
    protected ViewBundle() {

    }

    public ViewBundle(File file, SignedZipStreamInputterInteraction interaction) throws Exception {
        initialize(file, interaction);
    }

    @Override
    protected ProcessIdentity getProcessIdentity() {
        return ProcessIdentity.Views;
    }

	/**
	 * Returns null for S37 and KPD files. Any other file is parsed into a SerializedViewInfo, and
	 * its lastModifiedDate field is returned as read.
	 */
	public static Calendar getLastModifiedDate(File file){
        if (!FileType.S37.isThisType(file) && !FileType.KPD.isThisType(file)) {
		    SerializedViewInfo viewInfo = new SerializedViewInfo();
		    viewInfo.readInfo(file);
		    return viewInfo.lastModifiedDate;
        }
        return null;
	}

    @Override
    public SourceType getSourceType() {
        return SourceType.Graphic;
    }
}
