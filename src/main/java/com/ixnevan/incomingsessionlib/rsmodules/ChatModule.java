/*
 * Bridges chat between the local event hub and the remote session. While started, a listener on
 * send-message events wraps the text and type into a chat participant command, sends it on the
 * chat stream and reports the outcome as a sending-status event. Incoming chat commands go the
 * other way: handleToolCommand parses them and dispatches a message-received event. canInitialize
 * sets the stream type, canStart registers the listener and canStop removes it, so outgoing
 * messages are handled only between start and stop.
 */
package com.ixnevan.incomingsessionlib.rsmodules;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.bcommands.Command;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.bcommands.TVCommand;
import com.ixnevan.teamviewerlib.bcommands.TVCommand.ChatParameter;
import com.ixnevan.teamviewerlib.bcommands.parameter.IntValue;
import com.ixnevan.teamviewerlib.bcommands.parameter.StringParameter;
import com.ixnevan.teamviewerlib.event.EventData;
import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.event.EventHub.EventType;
import com.ixnevan.teamviewerlib.event.EventListener;
import com.ixnevan.teamviewerlib.event.EventParamKey;
import com.ixnevan.teamviewerlib.meeting.ParticipantList.EntryType;
import com.ixnevan.teamviewerlib.meeting.StreamDefinitions.RemoteStreamType;
import com.ixnevan.teamviewerlib.rsmodules.RsModule;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleType;
import com.ixnevan.teamviewerlib.swig.tvhelper.ParticipantIdentifier;

class ChatModule extends RsModule {

	/**
	 * Reacts to whatever event it receives; canStart registers it only for
	 * EVENT_CHAT_SEND_MESSAGE.
	 */
	private EventListener eventListener = new EventListener() {
		@Override
		public void onEvent(EventType type, EventData data) {
			int messageType = data.getInt(EventParamKey.EP_CHAT_MESSAGE_TYPE);
			String msg = data.getString(EventParamKey.EP_CHAT_MESSAGE);

			ParticipantCommand cmd = new ParticipantCommand(TVCommand.TVCmdChat);
			cmd.addParam(ChatParameter.Message, msg);
			cmd.addParam(ChatParameter.MessageType, messageType);

			// The status event is dispatched whether or not the send succeeded, with the boolean
			// result as EP_CHAT_STATUS.
			boolean success = sendToolCommand(cmd, RemoteStreamType.StreamType_RS_Chat);

			EventData eventData = new EventData();
			eventData.put(EventParamKey.EP_CHAT_STATUS, success);
			EventHub.getInstance().dispatch(EventType.EVENT_CHAT_SENDING_STATUS, eventData);
		}
	};

	public ChatModule() {
		super(RsModuleType.Chat, 1L);
	}

	@Override
	protected boolean canInitialize() {
		setStreamType(RemoteStreamType.StreamType_RS_Chat);
		return true;
	}

	@Override
	protected boolean canStart() {

		// If registration fails, canStart returns false, so the module does not start without its
		// outgoing path.
		if (!EventHub.getInstance().addListener(eventListener, EventType.EVENT_CHAT_SEND_MESSAGE)) {
			return false;
		}

		return true;
	}

	@Override
	protected boolean canStop() {

		// A failed removal is only logged; stopping still succeeds.
		if (!EventHub.getInstance().removeListener(eventListener)) {
			Logging.d("ModuleChat", "unregister listener failed!");
		}
		com.ixnevan.teamviewerlib.gui.MessageDisplay.hideMessage(4);
		return true;
	}

	@Override
	public boolean handleToolCommand(ParticipantCommand cmd) {
		switch (cmd.getTVCommand()) {
		case TVCmdChat:
			String msg;
			StringParameter strParam = cmd.getStringParam(ChatParameter.Message);
			// An empty message parameter becomes an empty string, and the received event is still
			// dispatched.
			if(strParam.length > 0)
				msg = strParam.data;
			else {
				msg = "";
				Logging.d("ModuleChat", "processCommand: message missing");
			}

			EntryType msgType = EntryType.ENTRY_UNDEFINED;
			IntValue value = cmd.getIntParam(ChatParameter.MessageType);
			// A kind of zero or less leaves the type as ENTRY_UNDEFINED and does not read the
			// value.
			if(value.kind > 0)
				msgType = EntryType.fromValue(value.value);

			ParticipantIdentifier senderPID = ParticipantIdentifier.PARTICIPANT_ID_UNKNOWN;
			long senderPid = cmd.getSenderId();
			// Sender ids of zero or below count as missing and are reported as
			// PARTICIPANT_ID_UNKNOWN.
			if(senderPid > 0)
				senderPID = new ParticipantIdentifier(senderPid);
			else
				Logging.d("ModuleChat", "processCommand: sender missing");

			EventData data = new EventData();
			data.put(EventParamKey.EP_CHAT_SENDER_PARTICIPANT_ID, senderPID.getValue());
			data.put(EventParamKey.EP_CHAT_MESSAGE_TYPE, msgType.getValue());
			data.put(EventParamKey.EP_CHAT_MESSAGE, msg);

			EventHub.getInstance().dispatch(EventHub.EventType.EVENT_CHAT_MESSAGE_RECEIVED, data);
			// Any TVCmdChat counts as handled, even when fields are missing; every other command
			// returns false.
			return true;
		}
		return false;
	}
	
	@Override
	public boolean handleCommand(Command cmd) {
		// Adds nothing to the base class; the result is whatever super.handleCommand returns.
		if(super.handleCommand(cmd))
			return true;

		return false;
	}
}
