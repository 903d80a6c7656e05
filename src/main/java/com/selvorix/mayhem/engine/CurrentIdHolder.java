package com.selvorix.mayhem.engine;

/**
 * Keeps track of the current id.
 */
public final class CurrentIdHolder {
  /**
   * Stays -1 until setCurrentId is first called.
   */
  private static int currentId = -1;
  
  /**
   * Sets the current id.
   *
   * @param value the new current id
   */
  public final static void setCurrentId(int value)
  {
    currentId = value;    
  }        
}
