/*
 * Login state whose int value is its ordinal: LOGGED 0, NOT_LOGGED 1.
 */
package com.evvovio.trip.commons.model;

public enum UserStatus {

   LOGGED,
   NOT_LOGGED;

   public int getValue() {
      return this.ordinal();
   }

   public static UserStatus forValue( final int value) {
      return values()[value];
   }
}
