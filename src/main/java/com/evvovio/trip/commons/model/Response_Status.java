/*
 * Response codes numbered by declaration order: ERROR_GENERAL is 0 and SUCCESS is 1; forValue
 * throws ArrayIndexOutOfBoundsException for values outside 0 to 11.
 */
package com.evvovio.trip.commons.model;

public enum Response_Status {

	ERROR_GENERAL,
	SUCCESS,
	QUOTA_EXCEEDED,
	ERROR_REGISTRATION,
	ERROR_DUPLICATE_ACTION,
	ERROR_PLACE_EXISTS,
	ERROR_INVALID_TYPE,
	ERROR_NOT_FILE_UPLOADED,
	ERROR_UPLOADED_NOT_IMAGE,
	ERROR_WRONG_ARGUMENTS,
	ERROR_TRIP_NOT_FOUND,
	ERROR_INVALID_ACCESS;
	
	public int getValue() {
		return this.ordinal();
	}
	public static Response_Status forValue(int value) {
		return Response_Status.values()[value];
	}
}
