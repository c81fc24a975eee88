package com.callazo.green.common;

import java.io.File;

/**
 * The product's directories for the parts that need only them; they are those CJProduct was
 * initialised with.
 */
public class CJProductDirectories
{
   /**
    * Delegates each time; nothing is cached here.
    */
   public static File getBaseDir()
   {
      return CJProduct.getBaseDir();
   }

   public static File getResourcesDir()
   {
      return CJProduct.getResourcesDir();
   }
}
