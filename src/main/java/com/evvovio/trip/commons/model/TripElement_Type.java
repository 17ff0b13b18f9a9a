/*
 * Kinds of trip element, keyed by declaration index: forValue(1) gives TYPE_NOTE, and an index
 * outside 0 to 2 throws.
 */
package com.evvovio.trip.commons.model;

public enum TripElement_Type {
   TYPE_PLACE,
   TYPE_NOTE,
   TYPE_MEMENTO;
   
   public int getValue() {
      return this.ordinal();
   }
   
   public static TripElement_Type forValue(int value) {
      return values()[value];
   }

}
