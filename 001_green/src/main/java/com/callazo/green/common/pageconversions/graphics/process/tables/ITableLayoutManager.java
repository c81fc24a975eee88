/*
 * Entry point that hands a table element over to layout processing.
 */
package com.callazo.green.common.pageconversions.graphics.process.tables;

import org.jdom.Element;

public interface ITableLayoutManager
{
    public void handleInitialProcessing(Element tableEntity);
}
