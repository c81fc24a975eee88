package com.callazo.green.core.upgrade.sr7.step;

import com.callazo.green.common.FileHelper;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.upgrade.Step;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/*
Removes the "memory.prune.defs  = -1" line from the system.properties file.
 */
public class UpdateSystemPropertiesStep implements com.callazo.green.core.upgrade.Step {

  public void execute() {
    File systemProperties = new File(Core.getSystemDirectory(), "system.properties");
    File tmpProperties = new File(Core.getSystemDirectory(), "tmp.properties");
    boolean keepTmp = false;

    try {
      String line;
      BufferedReader br = new BufferedReader(new FileReader(systemProperties));
      BufferedWriter bw = new BufferedWriter(new FileWriter(tmpProperties));

      // Only an exact match is dropped, with two spaces before "="; other spacing stays.
      while ((line = br.readLine()) != null) {
        // Skip over the "memory.prune.defs = -1" line if it exists
        if (!line.equals("memory.prune.defs  = -1")) {
          bw.write(line);
          bw.newLine();
        }
      }
      // Close up shop for input and output streams
      br.close();
      bw.close();

      // Replace the system.properties with the edited tmp.properties
      systemProperties.delete();
      keepTmp = true;
      if (!tmpProperties.renameTo(systemProperties)) {
        // If a simple rename fails, then fallback to copying
        FileHelper.fileCopy(tmpProperties, systemProperties, true, false);
      }
      keepTmp = false;

    } catch (IOException e) {
      // We could not write to the system.properties or tmp.properties files.
      // We'll just let it go -- there isn't much we can do here.
    } finally {
      // Make sure to clean up after ourselves, unless tmp.properties holds the only copy.
      if (!keepTmp) {
        tmpProperties.delete();
      }
    }
  }
}
