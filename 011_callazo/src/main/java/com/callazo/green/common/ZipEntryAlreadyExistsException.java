/*
 * ZipException subtype with an empty and a message constructor, so callers can catch this case
 * apart.
 */
package com.callazo.green.common;

import java.util.zip.ZipException;

public class ZipEntryAlreadyExistsException extends ZipException
{
  public ZipEntryAlreadyExistsException()
  {
  }

  public ZipEntryAlreadyExistsException(String s)
  {
    super(s);
  }
}
