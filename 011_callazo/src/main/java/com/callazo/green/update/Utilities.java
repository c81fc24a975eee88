package com.callazo.green.update;

import java.io.File;
import java.io.IOException;

public class Utilities {

  public static File getBaseDir() {
    // Based on the working directory, so results depend on where the process was started.
    return canonicalize(null, System.getProperty("user.dir"));
  }

  private static File canonicalize(File parent, String path) {
    final File file = new File(parent, path);

    try {
      return file.getCanonicalFile();
    } catch (IOException e) {
      // ignore (we just won't be canonical in this case)
    }
    return file;
  }
}
