/*
 * Wraps a native participant manager behind a Java object that holds only its native address. Each
 * query or update is forwarded to a static JNI entry point, passing that address and the Java
 * object itself. It answers permission checks for participants, looks up participants, presenters
 * and organizers, and registers, subscribes to and removes data streams. Object arguments travel
 * as their own native addresses, taken from each type's getCPtr. Object results come back as
 * addresses that are wrapped in new Java objects marked as owners. The native object is freed by
 * an explicit delete call or, failing that, by finalization; calls made after delete pass address
 * 0.
 */
package com.ixnevan.teamviewerlib.swig.tvshared;

import com.ixnevan.teamviewerlib.swig.tvhelper.CParticipant;
import com.ixnevan.teamviewerlib.swig.tvhelper.DataStream;
import com.ixnevan.teamviewerlib.swig.tvhelper.ParticipantIdentifier;

public class CParticipantManagerBase
{
  /**
   * Exposed as a Java constant of 50. LimitMeetingName does not read it on the Java side; it hands
   * the string straight to native code.
   */
  public static final long MAX_MEETING_NAME_LEN = 50L;
  /**
   * True when this wrapper must free the native object. Being transient, it is skipped by Java
   * serialization.
   */
  protected transient boolean swigCMemOwn;
  /**
   * Native address of the wrapped object; 0 means null or already deleted. Every forwarding method
   * passes it on without checking it.
   */
  private transient long swigCPtr;

  /**
   * Adopts an existing native address. With the flag true, delete or finalization frees that
   * native object; with false, the object's lifetime stays with whoever created it.
   */
  public CParticipantManagerBase(long paramLong, boolean paramBoolean)
  {
    this.swigCMemOwn = paramBoolean;
    this.swigCPtr = paramLong;
  }

  public static long getCPtr(CParticipantManagerBase paramCParticipantManagerBase)
  {
    // A null wrapper maps to address 0, so callers can pass null through to native code as a null
    // pointer.
    return paramCParticipantManagerBase == null ? 0L : paramCParticipantManagerBase.swigCPtr;
  }

  /**
   * Static, so it needs no native instance and forwards only the string; the shortening itself is
   * done natively.
   */
  public static String LimitMeetingName(String paramString)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_LimitMeetingName(paramString);
  }

  public int AddRegStream(DataStream dataStream)
  {
    // The stream goes over as both its native address and its Java wrapper. Passing the wrapper
    // keeps it reachable, so it cannot be finalized and freed while the native call runs.
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_AddRegStream(this.swigCPtr, this, DataStream.getCPtr(dataStream), dataStream);
  }

  public boolean AllowedToAssignOrganizer(ParticipantIdentifier participantIdentifier1, ParticipantIdentifier participantIdentifier2)
  {
    // Two identifiers are forwarded in the order given, each as address plus object. Swapping the
    // arguments changes which participant native code checks against which.
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_AllowedToAssignOrganizer(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier1), participantIdentifier1, ParticipantIdentifier.getCPtr(participantIdentifier2), participantIdentifier2);
  }

  public boolean AllowedToAssignPresenter(ParticipantIdentifier participantIdentifier1, ParticipantIdentifier participantIdentifier2)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_AllowedToAssignPresenter(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier1), participantIdentifier1, ParticipantIdentifier.getCPtr(participantIdentifier2), participantIdentifier2);
  }

  public boolean AllowedToDischargeParticipant(ParticipantIdentifier participantIdentifier)
  {
    // Like every single-argument AllowedTo check here, this forwards one identifier and returns
    // the native boolean unchanged. A null identifier arrives natively as address 0.
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_AllowedToDischargeParticipant(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public boolean AllowedToDownloadFiles(ParticipantIdentifier participantIdentifier)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_AllowedToDownloadFiles(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public boolean AllowedToDraw(ParticipantIdentifier participantIdentifier)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_AllowedToDraw(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public boolean AllowedToInviteParticipant(ParticipantIdentifier participantIdentifier)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_AllowedToInviteParticipant(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public boolean AllowedToPlanMeeting(ParticipantIdentifier participantIdentifier)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_AllowedToPlanMeeting(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public boolean AllowedToPoint(ParticipantIdentifier participantIdentifier)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_AllowedToPoint(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public boolean AllowedToRemoteControl(ParticipantIdentifier participantIdentifier)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_AllowedToRemoteControl(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public boolean AllowedToSeeUserList(ParticipantIdentifier participantIdentifier)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_AllowedToSeeUserList(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public boolean AllowedToSendAudio(ParticipantIdentifier participantIdentifier)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_AllowedToSendAudio(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public boolean AllowedToSendChatToOrganizers(ParticipantIdentifier participantIdentifier)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_AllowedToSendChatToOrganizers(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public boolean AllowedToSendChatToVisible(ParticipantIdentifier participantIdentifier)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_AllowedToSendChatToVisible(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public boolean AllowedToSendVideo(ParticipantIdentifier participantIdentifier)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_AllowedToSendVideo(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public boolean AllowedToShareFilesWithPresenters(ParticipantIdentifier participantIdentifier)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_AllowedToShareFilesWithPresenters(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public boolean AllowedToShareFilesWithVisible(ParticipantIdentifier participantIdentifier)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_AllowedToShareFilesWithVisible(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public boolean AllowedToStartEndMeeting(ParticipantIdentifier participantIdentifier)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_AllowedToStartEndMeeting(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public boolean AllowedToStopPresenting(ParticipantIdentifier participantIdentifier)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_AllowedToStopPresenting(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public boolean AllowedToUsePhoneConference(ParticipantIdentifier participantIdentifier)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_AllowedToUsePhoneConference(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public boolean AmIOrganizer()
  {
    // Takes no participant argument, so the answer depends only on state held by the native
    // manager.
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_AmIOrganizer(this.swigCPtr, this);
  }

  public boolean AmIPresenter()
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_AmIPresenter(this.swigCPtr, this);
  }

  /**
   * Synchronized so two callers, or a caller racing the finalizer, cannot both see a nonzero
   * address and free the object twice.
   */
  public synchronized void delete()
  {
    // Once the address is 0, any later call, including the one from finalize, does nothing.
    if (this.swigCPtr != 0L)
    {
      if (this.swigCMemOwn)
      {
        // Ownership is given up before the native free, so the native delete runs at most once for
        // this wrapper.
        this.swigCMemOwn = false;
        ParticipantManagerSWIGJNI.delete_CParticipantManagerBase(this.swigCPtr);
      }
      // Reset even when the object was not owned, so this wrapper stops pointing at memory it
      // never freed. Later forwarding calls then pass 0.
      this.swigCPtr = 0L;
    }
  }

  protected void finalize()
  {
    // Runs when the collector finds the wrapper unreachable, and acts as a fallback if delete was
    // never called. It is a no-op after an explicit delete.
    delete();
  }

  public TParticipantIdentifierVector GetAllVisible()
  {
    // The vector wrapper is created with ownership true, so the caller's new object frees the
    // native vector. Each call builds a separate wrapper.
    return new TParticipantIdentifierVector(ParticipantManagerSWIGJNI.CParticipantManagerBase_GetAllVisible(this.swigCPtr, this), true);
  }

  public ParticipantIdentifier GetFirstOrganizer()
  {
    // Returns a new owning identifier wrapper on every call; comparing two results with == is
    // always false.
    return new ParticipantIdentifier(ParticipantManagerSWIGJNI.CParticipantManagerBase_GetFirstOrganizer(this.swigCPtr, this), true);
  }

  public boolean GetMeetingSetting(int paramInt)
  {
    // The int selects which setting to read. Its meaning is defined by the native side, not by any
    // constant in this class.
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_GetMeetingSetting(this.swigCPtr, this, paramInt);
  }

  public ParticipantIdentifier GetMyParticipantIdentifier()
  {
    return new ParticipantIdentifier(ParticipantManagerSWIGJNI.CParticipantManagerBase_GetMyParticipantIdentifier(this.swigCPtr, this), true);
  }

  public CParticipant GetOwnParticipant()
  {
    // Each call wraps the returned address in a new owning CParticipant, so repeated calls produce
    // distinct Java objects.
    return new CParticipant(ParticipantManagerSWIGJNI.CParticipantManagerBase_GetOwnParticipant(this.swigCPtr, this), true);
  }

  public CParticipant GetParticipant(ParticipantIdentifier participantIdentifier)
  {
    return new CParticipant(ParticipantManagerSWIGJNI.CParticipantManagerBase_GetParticipant(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier), true);
  }

  public CParticipant GetParticipantByDyngateID(long paramLong)
  {
    // Lookup is by a plain long rather than an identifier object, so only one extra value crosses
    // into native code.
    return new CParticipant(ParticipantManagerSWIGJNI.CParticipantManagerBase_GetParticipantByDyngateID(this.swigCPtr, this, paramLong), true);
  }

  public long GetParticipantCount()
  {
    // Returned as a long.
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_GetParticipantCount(this.swigCPtr, this);
  }

  public TParticipantIdentifierVector GetParticipantIDs()
  {
    return new TParticipantIdentifierVector(ParticipantManagerSWIGJNI.CParticipantManagerBase_GetParticipantIDs(this.swigCPtr, this), true);
  }

  public ParticipantIdentifier GetPresenter()
  {
    return new ParticipantIdentifier(ParticipantManagerSWIGJNI.CParticipantManagerBase_GetPresenter(this.swigCPtr, this), true);
  }

  public RCAccessControl GetRCAccessControl()
  {
    // The result is wrapped as an owner, so its native object is freed together with the returned
    // Java wrapper.
    return new RCAccessControl(ParticipantManagerSWIGJNI.CParticipantManagerBase_GetRCAccessControl(this.swigCPtr, this), true);
  }

  public int GetRCAccessControlDetail(int paramInt)
  {
    // The int argument is passed through unchanged and chooses which detail native code reports.
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_GetRCAccessControlDetail(this.swigCPtr, this, paramInt);
  }

  /**
   * Uses dataStream as an output target. The int return is a status from native code, not the
   * stream itself.
   */
  public int GetRegStream(long paramLong, DataStream dataStream)
  {
    // The long argument selects the stream, in the same long form that GetRegStreamID and
    // GetRegStreamIDs produce.
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_GetRegStream(this.swigCPtr, this, paramLong, DataStream.getCPtr(dataStream), dataStream);
  }

  public int GetRegStreamCount()
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_GetRegStreamCount(this.swigCPtr, this);
  }

  public long GetRegStreamID(ParticipantIdentifier participantIdentifier, int paramInt)
  {
    // Combines a participant with an int and yields a long, the same type the ID-based stream
    // methods here accept.
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_GetRegStreamID(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier, paramInt);
  }

  public long GetRightForStreams(ParticipantIdentifier participantIdentifier, int paramInt)
  {
    // Returns a long rights value rather than a boolean, so several rights can be reported at
    // once.
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_GetRightForStreams(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier, paramInt);
  }

  public boolean GetRightsForAdditionalRightsMgmt(ParticipantIdentifier participantIdentifier)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_GetRightsForAdditionalRightsMgmt(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public boolean GetRightsForCommunicationsMgmt(ParticipantIdentifier participantIdentifier)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_GetRightsForCommunicationsMgmt(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public boolean GetRightsForDesktopMgmt(ParticipantIdentifier participantIdentifier)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_GetRightsForDesktopMgmt(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public VectorLong GetRegStreamIDs()
  {
    // The __SWIG_0 and __SWIG_1 suffixes keep the two Java overloads bound to separate native
    // functions. This overload takes no filter argument.
    return new VectorLong(ParticipantManagerSWIGJNI.CParticipantManagerBase_GetRegStreamIDs__SWIG_0(this.swigCPtr, this), true);
  }

  public VectorLong GetRegStreamIDs(int paramInt)
  {
    // Same as the overload above, but the int is forwarded to narrow which IDs are returned.
    return new VectorLong(ParticipantManagerSWIGJNI.CParticipantManagerBase_GetRegStreamIDs__SWIG_1(this.swigCPtr, this, paramInt), true);
  }

  public ParticipantIdentifier GetStreamSource(long paramLong)
  {
    // Goes the other way from GetRegStreamID, turning a stream ID back into an owning identifier
    // wrapper.
    return new ParticipantIdentifier(ParticipantManagerSWIGJNI.CParticipantManagerBase_GetStreamSource(this.swigCPtr, this, paramLong), true);
  }

  public int GetSyncState()
  {
    // Returned as a raw int rather than a Java enum, so callers compare it against constant
    // values.
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_GetSyncState(this.swigCPtr, this);
  }

  public boolean HasParticipant(ParticipantIdentifier participantIdentifier)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_HasParticipant(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public boolean HasRightForStreamMgmt(ParticipantIdentifier participantIdentifier, int paramInt, long paramLong)
  {
    // The identifier, int and long are forwarded in the same order the rights-setting methods
    // below use.
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_HasRightForStreamMgmt(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier, paramInt, paramLong);
  }

  public boolean IsAudioInteractionAllowed()
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_IsAudioInteractionAllowed(this.swigCPtr, this);
  }

  public boolean IsFileShareWidgetDownloadPossible()
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_IsFileShareWidgetDownloadPossible(this.swigCPtr, this);
  }

  public boolean IsFileShareWidgetUploadPossible()
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_IsFileShareWidgetUploadPossible(this.swigCPtr, this);
  }

  public boolean IsFullyCompatible(ParticipantIdentifier participantIdentifier)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_IsFullyCompatible(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public boolean IsOrganizer(ParticipantIdentifier participantIdentifier)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_IsOrganizer(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public int IsParticipantVisible(ParticipantIdentifier participantIdentifier)
  {
    // Returns an int rather than a boolean, so more than two visibility outcomes can be reported.
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_IsParticipantVisible__SWIG_0(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public int IsParticipantVisible(CParticipant paramCParticipant)
  {
    // Overload taking a full participant object. It is bound to the __SWIG_1 native function,
    // which receives that participant's address.
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_IsParticipantVisible__SWIG_1(this.swigCPtr, this, CParticipant.getCPtr(paramCParticipant), paramCParticipant);
  }

  public boolean IsPresenter(ParticipantIdentifier participantIdentifier)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_IsPresenter(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public boolean IsPresenterHandingOverPossible(ParticipantIdentifier participantIdentifier)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_IsPresenterHandingOverPossible(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public boolean IsRecordMeetingAllowed()
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_IsRecordMeetingAllowed(this.swigCPtr, this);
  }

  public boolean IsRemoteInputRightPossible(ParticipantIdentifier participantIdentifier)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_IsRemoteInputRightPossible(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public boolean IsVideoChat()
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_IsVideoChat(this.swigCPtr, this);
  }

  public void PendingParticipant_Accept(ParticipantIdentifier participantIdentifier)
  {
    // Void: no status comes back, so the outcome can only be observed afterwards through queries
    // such as HasParticipant.
    ParticipantManagerSWIGJNI.CParticipantManagerBase_PendingParticipant_Accept(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public void PendingParticipant_Deny(ParticipantIdentifier participantIdentifier)
  {
    ParticipantManagerSWIGJNI.CParticipantManagerBase_PendingParticipant_Deny(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public void PendingParticipant_Whitelist_Add(long paramLong, boolean paramBoolean)
  {
    // Keyed by a plain long plus a flag, not by an identifier object. Remove below takes the same
    // pair.
    ParticipantManagerSWIGJNI.CParticipantManagerBase_PendingParticipant_Whitelist_Add(this.swigCPtr, this, paramLong, paramBoolean);
  }

  public void PendingParticipant_Whitelist_Remove(long paramLong, boolean paramBoolean)
  {
    ParticipantManagerSWIGJNI.CParticipantManagerBase_PendingParticipant_Whitelist_Remove(this.swigCPtr, this, paramLong, paramBoolean);
  }

  public void RemoveMeetingAccessControl(ParticipantIdentifier participantIdentifier)
  {
    ParticipantManagerSWIGJNI.CParticipantManagerBase_RemoveMeetingAccessControl(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public int RemoveParticipant(ParticipantIdentifier participantIdentifier)
  {
    // Returns an int status from native code rather than a boolean.
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_RemoveParticipant(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public int RemoveRegStream(long paramLong)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_RemoveRegStream(this.swigCPtr, this, paramLong);
  }

  public int RemoveRightForStreams(ParticipantIdentifier participantIdentifier, int paramInt, long paramLong)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_RemoveRightForStreams(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier, paramInt, paramLong);
  }

  public void SetIsVideoChat(boolean paramBoolean)
  {
    ParticipantManagerSWIGJNI.CParticipantManagerBase_SetIsVideoChat(this.swigCPtr, this, paramBoolean);
  }

  public boolean SetMyAccountData(long paramLong, String paramString1, String paramString2)
  {
    // Java strings are handed to JNI unchanged; conversion to native text happens on the native
    // side.
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_SetMyAccountData(this.swigCPtr, this, paramLong, paramString1, paramString2);
  }

  public void SetMyParticipantIdentifier(ParticipantIdentifier participantIdentifier)
  {
    ParticipantManagerSWIGJNI.CParticipantManagerBase_SetMyParticipantIdentifier(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
  }

  public boolean SetParticipantName(ParticipantIdentifier participantIdentifier, String paramString)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_SetParticipantName(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier, paramString);
  }

  public boolean SetRightForStreams(ParticipantIdentifier participantIdentifier, int paramInt, long paramLong)
  {
    // Takes the same identifier, int and long as RemoveRightForStreams, but reports a boolean
    // instead of an int.
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_SetRightForStreams(this.swigCPtr, this, ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier, paramInt, paramLong);
  }

  public boolean SubscribeStreamIfSupported(DataStream dataStream)
  {
    // The stream wrapper is passed alongside its address so it stays reachable during the call.
    // The boolean reports whether native code subscribed.
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_SubscribeStreamIfSupported(this.swigCPtr, this, DataStream.getCPtr(dataStream), dataStream);
  }

  public int TranslateStreamType(int paramInt)
  {
    return ParticipantManagerSWIGJNI.CParticipantManagerBase_TranslateStreamType(this.swigCPtr, this, paramInt);
  }

  public void UnsubscribeStream(long paramLong)
  {
    // Unsubscribes by long stream ID; no status is returned.
    ParticipantManagerSWIGJNI.CParticipantManagerBase_UnsubscribeStream(this.swigCPtr, this, paramLong);
  }

  /**
   * Plain int constants rather than a Java enum, so any int is accepted where one is expected.
   * Declared alphabetically, the values run NotSynced 0, Syncing 1, Synced 2.
   */
  public static final class ESyncState
  {
    public static final int NotSynced = 0;
    public static final int Synced = 2;
    public static final int Syncing = 1;
  }

  /**
   * Values run Undefined 0, LocalSet 1, AnswerReceived 2, UserAnswerToMsgBox 3.
   */
  public static final class RCAccessControlState
  {
    public static final int RCAccessControlState_AnswerReceived = 2;
    public static final int RCAccessControlState_LocalSet = 1;
    public static final int RCAccessControlState_Undefined = 0;
    public static final int RCAccessControlState_UserAnswerToMsgBox = 3;
  }

  /**
   * RT_FALSE is 1 and RT_TRUE is 2, so results must be compared to these constants. A nonzero test
   * would treat RT_FALSE as true, and 0 means RT_NONE, not false.
   */
  public static final class eReturnType
  {
    public static final int RT_FALSE = 1;
    public static final int RT_NONE = 0;
    public static final int RT_SYNCHRONIZING = 3;
    public static final int RT_TRUE = 2;
  }
}
