/*
 * Maps activity types to ints by ordinal: forValue(1) gives AUTOMOTIVE_NAVIGATION, and an
 * out-of-range value throws.
 */
package org.alnezo.mobile.generated;

public enum Activity_Type
{
  OTHER,
  AUTOMOTIVE_NAVIGATION,
  FITNESS,
  OTHER_NAVIGATION;

  public int getValue()
  {
    return ordinal();
  }

  public static Activity_Type forValue(int value)
  {
    return values()[value];
  }
}
