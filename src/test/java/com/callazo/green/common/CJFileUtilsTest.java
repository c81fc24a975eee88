package com.callazo.green.common;

import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

public class CJFileUtilsTest {
    @Test
    public void aSiblingWhosePathBeginsWithTheParentsIsNoDescendant() {
        assertFalse(CJFileUtils.isDescendantOfFile(new File("/data/views"), new File("/data/views-old/a.xml")));
    }
}
