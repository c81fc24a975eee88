package com.callazo.green.common.foundation.serialize.view;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class SerializedViewInfoTest {
    @Test(expected = IOException.class)
    public void writingTheInfoToAClosedZipFails() throws Exception {
        ZipOutputStream zip = new ZipOutputStream(new ByteArrayOutputStream());
        zip.close();
        new SerializedViewInfo().writeInfo(zip);
    }
}
