package com.callazo.green.toolscommon.properties.swing.fields.components;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document that drops rejected characters from inserted text and keeps the accepted ones in order.
 */
public abstract class AbstractValidationDocument extends PlainDocument
  {
  /**
   * The builder is shared across calls, so inserts on this document must not run concurrently.
   */
  private StringBuilder builder = new StringBuilder();
  private boolean enableValidation = true;


  public AbstractValidationDocument()
    {
    }

  public boolean enableValidation()
    {
    return enableValidation;
    }

  public void enableValidation(boolean enableValidation)
    {
    this.enableValidation = enableValidation;
    }

  // Inserts only the characters of str that pass isValid(char), unless validation is disabled.

  public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
    {
    if (!enableValidation)
      {
      super.insertString(offs, str, a);
      }
    else
      {
      builder.setLength(0);  //reset the string builder for use.

      //iterate through each character in the inserted text and select only the valid characters.
      //the bad characters will be eliminated from the text string argument before
      //this method calls its parent implementation.
      for (int ii = 0; ii < str.length(); ++ii)
        {
        char aChar = str.charAt(ii);
        if (isValid(aChar))
          builder.append(aChar);
        }
      // If every character is rejected, an empty string is inserted, which leaves the text
      // unchanged.
      super.insertString(offs, builder.toString(), a);
      }
    }

  /**
   * Called for each inserted character while validation is enabled.
   */
  public abstract boolean isValid(char aChar);
  }
