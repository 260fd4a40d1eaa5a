/*
 * Lists the one-byte codes of the TV session commands and, in nested enums, the one-byte keys of
 * the parameters carried by particular commands, plus two int-valued enums nested in
 * ClientInfoParameter. Each constant stores its code from its constructor argument. getByteCode
 * encodes that code, and the outer enum decodes a byte back through a lookup map built once when
 * the class initialises. The parameter enums implement ByteCodedParameter and only encode. Their
 * codes need to be unique only within one enum, so the same byte names different keys in different
 * enums.
 */
package com.ixnevan.teamviewerlib.bcommands;

import com.ixnevan.teamviewerlib.bcommands.helper.ByteCodeable;
import com.ixnevan.teamviewerlib.bcommands.helper.ByteEnumMap;
import com.ixnevan.teamviewerlib.bcommands.parameter.ByteCodedParameter;

public enum TVCommand implements ByteCodeable{
	// tv session_commands
	TVCmdEmpty(0x00),
	TVCmdDisplayParams(0x01),
	TVCmdUpdate(0x02),
	TVCmdUpdateReceived(0x03),
	TVCmdMouse(0x04),
	TVCmdAuthenticate(0x05),
	TVCmdChat(0x06),
	TVCmdInfo(0x07),
	TVCmdKey(0x08),
	TVCmdDirectionChange(0x09),
	TVCmdSelectMonitor(0x0A),
	TVCmdClipboard(0x0B),
	TVCmdCursor(0x0C),
	TVCmdConnectionMode(0x0D),
	TVCmdSingleWindow(0x0E),
	TVCmdShowMarker(0x0F),
	TVCmdCtrlAltDel(0x10),
	TVCmdServerInput(0x11),
	TVCmdRefresh(0x12),
	TVCmdClientInputDisable(0x13),
	TVCmdUAC(0x14),
	TVCmdEcho(0x15),
	TVCmdAskConfirmation(0x16),	// Ask confirmation
	TVCmdSendAccessControl(0x17),	// Send Access Control settings
	TVCmdVpn(0x18),	// VPN
	TVCmdKeyframe(0x19),	// Keyframe
	TVCmdKeyDParams(0x1A),	// Keyframe DisplayParams
	TVCmdNOP(0x1B),	// No-Operation
	TVCmdRemoteReboot(0x1C),	// Reboots the remote computer
	TVCmdRemoteLogoff(0x1D),	// Logs the remote user off
	TVCmdRemoteSafeReboot(0x1E),	// Reboots the remote computer in safe mode
	TVCmdNoUserLoggedIn(0x1F),	// No user is logged in on the remote computer
	TVCmdNoShutdownPrivilege(0x20),	// No privilege to reboot the pc
	TVCmdCannotGrabDesktop(0x21),
	TVCmdCanGrabDesktop(0x22),
	TVCmdRemoteUpdate(0x23),	// Start remote TeamViewer update
	TVCmdDataCache(0x24),
	TVCmdRemoteInfoRequest(0x25),
	TVCmdShortRemoteInfoRequest(0x26),	// short info request
	TVCmdShortRemoteInfoRequestCancel(0x27),	// can be used to cancel a TVCmdShortRemoteInfoRequest
	TVCmdChangeScreenResolution(0x28),	// Changes the screenresolution
	TVCmdMMInit(0x29),	// init multimedia
	TVCmdMMQuit(0x2A),	// quit multimedia
	TVCmdMMAudData(0x2B),	// multimedia audio data
	TVCmdMMVidData(0x2C),	// multimedia video data
	TVCmdMMVideoFrameAck(0x2D),	// acknowledges received video-frames
	TVCmdMMPing(0x2E),	// ping
	TVCmdShowMessage(0x2F),	// shows a string in a messagebox
	TVCmdTelephoneConference(0x30),	// info for telephone conference connection
	TVCmdInfoBeforeAuthentication(0x31),	// data exchange before authentication
	TVCmdMMAdjust(0x32),
	TVCmd_Permission(0x33),
	TVCmdTransparentServerControl(0x34),
	TVCmdNegotiateVersion(0x35),	// Negotiate the version between server and client
	TVCmdMMNoiseGateEnable(0x36),	// Enables or disables the noise gate for VAD
	TVCmdWindowsSessionInfo(0x37),	// Sends information about the current or changed Windows session
	TVCmdSessionChanged(0x38),	// Session has been changed (user logged in/out etc.)
	TVCmdLockWorkstation(0x39),	// Locks the workstation
	TVCmdRestoreSession(0x3A),	// Restore a session
	TVCmdConnectTo(0x3B),	// Connect to a specific dyngate
	TVCmdWhiteboard(0x3C),	// Whiteboard commands
	TVCmdDataTransceiverInit(0x3D),
	TVCmdDataTransceiverInfos(0x3E),	// send transceiver infos to server
	TVCmdFileChunks(0x3F),
	TVCmdDisplay(0x40),
	TVCmdNewParticipantUpAndRunning(0x41),	// send if a new participant is fully installed
	TVCmdRemoteDragDrop(0x42),
	TVCmdNewMonitorStream(0x43),
	TVCmdSemanticDesktopInfo(0x44),
	/**
	 * Code 0x45 is skipped between TVCmdSemanticDesktopInfo and TVCmdPrint, so no constant in this
	 * enum carries it.
	 */
	TVCmdPrint(0x46),	// printdata
	TVCmdTouch(0x47),
	TVCmdControlMode(0x48),
	TVCmdRemoteAudioData(0x49),
	TVCmdInitRemoteAudio(0x4A),
	TVCmdCombinedCommands(0x4B),
	TVCmdBlackWhitelistCheckRemote(0x4C),
	TVCmdKeyVideoActive(0x4D),
	TVCmdUIControlEvent(0x4E),
	TVCmdSessionRecordingForceReinit(0x4F),
	TVCmdAutoLockWorkstation(0x50),	// Let the server lock the workstation as soon as the access is over
	TVCmdConfirmSessionRecording(0x51),
	/**
	 * Code 0x52 is skipped after TVCmdConfirmSessionRecording, the second gap in the command list.
	 */
	TVCmdDesktopPanelChange(0x53),
	TVCmdVoIP_Init_Receiver(0x54),
	TVCmdVoIP_Stream_Data(0x55),
	TVCmdVoIP_Control_ResetReceiver(0x56),
	TVCmdVoIP_Control_SendingPause(0x57),
	TVCmdCloudStorage_FileInfosContainer(0x58),	// Container of file information structures of files stored in the CloudStorage
	TVCmdCloudStorage_FileInfo(0x59),	// File information structure of a files stored in the CloudStorage
	TVCmdAuthenticatePublicKey(0x5A),	// authenticate public key
	TVCmdClientCapability(0x5B);		// capability of client

	/**
	 * The deprecated LegacyAccountName still holds 0x04; because every code is explicit, removing
	 * it would not shift the later keys, but 0x04 would then have no name.
	 */
	public static enum ConnectionInitParameter implements ByteCodedParameter {
		Version(0x01),
		ConnType(0x02),
		Lang(0x03),
		@Deprecated
		LegacyAccountName(0x04),
		MeetingUsername(0x05),
		PresentationLocked(0x06),
		PartnerDynGateID(0x07),
		AC_AllowPresentations(0x08),
		CanMeetingCommands(0x09),
		BuddyAccountID(0x0A),
		MeetingCompatibilityFlags(0x0B),
		LicenseFeatures(0x0C),
		CanVideoChatMode(0x0D),
		ServerConnType(0x0E),
		OSType(0x0F),
		OSVersion(0x10),
		PreferredConnectionMode(0x11),
		DisplayName(0x12),
		SendStatistics(0x13),
		CanSendFileMode(0x14),
		WantSendFileMode(0x15),
		ConfirmAutoSessionRecording(0x16),
		RSFeatureFlags(0x17);
		private final byte _code;

		/**
		 * All codes in the nested parameter enums are below 0x80, so this byte cast keeps each
		 * value unchanged, as in the outer enum.
		 */
		private ConnectionInitParameter(int code) {
			_code = (byte) code;
		}

		@Override
		public final byte getByteCode() {
			return _code;
		}
	}

	/**
	 * Keys start at 0x00 here, unlike ConnectionInitParameter, which starts at 0x01, so a zero
	 * byte is a valid key in this enum.
	 */
	public static enum AccessControlParameter implements ByteCodedParameter {
		AccessControlType(0x00),
		FileTransferAccess(0x01),
		RemoteControlAccess(0x02),
		DisableRemoteInput(0x03),
		ChangeDirAllowed(0x04),
		ControlRemoteTV(0x05),
		AllowVPN(0x06),
		AllowPartnerViewDesktop(0x07),
		ShareMyFiles(0x08),
		ShareFilesWithMe(0x09);
		
		private final byte _code;

		private AccessControlParameter(int code) {
			_code = (byte) code;
		}

		@Override
		public final byte getByteCode() {
			return _code;
		}
	}

	/**
	 * Keys run from 0x00 to 0x1c without gaps; lower-case hex from 0x0a on is the same value as
	 * upper-case, so 0x0a is 10 and 0x1c is 28.
	 */
	public static enum AuthenticationParameter implements ByteCodedParameter
	{
		Challenge(0x00),
		Response(0x01),
		Authenticated(0x02),
		Retries(0x03),
		IncomingDenied(0x04),
		BlockDuration(0x05),
		WinLogin(0x06),
		WinDomain(0x07),
		WinPassword(0x08),
		Restarting(0x09),
		WinLoginAllowed(0x0a),
		VistaLimitedQS(0x0b),
		LimitAccess(0x0c),
		ControlPassword(0x0d),
		RetryReason(0x0e),
		Restarting_Failed(0x0f),
		MaxRetry(0x10),
		WaitForOnlineNotification(0x11),
		LoginTokenResponse(0x12),
		SRP_ClientData(0x13),
		SRP_ServerChallenge(0x14),
		SRP_Salt(0x15),
		SRP_ClientSecret(0x16),
		StartSRPAuth(0x17),
		StartSRPAuth_Identifier(0x18),
		SupportedAuthenticationMethods(0x19),
		SelectedAuthenticationMethod(0x1a),
		AuthPayload(0x1b),
		Abort(0x1c);
		private final byte _code;

		private AuthenticationParameter(int code)
		{
			_code = (byte)code;
		}

		@Override
		public final byte getByteCode()
		{
			return _code;
		}
	}

	public static enum DataParameter implements ByteCodedParameter {
		Data(0x01);
		private final byte _code;

		private DataParameter(int code) {
			_code = (byte) code;
		}

		@Override
		public final byte getByteCode() {
			return _code;
		}
	}

	/**
	 * Codes run from 0x00 to 0x05; Version is 0x05 here but 0x01 in ConnectionInitParameter and
	 * 0x0D in ClientInfoParameter, so a key's byte depends on the enum it comes from.
	 */
	public static enum ChatParameter implements ByteCodedParameter
	{
		Message(0x00),
		MessageType(0x01),
		Sender(0x02),
		Destination(0x03),
		Color(0x04),
		Version(0x05);
		private final byte _code;

		private ChatParameter(int code)
		{
			_code = (byte)code;
		}

		@Override
		public final byte getByteCode()
		{
			return _code;
		}
	}

	public static enum ModeParameter implements ByteCodedParameter
	{
		Mode(0x00),
		Incoming(0x01);
		private final byte _code;

		private ModeParameter(int code)
		{
			_code = (byte)code;
		}
		@Override
		public final byte getByteCode()
		{
			return _code;
		}
	}

	public static enum ClientInputParameter implements ByteCodedParameter {
		ClientInput_Disable(0x00);
		private final byte _code;

		private ClientInputParameter(int code) {
			_code = (byte) code;
		}

		@Override
		public final byte getByteCode() {
			return _code;
		}
	}
	
	/**
	 * The largest key set here runs from 0x00 to 0x52 with 0x01 unassigned, and the deprecated
	 * LegacyAccountName still holds 0x1b. Upper- and lower-case hex are mixed (0x3b, 0x3A), which
	 * changes nothing, since only the numeric value is stored.
	 */
	public static enum ClientInfoParameter implements ByteCodedParameter {
		DyngateID(0x00),
		BPP(0x02),
		Remove_Wallpaper(0x03),
		Quality(0x04),
		DeviceDisplayName(0x05),
		ServerCursor(0x06),
		CanDisableInput(0x07),
		CanCtrlAltDel(0x08),
		InputDisabled(0x09),
		QualityMode(0x0A),
		UseHooks(0x0B),
		UseAeroGlass(0x0C),
		Version(0x0D),
		Has_VPN(0x0E),
		Has_AccessControl(0x0F),
		Remote_Reboot(0x10),
		Remote_Reboot_Safemode(0x11),
		Remote_Logoff(0x12),
		OperatingSystem(0x13),
		Has_AccessControl_2(0x14),
		CanUpdate(0x15),
		CanDragDropFiletransfer(0x16),
		CanRemoteSysinfo(0x17),
		DevModes(0x18),
		CanChangeScreenResolution(0x19),
		AccountID(0x1A),
		@Deprecated
		LegacyAccountName(0x1b),
		AccountDisplayName(0x1c),
		CanTelephoneConference(0x1D),
		CanAudio(0x1E),
		CanVideo(0x1F),
		AudioCodecs(0x20),
		VideoCodecs(0x21),
		SendStatistics(0x22),
		DisableSessionRecord(0x23),
		CanRemoveWallpaper(0x24),
		CanSingleWindow(0x25),
		GUID(0x26),
		ControlID(0x27),
		CanDisableInput_2(0x28),
		UserLoggedIn(0x29),
		ScreenLocked(0x2A),
		DisableCAD(0x2B),
		CanLockWorkstation(0x2C),
		ServerDyngateID(0x2D),
		MultiUserEnabled(0x2E),
		CanFileShare(0x2F),
		ParticipantIdentifier(0x30),
		DisableGuiAnimations(0x31),
		CanAccessMultiMonitors(0x32),
		ConnectionSettingsQuality(0x33),
		ConnectionSettingsResolution(0x34),
		ConnectionSettingsMonitor(0x35),
		ConnectionSettingsRemoteInput(0x36),
		ConnectionSettingsResolutionX(0x37),
		ConnectionSettingsResolutionY(0x38),
		CanConnectionSettingsRemoteInput(0x39),
		CanRemoteDragDrop(0x3A),
		DisableFontSmoothing(0x3b),
		Available_ControlModes(0x3c),
		PrintMinVersion(0x3d),
		PrintMaxVersion(0x3e),
		TileFeatures(0x3f),
		CanRCWithMultipleSupporters(0x40),
		AutoLock(0x41),
		UsedUIControlEvents(0x42),
		UseVideoCodec(0x43),
		CanRemoteAudio(0x44),
		TrapMouseInCorners(0x45),
		HasNoMouse(0x46),
		ClipboardVersion(0x47),
		NewestVersion(0x48),
		CanWhiteboardRC(0x49),
		DataTransceiverVersion(0x4A),
		ServerResolutionX(0x4B),
		ServerResolutionY(0x4c),
		ClientResolutionX(0x4D),
		ClientResolutionY(0x4E),
		DPIScale(0x4f),
		MaxClientResolutionX(0x50),
		MaxClientResolutionY(0x51),
		AvailableQualityModes(0x52);
									
		private final byte _code;

		private ClientInfoParameter(int code) {
			_code = (byte) code;
		}

		@Override
		public final byte getByteCode() {
			return _code;
		}

		/**
		 * These are plain int values and not byte codes: Yes is 0 and No is 1, while TriStateValue
		 * uses 1 for TRUE and 2 for FALSE, so a number from one enum must not be read with the
		 * other.
		 */
		public enum YesNoAnswer {
			Yes (0),
			No (1),
			Unknown(2);

			private final int val;

			private YesNoAnswer (int value) {
				val = value;
			}

			public final int getValue() {
				return val;
			}
		}

		/**
		 * UNKNOWN takes 0, so a zero int reads as unknown rather than as false.
		 */
		public enum TriStateValue {
			UNKNOWN (0),
			TRUE (1),
			FALSE (2);
			private final int val;

			private TriStateValue (int value) {
				val = value;
			}

			public final int getValue() {
				return val;
			}

			/**
			 * Scans the constants in declaration order and returns the first whose number matches,
			 * so fromValue(2) gives FALSE; any unmatched int, such as -1 or 3, gives UNKNOWN
			 * instead of throwing.
			 */
			public static final TriStateValue fromValue(int val) {
				// values() builds a fresh array on each call, so every lookup allocates one small
				// array.
				for (TriStateValue value : values()) {
					if (value.getValue() == val) return value;
				}
				return UNKNOWN;
			}
		}
	}
	
	/**
	 * Codes 0x03 and 0x06 have no constant; the others run from 0x00 up to 0x08.
	 */
	public static enum KeyInputParameter implements ByteCodedParameter {
		Virtual(0x00),
		Unicode(0x01),
		Released(0x02),
		Extended(0x04),
		ResetKeyboard(0x05),
		NumlockActive(0x07),
		LeftRightVirtual(0x08);

		private final byte _code;

		private KeyInputParameter(int code) {
			_code = (byte) code;
		}

		@Override
		public final byte getByteCode() {
			return _code;
		}
	}
	
	/**
	 * X and Y hold 0x01 and 0x02 here and in TouchParameter, but 0x00 is Buttons here and ID
	 * there.
	 */
	public static enum MouseParameter implements ByteCodedParameter
	{
		Buttons(0x00),
		X(0x01),
		Y(0x02),
		Wheel(0x03);
		
		private final byte _code;
		private MouseParameter(int code)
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
	 * Marker coordinates use 0x00 and 0x01, whereas MouseParameter puts X and Y at 0x01 and 0x02.
	 */
	public static enum ShowMarkerParameter implements ByteCodedParameter {
		MarkerX(0x00),
		MarkerY(0x01);
		private final byte _code;

		private ShowMarkerParameter(int code) {
			_code = (byte) code;
		}

		@Override
		public final byte getByteCode() {
			return _code;
		}
	}

	public static enum TouchParameter implements ByteCodedParameter
	{
		ID(0x00),
		X(0x01),
		Y(0x02),
		Phase(0x03),
		Flags(0x04),
		Delay(0x05);
		private final byte _code;
		
		private TouchParameter(int code)
		{
			_code = (byte)code;
		}
		
		@Override
		public final byte getByteCode()
		{
			return _code;
		}
	}

	public static enum AckParameter implements ByteCodedParameter {
		PacketNr(0x01),
		Result(0x02);
		private final byte _code;

		private AckParameter(int code) {
			_code = (byte) code;
		}

		@Override
		public final byte getByteCode() {
			return _code;
		}
	}

	/**
	 * Codes begin at 0x01, so unlike ShowMarkerParameter no key in this enum is zero.
	 */
	public static enum MessageNumberParameter implements ByteCodedParameter
	{
		MessageNumber(0x01),
		MessageText(0x02);
		private final byte _code;

		private MessageNumberParameter(int code)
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
	 * Codes come in blocks with gaps between them: the type key at 0x01, wav keys from 0x0a (10),
	 * spx keys from 0x14 (20) and the image size keys from 0x1e (30).
	 */
	public static enum ChangeCodecParameter implements ByteCodedParameter {
		TVCmdMMChangeCodec_type(0x01),
		TVCmdMMChangeCodec_wav_bps(0x0a),
		TVCmdMMChangeCodec_wav_chan(0x0b),
		TVCmdMMChangeCodec_wav_sps(0x0c),
		TVCmdMMChangeCodec_spx_vbr(0x14),
		TVCmdMMChangeCodec_spx_bitrate(0x15),
		TVCmdMMChangeCodec_spx_cmplx(0x16),
		TVCmdMMChangeCodec_spx_qual(0x17),
		TVCmdMMChangeCodec_spx_vad(0x18),
		TVCmdMMChangeCodec_spx_dtx(0x19),
		TVCmdMMChangeCodec_spx_fpp(0x1a),
		TVCmdMMChangeCodec_img_width(0x1e),
		TVCmdMMChangeCodec_img_height(0x1f);
		private final byte _code;

		private ChangeCodecParameter(int code) {
			_code = (byte) code;
		}

		@Override
		public final byte getByteCode() {
			return _code;
		}
	}

	/**
	 * Its single key uses 0x01, the same byte as DataParameter.Data.
	 */
	public static enum MMDataParameter implements ByteCodedParameter {
		TVCmdMMData_data(0x01);

		private final byte _code;

		private MMDataParameter(int code) {
			_code = (byte) code;
		}

		@Override
		public final byte getByteCode() {
			return _code;
		}
	}

	/**
	 * Codes run from 0x01 to 0x05 without gaps.
	 */
	public static enum AudioFormatParameter implements ByteCodedParameter {
		Codec(0x01),
		FrameSize(0x02),
		Channels(0x03),
		SampleRate(0x04),
		FramesPerPacket(0x05);

		private final byte _code;

		private AudioFormatParameter(int code) {
			_code = (byte) code;
		}

		@Override
		public final byte getByteCode() {
			return _code;
		}
	}

	/**
	 * Codes run from 0x01 to 0x09 without gaps.
	 */
	public static enum MMAdjustParameter implements ByteCodedParameter {
		TVCmdMMAdjustVideoAllowed(0x01),
		TVCmdMMAdjustVideoActive(0x02),
		TVCmdMMAdjustLimitResolutionX(0x03),
		TVCmdMMAdjustLimitResolutionY(0x04),
		TVCmdMMAdjustDisplayedResolutionX(0x05),
		TVCmdMMAdjustDisplayedResolutionY(0x06),
		TVCmdMMAdjustLimitFramerate(0x07),
		TVCmdMMAdjustForceKeyframe(0x08),
		TVCmdMMAdjustAudioActive(0x09);

		private final byte _code;

		private MMAdjustParameter(int code) {
			_code = (byte) code;
		}

		@Override
		public final byte getByteCode() {
			return _code;
		}
	}

	public static enum EventParameter implements ByteCodedParameter
	{
		EventValue(0x01);

		private final byte _code;
		private EventParameter(int code)
		{
			_code = (byte)code;
		}
		@Override
		public final byte getByteCode()
		{
			return _code;
		}
	}
	
	public static enum TextParameter implements ByteCodedParameter {
		Text(0x00);
		private final byte _code;

		private TextParameter(int code) {
			_code = (byte) code;
		}

		@Override
		public final byte getByteCode() {
			return _code;
		}
	}

	/**
	 * Returns the byte fixed at construction; ParticipantCommand passes it to the BCommand
	 * constructor as the command byte.
	 */
	@Override
	public final byte getByteCode() { return _code; }
	/**
	 * Every command code is at most 0x5B (91), below 0x80, so the cast in the constructor never
	 * gives a negative byte.
	 */
	private final byte _code;
	/**
	 * Built from TVCommand.class, so it covers every constant; TVCmdEmpty is passed as its second
	 * argument.
	 */
	private static final ByteEnumMap<TVCommand> lookup = new ByteEnumMap<TVCommand>(TVCommand.class, TVCommand.TVCmdEmpty);

	/**
	 * The code comes from the constructor argument, so moving a constant changes its ordinal but
	 * not its byte; TVCmdPrint(0x46) stores 70 wherever it is declared.
	 */
	private TVCommand(int code) { _code = (byte)code; 	}

	/**
	 * Resolves a received byte through lookup; ParticipantCommand.getTVCommand uses it to read
	 * back its own command byte.
	 */
	public static TVCommand fromCode(byte code) { return lookup.fromByte(code); 	}
}
