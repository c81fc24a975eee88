/*
 * Being an IOException, it lands in canApply's IOException catch, which reports an unreadable
 * update file.
 */
package com.callazo.green.update.manifest;

import java.io.IOException;

public class ManifestException extends IOException {
    public ManifestException(String desc){
        super(desc);
    }

    public ManifestException(String desc, Throwable cause){
        super(desc, cause);
    }
}
