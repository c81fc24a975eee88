/*
 * Contract for a style manager that takes CSS rules as a string or a file, is given class,
 * category, inline style and element context through push calls, and returns style ids for text
 * and controls.
 */
package com.callazo.green.common.pageconversions.graphics.process.styles;

import java.io.File;

import org.jdom.Element;

/**
 * Interface for the StyleManager implementation classes.
 *
 */
public interface IStyleManager {
    public void storeRules(String css) ;
    public void storeRules(File css) ;
    public String retrieveStyleIdForText();
    public String retrieveStyleIdForControl(Element control) ;
    public void pushClassInfo(String fullClassName);
    public void pushCategoryInfo(String category) ;
    public void pushStyleProperties(String styleProperties) ;
    public void pushIgnoreAbove() ;
    public void pushElementInfo(Element cjvElement) ;
    public void removeComboInfo();
    public int getBaseFontSize();
}
