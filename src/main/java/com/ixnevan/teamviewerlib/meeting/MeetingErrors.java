/*
 * Defines numbered meeting error codes, each carrying an int value that callers read through
 * getValue, for example to fill a command's error field.
 */
package com.ixnevan.teamviewerlib.meeting;

public class MeetingErrors {

	public enum MeetingError
	{
        MeetingError_None(0),
        MeetingError_CreateCacheFileFailed(1),
        MeetingError_InvalidStream(2),
        MeetingError_SubscriberNotFound(3),
        MeetingError_ParticipantNotFound(4),
        MeetingError_DuplicateStream(5),
        MeetingError_IllegalPrivateStreamSubscription(6),
        MeetingError_AlreadySubscribed(7),
        MeetingError_DuplicateParticipant(8),
        MeetingError_PrivateStreamInvalidTarget(9);
        
		final int value;
		
		MeetingError(int value)
		{
			// The byte cast keeps the low eight bits, sign-extended, so codes 0 to 9 pass through
			// unchanged.
			this.value = (byte)value;
		}
		
		public final int getValue()
		{
			return value;
		}
	}
}
