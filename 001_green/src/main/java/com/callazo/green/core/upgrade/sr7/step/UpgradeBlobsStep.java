/*
 * Reuses the sr8 blob upgrade step as is and passes its configuration element through.
 */
package com.callazo.green.core.upgrade.sr7.step;

import org.jdom.Element;

public class UpgradeBlobsStep extends com.callazo.green.core.upgrade.sr8.step.UpgradeBlobsStep {

  public UpgradeBlobsStep(Element sourceElem)
  {
    super(sourceElem);
  }

}
