package com.callazo.green.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Properties that additionally builds nested hashtables from dotted property names.
 */
public class PropertyHash extends Properties
{
   /**
    * Maps each name segment to a nested Hashtable, and the last segment to the property value; for
    * example "a.b.c=1" yields baseHash[a][b][c] = "1".
    */
   public Hashtable baseHash;

   private static final CJTrace trace = new CJTrace(PropertyHash.class);

   public PropertyHash()
   {
      baseHash = new Hashtable();
   }

   public PropertyHash(Properties defaults)
   {
      super(defaults);
      baseHash = new Hashtable();
   }

   @Override
   public void load(InputStream inStream) throws IOException
   {
      // Entries from the defaults are also walked, because propertyNames includes them.
      super.load(inStream);

      // Names are added to the same tree on every load, so loading again adds to or replaces
      // entries from earlier loads.
      Enumeration en = propertyNames();
      while (en.hasMoreElements())
      {
         String nextName = (String)en.nextElement();

         // handle the "dotted" names
         StringTokenizer toker = new StringTokenizer(nextName, ".", false);
         Hashtable currentHash = baseHash;
         while (toker.hasMoreTokens())
         {
            String nextLevel = toker.nextToken();
            if (toker.hasMoreTokens())
            {
               // not the last token: descend into (or create) the nested hash
               Object nextEntry;
               nextEntry = currentHash.get(nextLevel);

               if (nextEntry == null)
               {
                  nextEntry = new Hashtable();
                  currentHash.put(nextLevel, nextEntry);
               }
               try
               {
                  // If a name is both a leaf and a prefix, such as "a=1" with "a.b=2", a name
                  // whose branch reaches the string is skipped; which one depends on enumeration
                  // order.
                  Hashtable nextHash = (Hashtable)nextEntry;
                  currentHash = nextHash;
               }
               catch (ClassCastException err)
               {
                  if (trace.general) trace.error("non - hash entry encountered in hashtable");
                  break;
               }
            }                 // end of "if" clause
            else
            {
               // last token: add the property now...
               currentHash.put(nextLevel, getProperty(nextName));
            }
         }                   // end of "while toker" loop
      }                      // end of "Enumeration" loop
   }

   public Hashtable getHash(String path)
   {
      // A null or empty path returns the root hash itself.
      if (path == null) path = "";
      StringTokenizer toker = new StringTokenizer(path, ".", false);
      Hashtable currentHash = baseHash;
      while (toker.hasMoreTokens())
      {
         String nextLevel = toker.nextToken();
         Object nextEntry = currentHash.get(nextLevel);
         if (nextEntry == null)
         {
            if (trace.general) trace.error("Bad path to hash - '" + nextLevel + "' doesn't exist");
            return null;
         }
         try
         {
            // A path ending at a leaf value cannot be resolved; getHash returns tables only, never
            // property values.
            Hashtable nextHash = (Hashtable)nextEntry;
            currentHash = nextHash;
         }
         catch (ClassCastException err)
         {
            if (trace.general) trace.error("Bad path to hash - '" + nextLevel + "' isn't a hash");
            return null;
         }
      }
      return currentHash;
   }
}
