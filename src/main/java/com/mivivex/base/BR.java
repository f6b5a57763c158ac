package com.mivivex.base;

/**
 * A convenient access to different variable ids that are defined in the xml files.
 * This class helps in getting access to the variable values. There may be consequences involved
 * with changing the values, such as the data binding library being incompatible with external binaries
 * which might have used different values.
 */
public class BR {
  public static final int _all = 0;
}
