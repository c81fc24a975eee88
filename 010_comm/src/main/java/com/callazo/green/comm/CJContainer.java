package com.callazo.green.comm;

/**
 * This is a place holder base class for all objects created for the comm
 * interface. 
 */
public abstract class CJContainer
{
  
  /**
   * Constructs a CJContainer object. 
   */
  public CJContainer()
  {
  }

}
