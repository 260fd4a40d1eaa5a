/*
 * Wraps a native participant manager for one session. The constructor derives our participant
 * identifier, installs the session's connection parameters, publishes the native pointer to
 * InterProcessGUIConnector and subscribes to new-participant events. Its listener pushes account
 * data when we ourselves arrive, records the first known unique partner in DestinationParticipant,
 * and then unsubscribes. The other methods forward queries and stream registration to the native
 * object, except subscribeStream, which sends a meeting command through SessionManager. shutdown
 * undoes the constructor's global effects: the static destination, the listener, the connection
 * parameters and the pointer.
 */
package com.ixnevan.teamviewerlib.meeting;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.bcommands.BCommand;
import com.ixnevan.teamviewerlib.bcommands.MeetingCommand;
import com.ixnevan.teamviewerlib.bcommands.MeetingCommandType;
import com.ixnevan.teamviewerlib.event.EventData;
import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.event.EventListener;
import com.ixnevan.teamviewerlib.event.EventParamKey;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;
import com.ixnevan.teamviewerlib.manager.SessionManager;
import com.ixnevan.teamviewerlib.meeting.MeetingErrors.MeetingError;
import com.ixnevan.teamviewerlib.meeting.MeetingStreamTypes.StreamType;
import com.ixnevan.teamviewerlib.meeting.StreamDefinitions.RemoteStreamType;
import com.ixnevan.teamviewerlib.network.InterProcessGUIConnector;
import com.ixnevan.teamviewerlib.partnerlist.account.AccountAccess;
import com.ixnevan.teamviewerlib.session.properties.SessionProperties;
import com.ixnevan.teamviewerlib.settings.Settings;
import com.ixnevan.teamviewerlib.swig.tvguibackend.IAccountAndroid;
import com.ixnevan.teamviewerlib.swig.tvhelper.DataStream;
import com.ixnevan.teamviewerlib.swig.tvhelper.ParticipantIdentifier;
import com.ixnevan.teamviewerlib.swig.tvshared.CConnectParamAndroid;
import com.ixnevan.teamviewerlib.swig.tvshared.CParticipantManager;
import com.ixnevan.teamviewerlib.swig.tvshared.TParticipantIdentifierVector;

public class ParticipantManager
{

    private static final String TAG = "JParticipantManager";
    /**
     * Native object owned for this manager's lifetime; its raw pointer is also shared with
     * InterProcessGUIConnector until shutdown clears it.
     */
    private final CParticipantManager m_participantManager;
    private final int m_sessionId;
    
    /**
     * Registered only for EVENT_MEETING_NEW_PARTICIPANT, so it runs once per arriving participant
     * until it removes itself.
     */
    private final EventListener eventListener = new EventListener()
    {
        @Override
        public void onEvent(EventHub.EventType eventType, EventData data)
        {
            ParticipantIdentifier pid = new ParticipantIdentifier(
                    data.getLong(EventParamKey.EPARAM_PARTICIPANT_ID));

            // Account data is pushed only when the new participant is ourselves and the account is
            // logged in; otherwise nothing is sent.
            if(pid.equals(getMyParticipantIdentifier()))
            {
                IAccountAndroid account = AccountAccess.getAccount();
                // set account data for participant manager
                if(account.IsLoggedIn())
                {
                    Logging.debug(TAG, "Set account data");
                    setMyAccountData(account.GetAccountID(),
                            account.GetAccountPictureUrl(), account.GetDisplayName());
                }
            }

            ParticipantIdentifier destinationParticipant = getUniquePartnerIdentifier();
            // The destination is written once, and only while the static value is still unknown
            // and the native side already knows a unique partner. Until both conditions hold, the
            // listener stays registered and retries on the next arrival.
            if(DestinationParticipant.participant.equals(ParticipantIdentifier.PARTICIPANT_ID_UNKNOWN)
                    && !destinationParticipant.equals(ParticipantIdentifier.PARTICIPANT_ID_UNKNOWN))
            {
                Logging.info(TAG, "DestinationParticipantID set: " + destinationParticipant);
                DestinationParticipant.participant = destinationParticipant;
                EventHub.getInstance().removeListener(eventListener);
            }
        }
    };

    public ParticipantManager(SessionProperties sessionProperties)
    {
        // The session number is reused for our identifier, the connection parameters and
        // startFullSynchronisation.
        m_sessionId = sessionProperties.sessionNumber;

        m_participantManager = new CParticipantManager();

        int ourParticipantID;
        // Unauthorized sessions use the client id, narrowed to int so that only its low 32 bits
        // survive; authorized ones use our own IPv4 address parsed to an int.
        if(!sessionProperties.isAuthorized())
        {
            ourParticipantID = (int) Settings.getInstance().getClientId();
        }
        else
        {
            ourParticipantID = HelperFuncs.parseIpv4(HelperFuncs.getOwnIpAddress());
        }

        m_participantManager.SetMyParticipantIdentifier(new ParticipantIdentifier(
                ourParticipantID,
                m_sessionId));
        // shutdown releases these parameters through DeleteConnectParamPtr.
        m_participantManager.SetSessionConnectionParam(CConnectParamAndroid
                .CreateAsWeakPtr(m_sessionId,
                        sessionProperties.connectionType.getValue(),
                        sessionProperties.isAuthorized())); // must delete afterwards;

        // Publishing the pointer lets the GUI connector reach this native manager; shutdown resets
        // it to 0.
        InterProcessGUIConnector.setParticipantManagerPointer(CParticipantManager.getCPtr(m_participantManager));

        // account data and destination participant are set once participants arrive
        EventHub.getInstance().addListener(eventListener,
                EventHub.EventType.EVENT_MEETING_NEW_PARTICIPANT);

    }

    /**
     * Builds a fresh snapshot on each call by copying the native id vector; addParticipant drops
     * any duplicates in that vector, and later native changes do not reach the returned list.
     */
    public final ParticipantList getParticipantList()
    {
        ParticipantList participants = new ParticipantList();
        TParticipantIdentifierVector pids = m_participantManager.GetParticipantIDs();
        long size = pids.size();

        for(long i = 0; i < size; i++)
        {
            participants.addParticipant(pids.get((int)i));
        }
        return participants;
    }

    public final long getParticipantStreamFeatures(ParticipantIdentifier pid, RemoteStreamType rst)
    {
        // Looks the participant up natively and returns the feature bitmask it supports for the
        // given stream type's code.
        return m_participantManager.GetParticipant(pid).GetSupportedStreamFeatures(rst.getIntCode());
    }

    /**
     * Asks only for the rights of our own identifier; the native long result is narrowed to int.
     */
    public final int getRightForStreamType(StreamType type)
    {
        return (int)m_participantManager
                .GetRightForStreams(getMyParticipantIdentifier(), type.getValue());
    }

    public final void setMyAccountData(long accountId, String pictureUrl, String displayName)
    {
        m_participantManager.SetMyAccountData(accountId, pictureUrl, displayName);
    }

    public final void subscribeStream(ParticipantIdentifier pid, int streamId, boolean enable)
    {
         // Builds a subscribe command instead of calling the native manager: a null pid omits the
         // destination parameter, and the error field is always sent as MeetingError_None.
         BCommand command =
             new MeetingCommand(MeetingCommandType.MeetingSubscribeStream);
         if(pid != null)
         {
             command.addParam(MeetingCommandType.MeetingStreamParameter.Destination, pid.getValue());
         }
         command.addParam(MeetingCommandType.MeetingStreamParameter.StreamIdentifier, streamId);
         command.addParam(MeetingCommandType.MeetingStreamOption.MeetingStreamSubscribe_Enable, enable);
         command.addParam(MeetingCommandType.MeetingStreamParameter.Error, MeetingError.MeetingError_None.getValue());

         SessionManager.getInstance().sendCommand(command);
    }

    public final void registerOutgoingStream(RemoteStreamType type, StreamProperties stream)
    {
        // Delegates with a default-constructed ParticipantIdentifier as the participant.
        registerOutgoingStreamForParticipant(type, stream, new ParticipantIdentifier());
    }
    
    public final void registerOutgoingStreamForParticipant(RemoteStreamType type,
            StreamProperties info, ParticipantIdentifier pid)
    {
        // A null info, which StreamProperties.forStreamType returns for unsupported types, is
        // logged and nothing is registered.
        if(info != null)
        {
            m_participantManager.RegisterNewStreamWithoutCallback(type.getIntCode(),
                    info.priority, info.tolerateLoss, info.compression.getValue(),
                    info.isEnabled, info.defaultEnabled, info.requiredFeatures, pid);
        }
        else
            Logging.error(TAG, "registerOutgoingStream: stream info is null");
    }

    public final ParticipantIdentifier getMyParticipantIdentifier()
    {
        return m_participantManager.GetMyParticipantIdentifier();
    }

    public final ParticipantIdentifier getUniquePartnerIdentifier()
    {
        return m_participantManager.GetPIDOfUniquePartner();
    }

    public final void startFullSynchronisation()
    {
        Logging.debug(TAG, "startFullSynchronisation");
        m_participantManager.StartFullSynchronisation(m_sessionId);
    }

    public final int getOutgoingStreamId(RemoteStreamType type)
    {
        // The native stream id is narrowed to int for callers.
        long id = m_participantManager.GetOutgoingStreamID(type.getIntCode());
        return (int)id;
    }

    public final void subscribeStreamIfSupported(int streamIdentifier, RemoteStreamType type,
            long requiredFeatures)
    {
        // Packs the id, the type code and the required features into a DataStream and hands it to
        // the native SubscribeStreamIfSupported.
        DataStream stream = new DataStream();
        stream.setStreamID(streamIdentifier);
        stream.setStreamType(type.getIntCode());
        stream.setRequiredFeatures(requiredFeatures);

        m_participantManager.SubscribeStreamIfSupported(stream);
    }

    public final void shutdown()
    {
        Logging.debug(TAG, "shutdown");
        // Resets the static destination first, so a later manager's listener can set it again; the
        // listener is also removed here because it stays registered if no partner was ever found.
        DestinationParticipant.participant = ParticipantIdentifier.PARTICIPANT_ID_UNKNOWN;
        EventHub.getInstance().removeListener(eventListener);
        CConnectParamAndroid.DeleteConnectParamPtr();
        // Clearing the pointer after the connection parameters are deleted stops the GUI connector
        // from reaching this manager.
        InterProcessGUIConnector.setParticipantManagerPointer(0L);
    }
}
