/*
 * Defines the session command codes and, as nested enums, the keys of the parameters those
 * commands carry, with each constant holding the single byte written for it. The outer enum can
 * also decode a received byte back to a constant through a lookup table built once when the class
 * initialises, while the nested parameter enums only encode. Codes need to be unique only within
 * one enum, so several nested enums use 0x01 for different keys.
 */
package com.ixnevan.teamviewerlib.bcommands;

import com.ixnevan.teamviewerlib.bcommands.helper.ByteCodeable;
import com.ixnevan.teamviewerlib.bcommands.helper.ByteEnumMap;
import com.ixnevan.teamviewerlib.bcommands.parameter.ByteCodedParameter;

public enum SessionCommand implements ByteCodeable {
	// TeamViewer session commands
	SessionCmdEmpty(0x00),
	IncomingConnection(0x01),
	ConnectTo(0x02),
	ChangeMode(0x03),
	Terminate(0x04),
	ServerThreadInfo(0x05),
	SingleWindow(0x06),
	DisplaySettings(0x07),
	VPN(0x08),
	DirectionChange(0x09),
	BuddyName(0x0A),
	DisableClientInput(0x0B),
	ConnectionInfo(0x0C),
	Statistics(0x0D),
	WindowsSessionInfo(0x0E),
	RemoteControlAccess(0x0F),
	ReconnectMessage(0x10),
	ParticipantManagerSync(0x11),
	MeetingLoginState(0x12),
	RouterAuthentication(0x13),
	MeetingLicenseLimitReached(0x14),
	ConferenceInfo(0x15),
	BandwidthReport(0x16),
	TVConsole(0x17),
	BackmonitorControl(0x18),
	BackmonitorUpdate(0x19),
	Print(0x1A),
	AutoLockWorkstation(0x1B),
	PM_CommandAccessControlSettings(0x1C),
	FileTransferAccess(0x1D),
	RecordingState(0x1E);

	@Override
	public final byte getByteCode() {
		return _code;
	}

	/**
	 * The code is stored as a byte, so every code must fit in a signed byte; all codes here are at
	 * most 0x1E, so none turns negative.
	 */
	private final byte _code;
	/**
	 * Built from SessionCommand.class, so it covers every constant; SessionCmdEmpty is passed as
	 * its second argument, and fromCode reads through it.
	 */
	private static final ByteEnumMap<SessionCommand> lookup = new ByteEnumMap<SessionCommand>(SessionCommand.class, SessionCommand.SessionCmdEmpty);

	/**
	 * The wire code comes from this argument and not from the ordinal, so reordering the constants
	 * keeps each code; Print's 0x1A is stored as (byte)26 wherever it is declared.
	 */
	private SessionCommand(int code) {
		_code = (byte)code;
	}

	public static SessionCommand fromCode(byte code) {
		return lookup.fromByte(code);
	}

	/**
	 * Keys start at 0x01 and run without gaps to 0x17.
	 */
	public enum LoginParameter implements ByteCodedParameter
	{
		PartnerID(0x01),
		SmartAccess(0x02),
		AccountID(0x03),
		PartnerBuddyID(0x04),
		PasswordHash(0x05),
		AccountSessionID(0x06),
		Alias(0x07),
		PrivateKey(0x08),
		MeetingID(0x09),
		MeetingPassword(0x0A),
		LicenseType(0x0B),
		TimeoutSecs(0x0C),
		NetworkDenyReason(0x0D),
		MeetingLoginUsed(0x0E),
		LoginToken(0x0F),
		MeetingLicenseFeatures(0x10),
		StartAsVideoChat(0x11),
		InstantSupportSessionID(0x12),
		InstantSupportFlags(0x13),
		InstantSupportPwdVerifier(0x14),
		InstantSupportSalt(0x15),
		ConnectionWarningAuthTypes(0x16),
		PartnerLanIP(0x17);

		private final byte _code;

		private LoginParameter(int code)
		{
			_code = (byte)code;
		}

		@Override
		public final byte getByteCode()
		{
			return _code;
		}
	}

	/**
	 * Keys 0x03 and 0x05 have no constant in this enum, so a received key of either value has no
	 * name here.
	 */
	public enum ConnectionParameter implements ByteCodedParameter
	{
		PartnerID(0x01),
		ConnectionMode(0x02),
		SingleWindow(0x04),
		RemoteLicense(0x06),
		LocalLicense(0x07),
		IsDirectLANConnection(0x08),
		TimeOutSecs(0x09),
		AllowToInteract(0x0A),
		LocalGUID(0x0B),
		RemoteGUID(0x0C),
		DynamicPasswordUsed(0x0D),
		CanMeetingCommands(0x0E),
		OwnParticipantName(0x0F),
		MeetingID(0x10),
		MeetingPassword(0x11),
		UsedLicense(0x12),
		MeetingLicenseFeatures(0x13),
		RemoteOSType(0x14),
		IsSendFileRecipient(0x15);

		private final byte _code;

		private ConnectionParameter(int code)
		{
			_code = (byte)code;
		}

		@Override
		public final byte getByteCode()
		{
			return _code;
		}
	}

	/**
	 * Shares names such as RemoteLicense with ConnectionParameter but with other codes (0x04 here,
	 * 0x06 there), so a key must be taken from the enum that matches the command.
	 */
	public enum ConnectionStatisticsParameter implements ByteCodedParameter
	{
		BytesSent(0x01),
		BytesReceived(0x02),
		ConnectionProtocol(0x03),
		RemoteLicense(0x04),
		LocalLicense(0x05),
		IsDirectLANConnection(0x06),
		TimeOutSecs(0x07),
		LocalGUID(0x08),
		RemoteGUID(0x09),
		UsedLicense(0x0A),
		ConnectedToLANIp(0x0B);

		private final byte _code;

		private ConnectionStatisticsParameter(int code) {
			_code = (byte)code;
		}

		@Override
		public final byte getByteCode() {
			return _code;
		}
	}

	public enum StatisticsParameter implements ByteCodedParameter
	{
		Statistics_Key(0x01),
		IntVal(0x02),
		StringVal(0x03),
		SendInfo(0x04);

		private final byte _code;

		private StatisticsParameter(int code) {
			_code = (byte)code;
		}

		@Override
		public final byte getByteCode() {
			return _code;
		}
	}
	
	public enum ParticipantShowMode implements ByteCodedParameter {
		Show(0x01),
		Participant(0x02);

		private final byte _code;

		private ParticipantShowMode(int code) {
			_code = (byte) code;
		}

		@Override
		public final byte getByteCode() {
			return _code;
		}
	}

	/**
	 * Same one-byte pattern as the other nested enums, with codes 0x01 to 0x09 and no gaps.
	 */
	public enum SessionInfoParameter implements ByteCodedParameter {
		AccountID(0x01),
		CompanyID(0x02),
		SessionType(0x03),
		ParticipantSessionGuid(0x04),
		CurrentUsername(0x05),
		BuddyID(0x06),
		PartnerBuddyName(0x07),
		PartnerAccountID(0x08),
		ParentGroupID(0x09);

		private final byte _code;

		private SessionInfoParameter(int code) {
			_code = (byte) code;
		}

		@Override
		public final byte getByteCode() {
			return _code;
		}
	}
}
