/*
 * Wraps a native participant manager: each instance method forwards its stored pointer and itself
 * to a matching JNI function and returns the result unchanged or wrapped. Wrapped arguments go
 * across as their pointer, from getCPtr, plus the wrapper object. Results that are objects come
 * back as new wrappers that own their native memory, so they live and are freed apart from the
 * manager. delete frees this native object, then hands off to the base class's delete.
 */
package com.ixnevan.teamviewerlib.swig.tvshared;

import com.ixnevan.teamviewerlib.swig.tvhelper.ParticipantIdentifier;

public class CParticipantManager extends CParticipantManagerBase {

	private long swigCPtr;

	protected CParticipantManager(long cPtr, boolean cMemoryOwn) {
		// The base class gets the pointer returned by the upcast call, while this class keeps the
		// unconverted pointer for its own native calls.
		super(ParticipantManagerSWIGJNI.CParticipantManager_SWIGUpcast(cPtr), cMemoryOwn);
		this.swigCPtr = cPtr;
	}

	public static long getCPtr(CParticipantManager manager) {
		if (manager == null)
			return 0L;

		return manager.swigCPtr;
	}

	protected void finalize() {
		delete();
	}

	/**
	 * swigCMemOwn is inherited and is set false before the native delete, so it already reads
	 * false when super.delete runs.
	 */
	public synchronized void delete() {
		if (this.swigCPtr != 0L) {
			if (this.swigCMemOwn) {
				this.swigCMemOwn = false;
				ParticipantManagerSWIGJNI.delete_CParticipantManager(this.swigCPtr);
			}

			this.swigCPtr = 0L;
		}
		super.delete();
	}

	public CParticipantManager() {
		// Creates a new native manager and takes ownership, so delete or finalize will free it.
		this(ParticipantManagerSWIGJNI.new_CParticipantManager(), true);
	}

	public void StartFullSynchronisation(int value) {
		// Passing this along with the pointer keeps the wrapper reachable, and so not finalized,
		// while the native call runs.
		ParticipantManagerSWIGJNI.CParticipantManager_StartFullSynchronisation(this.swigCPtr, this, value);
	}

	public void ReceivedStartSynchronisation() {
		ParticipantManagerSWIGJNI.CParticipantManager_ReceivedStartSynchronisation(this.swigCPtr, this);
	}

	public boolean RegisterNewStreamWithoutCallback(int firstValue, int secondValue, boolean firstFlag,
			int thirdValue, boolean secondFlag, boolean thirdFlag, long longValue,
			ParticipantIdentifier participantIdentifier) {
		// A null participantIdentifier is sent as pointer 0 through getCPtr.
		return ParticipantManagerSWIGJNI.CParticipantManager_RegisterNewStreamWithoutCallback(this.swigCPtr, this,
				firstValue, secondValue, firstFlag, thirdValue, secondFlag, thirdFlag, longValue,
				ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
	}

	public long GetOutgoingStreamID(int value) {
		return ParticipantManagerSWIGJNI.CParticipantManager_GetOutgoingStreamID(this.swigCPtr, this, value);
	}

	public void SetSessionConnectionParam(SWIGTYPE_p_ConnectParamWeakPtr connectParam) {
		// Only the raw pointer of connectParam crosses over, not the wrapper; null becomes 0.
		ParticipantManagerSWIGJNI.CParticipantManager_SetSessionConnectionParam(this.swigCPtr, this,
				SWIGTYPE_p_ConnectParamWeakPtr.getCPtr(connectParam));
	}

	public boolean AllowedToShareFilesWithPresentersSC(ParticipantIdentifier participantIdentifier) {
		return ParticipantManagerSWIGJNI.CParticipantManager_AllowedToShareFilesWithPresentersSC(this.swigCPtr, this,
				ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
	}

	public boolean AllowedToShareFilesWithVisibleSC(ParticipantIdentifier participantIdentifier) {
		return ParticipantManagerSWIGJNI.CParticipantManager_AllowedToShareFilesWithVisibleSC(this.swigCPtr, this,
				ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
	}

	public boolean AllowedToDownloadFilesSC(ParticipantIdentifier participantIdentifier) {
		return ParticipantManagerSWIGJNI.CParticipantManager_AllowedToDownloadFilesSC(this.swigCPtr, this,
				ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
	}

	public boolean AllowedToUseFileshareWidget(ParticipantIdentifier participantIdentifier) {
		return ParticipantManagerSWIGJNI.CParticipantManager_AllowedToUseFileshareWidget(this.swigCPtr, this,
				ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
	}

	public TParticipantIdentifierVector GetSortedParticipantList() {
		// The vector wrapper owns its native copy (true), so it must be deleted or left to
		// finalize independently of this manager.
		return new TParticipantIdentifierVector(ParticipantManagerSWIGJNI
				.CParticipantManager_GetSortedParticipantList(this.swigCPtr, this), true);
	}

	public ParticipantIdentifier GetPIDOfUniquePartner() {
		// The identifier wrapper is owned by the caller, as with the other returned objects.
		return new ParticipantIdentifier(ParticipantManagerSWIGJNI.CParticipantManager_GetPIDOfUniquePartner(
				this.swigCPtr, this), true);
	}

	/**
	 * displayNameFlags is a bit set built from eDisplayNameFlags; for example DNF_APPEND_ID |
	 * DNF_APPEND_ROLE gives 1 | 2 = 3.
	 */
	public String GetNameOfParticipant(ParticipantIdentifier participantIdentifier, int displayNameFlags) {
		return ParticipantManagerSWIGJNI.CParticipantManager_GetNameOfParticipant__SWIG_0(this.swigCPtr, this,
				ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier, displayNameFlags);
	}

	public String GetNameOfParticipant(ParticipantIdentifier participantIdentifier) {
		// Calls a separate native entry point rather than forwarding to the flagged overload with
		// a Java-side default.
		return ParticipantManagerSWIGJNI.CParticipantManager_GetNameOfParticipant__SWIG_1(this.swigCPtr, this,
				ParticipantIdentifier.getCPtr(participantIdentifier), participantIdentifier);
	}

	public String GetNameOfUniquePartnerOrMeetingID(int displayNameFlags) {
		return ParticipantManagerSWIGJNI.CParticipantManager_GetNameOfUniquePartnerOrMeetingID__SWIG_0(this.swigCPtr,
				this, displayNameFlags);
	}

	public String GetNameOfUniquePartnerOrMeetingID() {
		return ParticipantManagerSWIGJNI.CParticipantManager_GetNameOfUniquePartnerOrMeetingID__SWIG_1(this.swigCPtr,
				this);
	}

	public void SetRCAccessControl(RCAccessControl accessControl, int value) {
		// The access control is passed as pointer plus wrapper, with a null wrapper becoming
		// pointer 0.
		ParticipantManagerSWIGJNI.CParticipantManager_SetRCAccessControl__SWIG_0(this.swigCPtr, this,
				RCAccessControl.getCPtr(accessControl), accessControl, value);
	}

	public void SetRCAccessControl(RCAccessControl accessControl) {
		ParticipantManagerSWIGJNI.CParticipantManager_SetRCAccessControl__SWIG_1(this.swigCPtr, this,
				RCAccessControl.getCPtr(accessControl), accessControl);
	}

	public RCAccessControl GetRCAccessControl() {
		// Returns an owned wrapper, so changes to it reach the manager only through
		// SetRCAccessControl.
		return new RCAccessControl(ParticipantManagerSWIGJNI.CParticipantManager_GetRCAccessControl(this.swigCPtr,
				this), true);
	}

	public int GetRCAccessControlDetail(int value) {
		return ParticipantManagerSWIGJNI.CParticipantManager_GetRCAccessControlDetail(this.swigCPtr, this, value);
	}

	/**
	 * Each flag is a distinct power of two, so flags combine with | and are tested with &.
	 */
	public static final class eDisplayNameFlags {
		public final static int DNF_NONE = 0;
		public final static int DNF_APPEND_ROLE = 2;
		public final static int DNF_APPEND_ID = 1;
		public final static int DNF_DEMO_SHOW_FAKE_ID = 4;
		public final static int DNF_SHOW_NAME_FOR_MAGIC_IDS = 8;
		public final static int DNF_OS_APPEND_ID = 16;
		public final static int DNF_OS_PREFER_ALIAS = 32;
		public final static int DNF_MT_APPEND_ROLE = 64;
		/**
		 * Evaluates to 4 | 8 | 16 | 32 = 60, so neither DNF_APPEND_ID nor either append-role bit
		 * is set by default.
		 */
		public final static int DNF_DEFAULT = DNF_DEMO_SHOW_FAKE_ID | DNF_SHOW_NAME_FOR_MAGIC_IDS | DNF_OS_APPEND_ID | DNF_OS_PREFER_ALIAS;
	}
}
