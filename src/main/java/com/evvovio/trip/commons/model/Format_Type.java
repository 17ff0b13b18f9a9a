/*
 * Author format levels whose number is their ordinal; forValue indexes values() directly.
 */
package com.evvovio.trip.commons.model;

public enum Format_Type {
    MIN,
    GENERAL,
    EXTENDED,
    PRIVATE;  
    
    public int getValue() {
    	return this.ordinal();
    }
    
    public static Format_Type forValue(int value) {
        return values()[value];
    }
}
