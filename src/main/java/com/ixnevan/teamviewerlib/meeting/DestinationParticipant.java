/*
 * Holds one shared, mutable participant identifier that starts as unknown and is set and reset
 * elsewhere.
 */
package com.ixnevan.teamviewerlib.meeting;

import com.ixnevan.teamviewerlib.swig.tvhelper.ParticipantIdentifier;

@Deprecated
public class DestinationParticipant
{
	@Deprecated
	public static ParticipantIdentifier participant = ParticipantIdentifier.PARTICIPANT_ID_UNKNOWN;
}
