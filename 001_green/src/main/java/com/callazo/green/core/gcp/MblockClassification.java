/*
 * Defines a fixed set of microblock classification constants, each a NumericConstant pairing a
 * small numeric id with a lowercase name.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.common.NumericConstant;

/***********************************************
 * Java constant class for mblock classifications
 ***********************************************/
public class MblockClassification extends NumericConstant
{
  /**
   * Private, so the five instances below are the only classifications; the superclass takes the
   * name first and the id second, the reverse of this constructor.
   */
  private MblockClassification(int id, String name)
  {
    super(name, id);
  }

  /***********************************************
   * core one-time constructors for microblock classifications
   ***********************************************/
  public static final MblockClassification MBLOCK_COMMON  = new MblockClassification(0, "mblock_common");
  public static final MblockClassification MBLOCK_EXECB   = new MblockClassification(1, "mblock_execb");
  public static final MblockClassification MBLOCK_CMNET   = new MblockClassification(2, "mblock_cmnet");
  public static final MblockClassification MBLOCK_MODELED = new MblockClassification(3, "mblock_modeled");
  public static final MblockClassification MBLOCK_PRIVATE = new MblockClassification(4, "mblock_private");
}
