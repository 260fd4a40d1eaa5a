/*
 * Declares the Java side of a JNI bridge to native participant-manager, access-control and vector
 * objects; every method is a static native entry point with no Java body. A method that acts on a
 * native object takes that object's address as a long, followed by the Java proxy object that
 * holds it. Passing the proxy keeps it reachable, so it cannot be garbage-collected and free the
 * native memory while the call runs. Objects are made with the new_ entries and released with the
 * matching delete_ entries. Calls fail with UnsatisfiedLinkError unless a native library exporting
 * these symbols was loaded beforehand.
 */
package com.ixnevan.teamviewerlib.swig.tvshared;

import com.ixnevan.teamviewerlib.swig.tvhelper.CParticipant;
import com.ixnevan.teamviewerlib.swig.tvhelper.DataStream;
import com.ixnevan.teamviewerlib.swig.tvhelper.ParticipantIdentifier;

/**
 * Keeps no state of its own; all state lives in native memory reached through the long addresses.
 * JNI binds each method by name to a symbol built from this package, this class name and the
 * method name, with each underscore escaped as _1. Renaming the package, the class or any method
 * therefore breaks the link at its first call, not at load time.
 */
public class ParticipantManagerSWIGJNI {
   /**
    * Arguments come in pairs: jarg1 is the address of the native manager and jarg1_ is its proxy,
    * and jarg2 and jarg2_ are the same pair for the stream. The int result is passed through
    * unchanged from the native return value.
    */
   public final static native int CParticipantManagerBase_AddRegStream(long jarg1, CParticipantManagerBase jarg1_, long jarg2, DataStream jarg2_);
   /**
    * Both identifiers are address and proxy pairs; their order follows the native parameter order,
    * so swapping the two pairs changes which participant plays which role.
    */
   public final static native boolean CParticipantManagerBase_AllowedToAssignOrganizer(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_, long jarg3, ParticipantIdentifier jarg3_);
   public final static native boolean CParticipantManagerBase_AllowedToAssignPresenter(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_, long jarg3, ParticipantIdentifier jarg3_);
   /**
    * The permission queries from here down share one shape: a manager pair and an identifier pair
    * in, a JNI boolean out, computed entirely on the native side.
    */
   public final static native boolean CParticipantManagerBase_AllowedToDischargeParticipant(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native boolean CParticipantManagerBase_AllowedToDownloadFiles(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native boolean CParticipantManagerBase_AllowedToDraw(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native boolean CParticipantManagerBase_AllowedToInviteParticipant(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native boolean CParticipantManagerBase_AllowedToPlanMeeting(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native boolean CParticipantManagerBase_AllowedToPoint(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native boolean CParticipantManagerBase_AllowedToRemoteControl(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native boolean CParticipantManagerBase_AllowedToSeeUserList(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native boolean CParticipantManagerBase_AllowedToSendAudio(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native boolean CParticipantManagerBase_AllowedToSendChatToOrganizers(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native boolean CParticipantManagerBase_AllowedToSendChatToVisible(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native boolean CParticipantManagerBase_AllowedToSendVideo(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native boolean CParticipantManagerBase_AllowedToShareFilesWithPresenters(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native boolean CParticipantManagerBase_AllowedToShareFilesWithVisible(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native boolean CParticipantManagerBase_AllowedToStartEndMeeting(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native boolean CParticipantManagerBase_AllowedToStopPresenting(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native boolean CParticipantManagerBase_AllowedToUsePhoneConference(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   /**
    * Takes no participant argument; the answer depends on whichever own identity is stored in the
    * native manager, so it changes after SetMyParticipantIdentifier is called.
    */
   public final static native boolean CParticipantManagerBase_AmIOrganizer(long jarg1, CParticipantManagerBase jarg1_);
   public final static native boolean CParticipantManagerBase_AmIPresenter(long jarg1, CParticipantManagerBase jarg1_);
   /**
    * A long result is returned without any Java-side wrapping; the caller must know whether it is
    * a count, an index or the address of a native object before using it.
    */
   public final static native long CParticipantManagerBase_GetAllVisible(long jarg1, CParticipantManagerBase jarg1_);
   public final static native long CParticipantManagerBase_GetFirstOrganizer(long jarg1, CParticipantManagerBase jarg1_);
   /**
    * The int argument is passed unchanged as a jint, so any set of setting codes must agree with
    * the native side's numbering.
    */
   public final static native boolean CParticipantManagerBase_GetMeetingSetting(long jarg1, CParticipantManagerBase jarg1_, int jarg2);
   public final static native long CParticipantManagerBase_GetMyParticipantIdentifier(long jarg1, CParticipantManagerBase jarg1_);
   public final static native long CParticipantManagerBase_GetOwnParticipant(long jarg1, CParticipantManagerBase jarg1_);
   /**
    * The identifier is passed as an address and proxy pair, while the result comes back as a bare
    * long with no proxy attached.
    */
   public final static native long CParticipantManagerBase_GetParticipant(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   /**
    * jarg2 is a plain long with no proxy beside it, so nothing on the Java side keeps alive
    * whatever it refers to during the call.
    */
   public final static native long CParticipantManagerBase_GetParticipantByDyngateID(long jarg1, CParticipantManagerBase jarg1_, long jarg2);
   public final static native long CParticipantManagerBase_GetParticipantCount(long jarg1, CParticipantManagerBase jarg1_);
   public final static native long CParticipantManagerBase_GetParticipantIDs(long jarg1, CParticipantManagerBase jarg1_);
   public final static native long CParticipantManagerBase_GetPresenter(long jarg1, CParticipantManagerBase jarg1_);
   /**
    * The CParticipantManagerBase entries expect a base-class address; for a CParticipantManager,
    * get that address from CParticipantManager_SWIGUpcast rather than reusing the derived address.
    */
   public final static native long CParticipantManagerBase_GetRCAccessControl(long jarg1, CParticipantManagerBase jarg1_);
   public final static native int CParticipantManagerBase_GetRCAccessControlDetail(long jarg1, CParticipantManagerBase jarg1_, int jarg2);
   /**
    * The first long after the manager pair is unpaired, while jarg3 and jarg3_ identify a
    * DataStream; the int return is the native status value, unchanged.
    */
   public final static native int CParticipantManagerBase_GetRegStream(long jarg1, CParticipantManagerBase jarg1_, long jarg2, long jarg3, DataStream jarg3_);
   public final static native int CParticipantManagerBase_GetRegStreamCount(long jarg1, CParticipantManagerBase jarg1_);
   /**
    * Combines an identifier pair with an int; the long result is handed back to the caller without
    * interpretation.
    */
   public final static native long CParticipantManagerBase_GetRegStreamID(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_, int jarg3);
   /**
    * The __SWIG_0 and __SWIG_1 suffixes keep two native overloads apart, because JNI names cannot
    * be overloaded on the native side; this one takes no extra argument and the next adds an int.
    */
   public final static native long CParticipantManagerBase_GetRegStreamIDs__SWIG_0(long jarg1, CParticipantManagerBase jarg1_);
   public final static native long CParticipantManagerBase_GetRegStreamIDs__SWIG_1(long jarg1, CParticipantManagerBase jarg1_, int jarg2);
   /**
    * Reads a stream right for one participant and one int-coded stream kind; SetRightForStreams
    * and RemoveRightForStreams write the same native state.
    */
   public final static native long CParticipantManagerBase_GetRightForStreams(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_, int jarg3);
   public final static native boolean CParticipantManagerBase_GetRightsForAdditionalRightsMgmt(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native boolean CParticipantManagerBase_GetRightsForCommunicationsMgmt(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native boolean CParticipantManagerBase_GetRightsForDesktopMgmt(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native long CParticipantManagerBase_GetStreamSource(long jarg1, CParticipantManagerBase jarg1_, long jarg2);
   /**
    * Reports the native synchronisation state as an int; StartFullSynchronisation and
    * ReceivedStartSynchronisation on the derived manager drive changes to it.
    */
   public final static native int CParticipantManagerBase_GetSyncState(long jarg1, CParticipantManagerBase jarg1_);
   public final static native boolean CParticipantManagerBase_HasParticipant(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   /**
    * jarg3 is an int and jarg4 a plain long; both are forwarded unchanged after the identifier
    * pair.
    */
   public final static native boolean CParticipantManagerBase_HasRightForStreamMgmt(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_, int jarg3, long jarg4);
   public final static native boolean CParticipantManagerBase_IsAudioInteractionAllowed(long jarg1, CParticipantManagerBase jarg1_);
   public final static native boolean CParticipantManagerBase_IsFileShareWidgetDownloadPossible(long jarg1, CParticipantManagerBase jarg1_);
   public final static native boolean CParticipantManagerBase_IsFileShareWidgetUploadPossible(long jarg1, CParticipantManagerBase jarg1_);
   public final static native boolean CParticipantManagerBase_IsFullyCompatible(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native boolean CParticipantManagerBase_IsOrganizer(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   /**
    * Overload that identifies the participant by a ParticipantIdentifier pair.
    */
   public final static native int CParticipantManagerBase_IsParticipantVisible__SWIG_0(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   /**
    * Overload that identifies the participant by a CParticipant address and proxy pair instead;
    * both overloads return an int rather than a boolean.
    */
   public final static native int CParticipantManagerBase_IsParticipantVisible__SWIG_1(long jarg1, CParticipantManagerBase jarg1_, long jarg2, CParticipant jarg2_);
   public final static native boolean CParticipantManagerBase_IsPresenter(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native boolean CParticipantManagerBase_IsPresenterHandingOverPossible(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native boolean CParticipantManagerBase_IsRecordMeetingAllowed(long jarg1, CParticipantManagerBase jarg1_);
   public final static native boolean CParticipantManagerBase_IsRemoteInputRightPossible(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native boolean CParticipantManagerBase_IsVideoChat(long jarg1, CParticipantManagerBase jarg1_);
   /**
    * Static in the native sense as well: no manager address is passed. The Java String goes in and
    * a new Java String comes back, converted on the native side.
    */
   public final static native String CParticipantManagerBase_LimitMeetingName(String jarg1);
   /**
    * Accept and Deny take the same identifier pair and return nothing, so the caller gets no
    * status back through this bridge.
    */
   public final static native void CParticipantManagerBase_PendingParticipant_Accept(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native void CParticipantManagerBase_PendingParticipant_Deny(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   /**
    * jarg2 is a plain long with no proxy, and the boolean is forwarded as a jboolean; Add and
    * Remove have identical signatures.
    */
   public final static native void CParticipantManagerBase_PendingParticipant_Whitelist_Add(long jarg1, CParticipantManagerBase jarg1_, long jarg2, boolean jarg3);
   public final static native void CParticipantManagerBase_PendingParticipant_Whitelist_Remove(long jarg1, CParticipantManagerBase jarg1_, long jarg2, boolean jarg3);
   public final static native void CParticipantManagerBase_RemoveMeetingAccessControl(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   /**
    * Returns the native int result unchanged; callers that need success or failure must read it
    * against the native return codes.
    */
   public final static native int CParticipantManagerBase_RemoveParticipant(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native int CParticipantManagerBase_RemoveRegStream(long jarg1, CParticipantManagerBase jarg1_, long jarg2);
   public final static native int CParticipantManagerBase_RemoveRightForStreams(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_, int jarg3, long jarg4);
   public final static native void CParticipantManagerBase_SetIsVideoChat(long jarg1, CParticipantManagerBase jarg1_, boolean jarg2);
   /**
    * Passes a long and two Java Strings, which the native side converts; the boolean return
    * reports the native result.
    */
   public final static native boolean CParticipantManagerBase_SetMyAccountData(long jarg1, CParticipantManagerBase jarg1_, long jarg2, String jarg3, String jarg4);
   public final static native void CParticipantManagerBase_SetMyParticipantIdentifier(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native boolean CParticipantManagerBase_SetParticipantName(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_, String jarg3);
   public final static native boolean CParticipantManagerBase_SetRightForStreams(long jarg1, CParticipantManagerBase jarg1_, long jarg2, ParticipantIdentifier jarg2_, int jarg3, long jarg4);
   public final static native boolean CParticipantManagerBase_SubscribeStreamIfSupported(long jarg1, CParticipantManagerBase jarg1_, long jarg2, DataStream jarg2_);
   /**
    * Maps one int code to another purely on the native side; no table exists in Java.
    */
   public final static native int CParticipantManagerBase_TranslateStreamType(long jarg1, CParticipantManagerBase jarg1_, int jarg2);
   public final static native void CParticipantManagerBase_UnsubscribeStream(long jarg1, CParticipantManagerBase jarg1_, long jarg2);
   /**
    * The CParticipantManager entries from here on expect the address of a derived manager, not a
    * base address obtained by upcast.
    */
   public final static native boolean CParticipantManager_AllowedToDownloadFilesSC(long jarg1, CParticipantManager jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native boolean CParticipantManager_AllowedToShareFilesWithPresentersSC(long jarg1, CParticipantManager jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native boolean CParticipantManager_AllowedToShareFilesWithVisibleSC(long jarg1, CParticipantManager jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native boolean CParticipantManager_AllowedToUseFileshareWidget(long jarg1, CParticipantManager jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   public final static native String CParticipantManager_GetNameOfParticipant__SWIG_0(long jarg1, CParticipantManager jarg1_, long jarg2, ParticipantIdentifier jarg2_, int nameType);
   public final static native String CParticipantManager_GetNameOfParticipant__SWIG_1(long jarg1, CParticipantManager jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   /**
    * The __SWIG_0 form takes an int argument and the __SWIG_1 form takes none; both return a Java
    * String built natively.
    */
   public final static native String CParticipantManager_GetNameOfUniquePartnerOrMeetingID__SWIG_0(long jarg1, CParticipantManager jarg1_, int jarg2);
   public final static native String CParticipantManager_GetNameOfUniquePartnerOrMeetingID__SWIG_1(long jarg1, CParticipantManager jarg1_);
   public final static native long CParticipantManager_GetOutgoingStreamID(long jarg1, CParticipantManager jarg1_, int jarg2);
   public final static native long CParticipantManager_GetPIDOfUniquePartner(long jarg1, CParticipantManager jarg1_);
   public final static native long CParticipantManager_GetRCAccessControl(long jarg1, CParticipantManager jarg1_);
   public final static native int CParticipantManager_GetRCAccessControlDetail(long jarg1, CParticipantManager jarg1_, int jarg2);
   public final static native long CParticipantManager_GetSortedParticipantList(long jarg1, CParticipantManager jarg1_);
   /**
    * Takes only the manager pair and returns nothing; any effect is visible only through later
    * native queries such as GetSyncState.
    */
   public final static native void CParticipantManager_ReceivedStartSynchronisation(long jarg1, CParticipantManager jarg1_);
   /**
    * Nine native arguments are passed by position with mixed int, boolean and long types; because
    * JNI checks only Java types, moving an int into another int slot compiles and links but
    * changes the meaning. The trailing pair names the participant.
    */
   public final static native boolean CParticipantManager_RegisterNewStreamWithoutCallback(long jarg1, CParticipantManager jarg1_, int jarg2, int jarg3, boolean jarg4, int jarg5, boolean jarg6, boolean jarg7, long jarg8, long jarg9, ParticipantIdentifier jarg9_);
   /**
    * Converts a CParticipantManager address into the matching CParticipantManagerBase address. The
    * conversion happens natively because a base-class pointer may sit at a different address than
    * the derived object, so reusing the derived address unchanged could be wrong.
    */
   public final static native long CParticipantManager_SWIGUpcast(long jarg1);
   /**
    * The two SetRCAccessControl overloads differ only by the trailing int, which __SWIG_1 omits.
    */
   public final static native void CParticipantManager_SetRCAccessControl__SWIG_0(long jarg1, CParticipantManager jarg1_, long jarg2, RCAccessControl jarg2_, int jarg3);
   public final static native void CParticipantManager_SetRCAccessControl__SWIG_1(long jarg1, CParticipantManager jarg1_, long jarg2, RCAccessControl jarg2_);
   public final static native void CParticipantManager_SetSessionConnectionParam(long jarg1, CParticipantManager jarg1_, long jarg2);
   public final static native void CParticipantManager_StartFullSynchronisation(long jarg1, CParticipantManager jarg1_, int jarg2);
   /**
    * The RCAccessControl entries from here on act on an access-control object through its address
    * and proxy pair.
    */
   public final static native void RCAccessControl_CheckIfStandard(long jarg1, RCAccessControl jarg1_);
   /**
    * Combines two access-control objects and returns a long; if that long is a new native object,
    * the caller must wrap it and later release it with delete_RCAccessControl.
    */
   public final static native long RCAccessControl_CombineWith(long jarg1, RCAccessControl jarg1_, long jarg2, RCAccessControl jarg2_);
   /**
    * Compares two native objects on the native side; Java reference equality of the two proxies
    * plays no part.
    */
   public final static native boolean RCAccessControl_IsEqualTo(long jarg1, RCAccessControl jarg1_, long jarg2, RCAccessControl jarg2_);
   public final static native int RCAccessControl_getAccess(long jarg1, RCAccessControl jarg1_, int jarg2);
   /**
    * The single-field getters return int codes, each paired with a same-named setter below that
    * takes an int.
    */
   public final static native int RCAccessControl_getAllowPartnerViewDesktop(long jarg1, RCAccessControl jarg1_);
   public final static native int RCAccessControl_getAllowVPN(long jarg1, RCAccessControl jarg1_);
   public final static native int RCAccessControl_getChangeSides(long jarg1, RCAccessControl jarg1_);
   public final static native int RCAccessControl_getControlRemoteTV(long jarg1, RCAccessControl jarg1_);
   public final static native int RCAccessControl_getDisableRemoteInput(long jarg1, RCAccessControl jarg1_);
   public final static native int RCAccessControl_getFileTransferAccess(long jarg1, RCAccessControl jarg1_);
   public final static native int RCAccessControl_getPrintOnMyPrinters(long jarg1, RCAccessControl jarg1_);
   public final static native int RCAccessControl_getPrintOnRemotePrinters(long jarg1, RCAccessControl jarg1_);
   public final static native int RCAccessControl_getRemoteControlAccess(long jarg1, RCAccessControl jarg1_);
   public final static native int RCAccessControl_getShareFilesWithMe(long jarg1, RCAccessControl jarg1_);
   public final static native int RCAccessControl_getShareMyFiles(long jarg1, RCAccessControl jarg1_);
   public final static native int RCAccessControl_getType(long jarg1, RCAccessControl jarg1_);
   public final static native boolean RCAccessControl_isDisableRemoteInputAtStart(long jarg1, RCAccessControl jarg1_);
   public final static native void RCAccessControl_setAccess(long jarg1, RCAccessControl jarg1_, int jarg2, int jarg3);
   public final static native void RCAccessControl_setAllowPartnerViewDesktop(long jarg1, RCAccessControl jarg1_, int jarg2);
   public final static native void RCAccessControl_setAllowVPN(long jarg1, RCAccessControl jarg1_, int jarg2);
   public final static native void RCAccessControl_setChangeSides(long jarg1, RCAccessControl jarg1_, int jarg2);
   public final static native void RCAccessControl_setControlRemoteTV(long jarg1, RCAccessControl jarg1_, int jarg2);
   public final static native void RCAccessControl_setDisableRemoteInput(long jarg1, RCAccessControl jarg1_, int jarg2);
   public final static native void RCAccessControl_setDisableRemoteInputAtStart(long jarg1, RCAccessControl jarg1_, boolean jarg2);
   public final static native void RCAccessControl_setFileTransferAccess(long jarg1, RCAccessControl jarg1_, int jarg2);
   public final static native void RCAccessControl_setPrintOnMyPrinters(long jarg1, RCAccessControl jarg1_, int jarg2);
   public final static native void RCAccessControl_setPrintOnRemotePrinters(long jarg1, RCAccessControl jarg1_, int jarg2);
   public final static native void RCAccessControl_setRemoteControlAccess(long jarg1, RCAccessControl jarg1_, int jarg2);
   public final static native void RCAccessControl_setShareFilesWithMe(long jarg1, RCAccessControl jarg1_, int jarg2);
   public final static native void RCAccessControl_setShareMyFiles(long jarg1, RCAccessControl jarg1_, int jarg2);
   public final static native void RCAccessControl_setType(long jarg1, RCAccessControl jarg1_, int jarg2);
   /**
    * Appends a copy or reference of the identifier, as the native vector defines; the identifier
    * is passed as an address and proxy pair.
    */
   public final static native void TParticipantIdentifierVector_add(long jarg1, TParticipantIdentifierVector jarg1_, long jarg2, ParticipantIdentifier jarg2_);
   /**
    * size and capacity return long while get and set index with int, so a loop over size must
    * narrow the count to int before indexing.
    */
   public final static native long TParticipantIdentifierVector_capacity(long jarg1, TParticipantIdentifierVector jarg1_);
   public final static native void TParticipantIdentifierVector_clear(long jarg1, TParticipantIdentifierVector jarg1_);
   /**
    * Returns the element as a long; the int index is passed to the native side unchanged, and no
    * Java-side bounds check runs first.
    */
   public final static native long TParticipantIdentifierVector_get(long jarg1, TParticipantIdentifierVector jarg1_, int jarg2);
   public final static native boolean TParticipantIdentifierVector_isEmpty(long jarg1, TParticipantIdentifierVector jarg1_);
   public final static native void TParticipantIdentifierVector_reserve(long jarg1, TParticipantIdentifierVector jarg1_, long jarg2);
   /**
    * Replaces the element at the int index with the identifier given by the trailing address and
    * proxy pair.
    */
   public final static native void TParticipantIdentifierVector_set(long jarg1, TParticipantIdentifierVector jarg1_, int jarg2, long jarg3, ParticipantIdentifier jarg3_);
   public final static native long TParticipantIdentifierVector_size(long jarg1, TParticipantIdentifierVector jarg1_);
   /**
    * A vector of long values: elements are passed and returned directly as long, with no proxy
    * objects involved.
    */
   public final static native void VectorLong_add(long jarg1, VectorLong jarg1_, long jarg2);
   public final static native long VectorLong_capacity(long jarg1, VectorLong jarg1_);
   public final static native void VectorLong_clear(long jarg1, VectorLong jarg1_);
   /**
    * Unlike TParticipantIdentifierVector_get, the long returned here is the stored element value
    * itself.
    */
   public final static native long VectorLong_get(long jarg1, VectorLong jarg1_, int jarg2);
   public final static native boolean VectorLong_isEmpty(long jarg1, VectorLong jarg1_);
   public final static native void VectorLong_reserve(long jarg1, VectorLong jarg1_, long jarg2);
   public final static native void VectorLong_set(long jarg1, VectorLong jarg1_, int jarg2, long jarg3);
   public final static native long VectorLong_size(long jarg1, VectorLong jarg1_);
   /**
    * Each delete_ entry frees the native object at the given address. It takes no proxy, so it
    * must run at most once per address and only for objects the Java side owns; using the address
    * afterwards reads freed memory.
    */
   public final static native void delete_CParticipantManager(long jarg1);
   public final static native void delete_CParticipantManagerBase(long jarg1);
   public final static native void delete_RCAccessControl(long jarg1);
   public final static native void delete_TParticipantIdentifierVector(long jarg1);
   public final static native void delete_VectorLong(long jarg1);
   /**
    * Each new_ entry allocates a native object and returns its address; the caller owns it until
    * passing that address to the matching delete_ entry.
    */
   public final static native long new_CParticipantManager();
   /**
    * Two RCAccessControl constructors are exposed: one takes an int argument and the other takes
    * none.
    */
   public final static native long new_RCAccessControl__SWIG_0(int jarg1);
   public final static native long new_RCAccessControl__SWIG_1();
   public final static native long new_TParticipantIdentifierVector__SWIG_0();
   public final static native long new_TParticipantIdentifierVector__SWIG_1(long jarg1);
   public final static native long new_VectorLong__SWIG_0();
   /**
    * Same pattern for the long vector: the long argument goes straight to the native constructor
    * overload.
    */
   public final static native long new_VectorLong__SWIG_1(long jarg1);
}
