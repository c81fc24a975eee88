/*
 * Shows items translated through LanguageInfo. The renderer draws them, and getItemAt wraps each
 * item in an I18nDecorator whose toString returns languageInfo.getText of the item's text, so the
 * width measurement in BetterSizedComboBox uses the translated strings.
 */
package com.callazo.green.toolscommon.properties.swing.fields.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;

public class I18nComboBoxBetterSizedPopup extends BetterSizedComboBox
  {
  private LanguageInfo languageInfo;

  public I18nComboBoxBetterSizedPopup(LanguageInfo languageInfo)
    {
    this.languageInfo = languageInfo;

    setRenderer(new I18nRenderer(languageInfo));
    }

  public Object getItemAt(int index)
    {
    Object itemAt = super.getItemAt(index);
    // A new wrapper is created on every call; getDecorated returns the underlying model item.
    return new I18nDecorator(itemAt);
    }

  public void setSelectedItem(Object anObject)
    {
    
    super.setSelectedItem(anObject);
    }

  public class I18nDecorator
    {
    Object decorated;

    private I18nDecorator(Object decorated)
      {
      this.decorated = decorated;
      }

    public Object getDecorated()
      {
      return decorated;
      }

    public String toString()
      {
      return languageInfo.getText(decorated.toString());
      }
    }
  }
