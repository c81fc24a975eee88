/*
 * Updates the report folders under the system directory. It deletes two old report directories,
 * then unzips the packaged equipmentsources report archive into that report's folder.
 */
package com.callazo.green.core.upgrade.sr7.step;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileHelper;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class UpdateAdhocReportsStep implements Step {
  public void execute() {
    final File systemDir = Core.getSystemDirectory();

    //Remove old alertids reports - will be replaced by equipmentsources
    File alertIds = new File(systemDir, "reports/alertids");
    // Each delete is guarded by isDirectory, so a missing or already removed folder is skipped and
    // the step can be rerun.
    if (alertIds.isDirectory()) {
      FileHelper.deleteDirectory(alertIds);
    }

    //Remove old totalizerlinks reports - will be replaced by equipmentsources
    File totLinks = new File(systemDir, "reports/totalizerlinks");
    if (totLinks.isDirectory()) {
      FileHelper.deleteDirectory(totLinks);
    }

    //Extract the new report
    File eqSourcesDir = new File(systemDir, "reports/equipmentsources");
    // Extraction happens only when the target folder already exists and the archive is present in
    // the product's extras. Otherwise nothing new is written.
    if (eqSourcesDir.isDirectory()) {
      File eqSourceZip = new File(CJProduct.baseDir, "extras/web/reports/equipmentsources.report");
      if (eqSourceZip.exists()) {
        try {
          FileHelper.extractAllFilesFromZip(new ZipFile(eqSourceZip), eqSourcesDir);
        } catch (IOException e) {
          e.printStackTrace();
          throw new UpgradeFailedException(e.getMessage(), e);
        }
      }
    }
  }
}
