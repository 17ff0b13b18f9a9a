/*
 * Describes one user's participation in a trip, with its invitation status. Instances are created
 * only by parse, which validates the JSON fields one at a time and yields null at the first
 * missing field.
 */
package com.evvovio.trip.commons.model;

import org.alnezo.mobile.generated.ILogger;
import org.alnezo.mobile.generated.JSONBaseObject;
import org.alnezo.mobile.generated.JSONNumber;
import org.alnezo.mobile.generated.JSONObject;

public class Participant {
	
	private final int _id;
	private final int _participantUserId;
	private final int _tripId;
	private Invitation_Status _invitationStatus;
	
	private Participant(int id, int participantUserId, int tripId, Invitation_Status invitationStatus){
		_id = id;
		_participantUserId = participantUserId;
		_tripId = tripId;
		_invitationStatus = invitationStatus;
	}
	
	public void dispose(){
	}
	
	public static Participant parse(JSONBaseObject jsonBO){
		
		Participant participant = null;
		
		final ILogger log = ILogger.instance();
		
		if (jsonBO == null || jsonBO.asNull() != null){
			return null;
		}

		final JSONObject jsonParticipant = jsonBO.asObject();
		
		if (jsonParticipant == null){
			ILogger.instance().logError("Participant is not a json object");
		}
		else {
			// A missing number falls back to -1, so a stored value of -1 cannot be told apart from
			// absence. Fractional values are truncated by the int cast.
			final int id = (int) jsonParticipant.getAsNumber("id", -1);
			if (id == -1){
				log.logError("Participant::id is missing");
			}
			else {
				final int trip_id = (int) jsonParticipant.getAsNumber("trip_id", -1);
				if (trip_id == -1){
					ILogger.instance().logError("Participant::trip_id is missing");
				}
				else {
					final JSONNumber jsInvitationStatus = jsonParticipant.getAsNumber("invitation_status");
					if (jsInvitationStatus == null){
						ILogger.instance().logError("Participant::invitation_status is missing");
					}
					else {
						final int invStatus = (int)jsInvitationStatus.value();
						// The number maps to the enum by ordinal, so 2 gives ACCEPTED. A value
						// outside 0 to 3 makes forValue throw ArrayIndexOutOfBoundsException
						// instead of logging.
						Invitation_Status invitationStatus = Invitation_Status.forValue(invStatus);
						
						// This field is checked after the status conversion, so a bad status
						// throws even when this field is also missing.
						int participant_user_id = (int) jsonParticipant.getAsNumber("participant_user_id", -1);
						if (participant_user_id == -1){
							ILogger.instance().logError("Participant::participant_user_id is missing");
						}
						else {
							participant = new Participant(id, participant_user_id, trip_id,
								invitationStatus);
						}
					}
				}
			}
		}
		
		return participant;
	}
}
