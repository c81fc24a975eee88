/*
 * Holds UI helpers for permission screens; its nested file filter limits a Swing file chooser to
 * directories, so the user can browse, and to files whose names end in ".key", with a localized
 * description.
 */
package com.callazo.green.common.ui.permissions;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class UIConstants {

    public static class KeyFileFilter extends FileFilter {
        private LanguageInfo languageInfo;

        public KeyFileFilter(LanguageInfo languageInfo){
            this.languageInfo = languageInfo;
        }

        public boolean accept(File f) {
            // The suffix check is case-sensitive, so "a.KEY" is rejected.
            return f.getName().endsWith(".key") ||
                f.isDirectory();
        }

        public String getDescription() {
            return languageInfo.getText("permissionskeybuilider.key.filefilter.title");
        }
    }

}
