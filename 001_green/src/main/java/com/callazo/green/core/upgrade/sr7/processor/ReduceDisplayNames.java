package com.callazo.green.core.upgrade.sr7.processor;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;

/**
 * Removes per-language display name attributes that equal the mapped entity text, so they fall
 * back to the definition.
 */
public class ReduceDisplayNames implements Processor {
  private static final CJTrace trace = new CJTrace(ReduceDisplayNames.class);
  private Properties langMappings;
  public ReduceDisplayNames(Element sourceElem) {
    langMappings = new Properties();
    String mappingsFile = sourceElem.getTextTrim();
    FileInputStream fis = null;
    try {
      // The mappings path is resolved against the product base directory; a missing or unreadable
      // file stops the upgrade during construction.
      fis = new FileInputStream(new File(CJProduct.baseDir, mappingsFile));
      langMappings.load(fis);
    } catch (FileNotFoundException e) {
      throw new UpgradeFailedException("Exception opening display name entity mappings \"" + mappingsFile + "\".  Reason: " + e.getMessage());
    } catch (IOException e) {
      throw new UpgradeFailedException("Exception reading display name entity mappings \"" + mappingsFile + "\".  Reason: " + e.getMessage());
    } finally {
      FileHelper.closeQuiet(fis);
    }
  }

  public void execute(CoreNode node) {
    // Without an entity key there is nothing to compare against, so the node is skipped.
    if (!node.hasAttribute(CoreNode.DISPLAY_NAME_KEY))
      return;

    List attrs = node.getAttributes();
    // Indexes attrs.get(i) while clearing attributes inside the loop, which relies on
    // getAttributes returning a list that clearAttribute does not shrink.
    for (int i = 0; i < attrs.size(); i++) {
      NodeAttribute na = (NodeAttribute) attrs.get(i);
      if (na.getBaseAttribute() == CoreNode.DISPLAY_NAME) { // If this is a display name attribute
        String dispVal = node.getAttribute(na).trim();
        String lang = na.getLanguage();

        String dispKey = node.getAttribute(CoreNode.DISPLAY_NAME_KEY);  // ... get its entity key
        // For example, key "zone_temp" and lang "fr" give "zone_temp_fr".
        String langKey = dispKey +"_"+lang;  // Build the lang-specific part of the key -- the part that varies
        

        // If there is an entity string specific to the attribute's language then use that as the mapping string,
        // otherwise, for "en" and "en_INT", use key with _ replaced by ' '
        String mapVal = langMappings.getProperty(langKey);
        if ((mapVal == null) && (lang.equals("en") || lang.equals("en_INT"))) {
          // For example, "zone_temp" with no "en" entry maps to "zone temp".
          mapVal = dispKey.replace('_',' ');
        }

        if (mapVal == null) {
          // The display name is not changed here; the missing mapping is only reported.
          UpgradeUtility.getUpgradeContext().getReporter().reportMessage("    Cannot find display name mapping for "+langKey+" at " + node);
        } else if (mapVal.equalsIgnoreCase(dispVal)) {
          // if this display name value matches the mapping, then remove the attribute (no need to have it built into the definition).
          node.clearAttribute(na);
        } else {
          // Just keep the attibute value as specified
          if (trace.verbose)
            trace.info("Not touching "+na+" from " + node);
        }
      }
    }
  }
}
