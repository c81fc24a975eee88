// Stand-in for install4j's com.install4j.api.windows.WinFileSystem, not the real thing.
// A Start menu entry is written as a small ".lnk.txt" file naming its target under the
// folder given by the setting install4j.startMenuDir (default: <user.home>/StartMenu).
package com.install4j.api.windows;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class WinFileSystem
{
    public static File createStartMenuEntry(String programGroup, String entryName, File target, boolean allUsers, File iconFile) throws IOException
    {
        // allUsers is ignored here, while install4j then uses the all-users Start menu.
        File startMenu = new File(System.getProperty("install4j.startMenuDir", System.getProperty("user.home") + File.separator + "StartMenu"));
        File entry = new File(new File(startMenu, programGroup), entryName + ".lnk.txt");
        entry.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(entry)) {
            writer.write("target=" + target.getAbsolutePath() + "\n");
            if (iconFile != null) {
                writer.write("icon=" + iconFile.getAbsolutePath() + "\n");
            }
        }
        return entry;
    }
}
