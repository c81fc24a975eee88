package com.callazo.green.common;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * A property file updated in place keeps the values it is given, as loading it back shows.
 */
public class FileHelperPropertyFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void windowsPathReadsBackUnchanged() throws Exception {
        // newFile creates an empty file, so loading it starts with no properties.
        File file = folder.newFile("local.properties");
        Properties props = FileHelper.loadPropertyFile(file);
        // Backslash is the escape character in a properties file. Each one must be written escaped
        // to load back unchanged.
        props.setProperty("system_directory", "C:\\callazo\\systems\\main");
        FileHelper.updatePropertyFile(file, props);
        assertEquals("C:\\callazo\\systems\\main", FileHelper.loadPropertyFile(file).getProperty("system_directory"));
    }
}
