/*
 * Defines the byte codes for the RS command set and, nested inside it, the byte codes of the
 * parameters those commands carry. Each RSCommand constant stores its number as a byte.
 * getByteCode hands that byte out, and fromCode maps a byte back to its constant through a lookup
 * table built once when the class loads. A second static table links each reply command to the
 * command it answers, and requestOf reads it. The nested enums are separate key spaces: the same
 * byte, such as 1, names a different parameter in each one, so a reader must use the enum that
 * belongs to the command being decoded.
 */
package com.ixnevan.teamviewerlib.bcommands;

import com.ixnevan.teamviewerlib.bcommands.helper.ByteCodeable;
import com.ixnevan.teamviewerlib.bcommands.helper.ByteEnumMap;
import com.ixnevan.teamviewerlib.bcommands.parameter.ByteCodedParameter;
import java.util.EnumMap;
import java.util.Map;

/**
 * Constants are numbered 0 to 64 without gaps. The number in parentheses, not the ordinal, is what
 * getByteCode returns and fromCode matches, so each new constant needs its own explicit code; two
 * constants sharing a code would make fromCode ambiguous.
 */
public enum RSCommand implements ByteCodeable{
    RSCmdEmpty					          (0),
    RSCmdRequestSession			    (1),
    RSCmdRequestSessionResponse		  (2),
    RSCmdDiscoverModules		    (3),
    RSCmdDiscoverModulesResponse	  (4),
    RSCmdSetupComplete			    (5),
    RSCmdSetupCompleteResponse		  (6),
    RSCmdSubscribeModules		    (7),
    RSCmdSubscribeModulesResponse	  (8),
    RSCmdSubscribeModulesConfirmed	  (9),
    RSCmdUnsubscribeModules		    (10),
    RSCmdUnsubscribeModulesResponse   (11),
    RSCmdSessionTeardown		    (12),
    RSCmdSessionTeardownResponse	  (13),
    RSCmdSessionSummary			    (14),
    RSCmdSessionEnd							(15),
    RSCmdDeviceInfo							(16),
    RSCmdMonitorData						(17),
    RSCmdNudge									(18),
    RSCmdOpenUri								(19),
    RSCmdDiscoverProvidedFeatures  (20),
    RSCmdDiscoverProvidedFeaturesResponse (21),
    RSCmdRequestProvidedFeatures		(22),
    RSCmdRequestProvidedFeaturesResponse (23),
    RSCmdAppStateUpdate  					(24),
    RSCmdGetInstalledApps  					(25),
    RSCmdGetInstalledAppsResponse		(26),
    RSCmdGetIcon  									(27),
    RSCmdGetIconResponse  					(28),
    RSCmdInstallApp									(29),
    RSCmdInstallAppResponse					(30),
    RSCmdRemoveApp									(31),
    RSCmdRemoveAppResponse					(32),
    RSCmdProcessStateUpdate					(33),
    RSCmdGetRunningProcesses					(34),
    RSCmdGetRunningProcessesResponse	    (35),
    RSCmdStopProcesses									(36),
    RSCmdStopProcessesResponse					(37),
    RSCmdGetProcessIcon									(38),
    RSCmdGetProcessIconResponse					(39),
    RSCmdSetProcessUpdateInterval				(40),
    RSCmdSetProcessUpdateIntervalResponse	(41),
    RSCmdWifiConfigurationOperation				(42),
    RSCmdWifiConfigurationOperationResponse		(43),
    RSCmdGetSystemLog								(44),
    RSCmdGetSystemLogResponse						(45),
    RSCmdGetSystemLogUpdate							(46),
    RSCmdSystemLogUpdate							(47),
    RSCmdRequestScreenshot							(48),
    RSCmdScreenshotResponse							(49),
    /**
     * Code 50 sits after the screenshot pair, although its name pairs it with
     * RSCmdSubscribeModulesConfirmed (9); requestOf links the two.
     */
    RSCmdSubscribeModulesConfirmedResponse			(50),
    RSCmdEmailConfigurationOperation				  (51),
    RSCmdEmailConfigurationOperationResponse	(52),
    RSCmdExchangeConfigurationOperation				(53),
    RSCmdExchangeConfigurationOperationResponse		(54),
    RSCmdMobileConfiguration						  (55),
    RSCmdMobileConfigurationResponse				  (56),
    RSCmdRequestAllLastMonitorData					(57),
    RSCmdSendAccessControls						    (58),
    // file statistic update
    RSCmdSendFileStatisticsUpdate					(59),
    RSCmdSendFileAllFilesReceived					(60),
    RSCmdAskConfirmation					        (61),
    RSCmdAskConfirmationResponse					(62),
    RSCmdExpandScreenGrabbing						(63),
    RSCmdExpandScreenGrabbingResponse				(64),
    ;

    /**
     * Set only by the constructor and not changed afterwards.
     */
    private byte code;
    RSCommand(int code) {
        // The int-to-byte cast keeps only the low 8 bits. The codes 0 to 64 used here pass through
        // unchanged, but a code of 200 would be stored as -56, and 256 would collide with 0.
        this.code = (byte)code;
    }
    @Override
    public final byte getByteCode() {
        return code;
    }

    /**
     * Enum constants are initialized before later static fields, so the table is built after the
     * full set exists. RSCmdEmpty is passed alongside the class as the table's second argument.
     */
    private static final ByteEnumMap<RSCommand> codeLookup = new ByteEnumMap<RSCommand>(RSCommand.class, RSCommand.RSCmdEmpty);
    /**
     * Decodes a byte by looking it up in codeLookup; for example, fromCode((byte)49) gives
     * RSCmdScreenshotResponse. What comes back for a byte that no constant uses is decided by
     * ByteEnumMap.
     */
    public static final RSCommand fromCode(byte code) {
        return codeLookup.fromByte(code);
    }

    /**
     * Keys are reply commands and values are the command each one answers. An EnumMap keyed by
     * this enum stores its entries by ordinal.
     */
    private static final Map<RSCommand, RSCommand> responseToRequest = new EnumMap<RSCommand, RSCommand>(RSCommand.class);
    static {
        responseToRequest.put(RSCmdRequestSessionResponse, RSCmdRequestSession);
        // RSCmdSendAccessControls is registered as answering itself, so requestOf returns the same
        // constant it was given.
        responseToRequest.put(RSCmdSendAccessControls, RSCmdSendAccessControls);
        responseToRequest.put(RSCmdDiscoverModulesResponse, RSCmdDiscoverModules);
        responseToRequest.put(RSCmdSetupCompleteResponse, RSCmdSetupComplete);
        responseToRequest.put(RSCmdSessionTeardownResponse, RSCmdSessionTeardown);
        // Some entries chain rather than pair. RSCmdSessionEnd follows
        // RSCmdSessionTeardownResponse, which in turn follows RSCmdSessionTeardown, so calling
        // requestOf twice from RSCmdSessionEnd reaches the teardown request.
        responseToRequest.put(RSCmdSessionEnd, RSCmdSessionTeardownResponse);
        responseToRequest.put(RSCmdSubscribeModulesResponse, RSCmdSubscribeModules);
        // The subscribe exchange is a four-step chain: RSCmdSubscribeModules, then its Response,
        // then Confirmed, then ConfirmedResponse. Each later step maps to the one before it.
        responseToRequest.put(RSCmdSubscribeModulesConfirmed, RSCmdSubscribeModulesResponse);
        responseToRequest.put(RSCmdSubscribeModulesConfirmedResponse, RSCmdSubscribeModulesConfirmed);
        responseToRequest.put(RSCmdUnsubscribeModulesResponse, RSCmdUnsubscribeModules);
        responseToRequest.put(RSCmdDiscoverProvidedFeaturesResponse, RSCmdDiscoverProvidedFeatures);
        responseToRequest.put(RSCmdRequestProvidedFeaturesResponse, RSCmdRequestProvidedFeatures);
        responseToRequest.put(RSCmdGetInstalledAppsResponse, RSCmdGetInstalledApps);
        responseToRequest.put(RSCmdGetIconResponse, RSCmdGetIcon);
        responseToRequest.put(RSCmdInstallAppResponse, RSCmdInstallApp);
        responseToRequest.put(RSCmdRemoveAppResponse, RSCmdRemoveApp);
        responseToRequest.put(RSCmdWifiConfigurationOperationResponse, RSCmdWifiConfigurationOperation);
        responseToRequest.put(RSCmdGetSystemLogResponse, RSCmdGetSystemLog);
        // Here the request is RSCmdGetSystemLogUpdate (46) and the reply is RSCmdSystemLogUpdate
        // (47), despite the similar names.
        responseToRequest.put(RSCmdSystemLogUpdate, RSCmdGetSystemLogUpdate);
        responseToRequest.put(RSCmdScreenshotResponse, RSCmdRequestScreenshot);
        responseToRequest.put(RSCmdAskConfirmationResponse, RSCmdAskConfirmation);
    }
    /**
     * Returns the command a reply answers, or null when the argument has no entry, as EnumMap.get
     * does for absent keys. For example, requestOf(RSCmdGetIconResponse) is RSCmdGetIcon, while
     * requestOf(RSCmdGetIcon) and requestOf(RSCmdNudge) are null. A null argument also yields
     * null.
     */
    public static final RSCommand requestOf(RSCommand response) {
        return responseToRequest.get(response);
    }

    /**
     * Key codes for the common reply layout: status, numeric code, readable text and a uuid. These
     * bytes only mean something inside a parameter list being read with this enum.
     */
    public enum ResponseResultParams implements ByteCodedParameter
    {
        result(1),
        resultCode(2),
        resultDescription(3),// String with description of error for humans
        uuid(4);
        private byte code;
        ResponseResultParams(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    /**
     * uuid has code 1 here but 4 in ResponseResultParams, so the enum used to read a parameter
     * must match the command.
     */
    public enum UuidParam implements ByteCodedParameter
    {
        uuid(1);
        private byte code;
        UuidParam(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    public enum FileAccessParams implements ByteCodedParameter
    {
        WhatAccess(1),
        Answer(2),
        DenyReason(3),
        ;
        private byte code;
        FileAccessParams(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    /**
     * WhatAccess reuses code 1 as in FileAccessParams. The two enums differ on code 2, which is
     * Timeout here and Answer there.
     */
    public enum AccessTimeoutParams implements ByteCodedParameter
    {
        WhatAccess(1),
        Timeout(2),
        ;
        private byte code;
        AccessTimeoutParams(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    /**
     * Unlike the parameter enums, this enum, ErrorCode and ResultStatus do not implement
     * ByteCodedParameter. Each keeps its number as an int read through getValue, and no lookup in
     * this file resolves them.
     */
    public enum ImageFormat
    {
        unknown(0),
        jpeg(1),
        png(2);
        private final int value;
        ImageFormat(int value) {
            this.value = value;
        }
        public final int getValue() {
            return value;
        }
    }

    /**
     * The only parameter enum here whose codes begin at 0. Its twelve constants run from
     * AccessControlType at 0 to PrintOnRemotePrinters at 11 without gaps.
     */
    public enum AccessControlParams implements ByteCodedParameter
    {
        AccessControlType          (0),
        FileTransferAccess         (1),
        RemoteControlAccess        (2),
        DisableRemoteInput         (3),
        ChangeDirAllowed           (4),
        ControlRemoteTV            (5),
        AllowVPN                   (6),
        AllowPartnerViewDesktop    (7),
        ShareMyFiles               (8),
        ShareFilesWithMe           (9),
        PrintOnMyPrinters          (10),
        PrintOnRemotePrinters      (11),
        ;
        private byte code;
        AccessControlParams(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    /**
     * Codes 2 and 3 are skipped, so Data is 4 and the rest follow as 5 to 7. Result and Data sit
     * at the same bytes as result (1) and data (4) in DataResultParams.
     */
    public enum ScreenshotResultParams implements ByteCodedParameter
    {
        Result			(1),
        Data			(4),
        Format			(5),
        Width			(6),
        Height			(7),
        ;
        private byte code;
        ScreenshotResultParams(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    public enum LogDataParam implements ByteCodedParameter
    {
        /**
         * A single key with code 47, the same number as RSCmdSystemLogUpdate, though the two
         * belong to separate code spaces.
         */
        LogData(47);
        private byte code;
        LogDataParam(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }


    /**
     * Result at 1 and LogData at 4 skip 2 and 3, in the same way as ScreenshotResultParams.
     */
    public enum SystemLogResultParams implements ByteCodedParameter
    {
        Result			(1),
        LogData			(4),
        ;
        private byte code;
        SystemLogResultParams(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    /**
     * Extends the ResponseResultParams layout (1 to 4) with operation at 5 and data at 6. A reader
     * that knows only the first four keys finds them at the same bytes.
     */
    public enum OperationResultParams implements ByteCodedParameter
    {
        result(1),
        resultCode(2),
        resultDescription(3),// String with description of error for humans
        uuid(4),
        operation(5),
        data(6);
        private byte code;
        OperationResultParams(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    /**
     * The request side numbers its keys from 1 on its own: operation is 1 here but 5 in
     * OperationResultParams, and uuid is 2 here but 4 there.
     */
    public enum OperationParams implements ByteCodedParameter
    {
        operation(1),
        uuid(2),
        data(3);
        private byte code;
        OperationParams(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    public enum UrlParam implements ByteCodedParameter
    {
        url(1);
        private byte code;
        UrlParam(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    public enum CycleTimeParam implements ByteCodedParameter
    {
        cycleTime(1);
        private byte code;
        CycleTimeParam(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    /**
     * Shares the first three keys with ResponseResultParams, but uuid moves to 5 so that keys can
     * take 4.
     */
    public enum KeysResultParams implements ByteCodedParameter
    {
        result(1),
        resultCode(2),
        resultDescription(3),// String with description of error for humans
        keys(4),
        uuid(5);
        private byte code;
        KeysResultParams(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    public enum KeysParams implements ByteCodedParameter
    {
        keys(1),
        uuid(2);
        private byte code;
        KeysParams(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    /**
     * Width and height follow data at 7 and 8 here, whereas ScreenshotResultParams puts them at 6
     * and 7.
     */
    public enum KeyScreenshotResultParams implements ByteCodedParameter
    {
        result(1),
        resultCode(2),
        resultDescription(3),// String with description of error for humans
        key(4),
        format(5),
        data(6),
        width(7),
        height(8);
        private byte code;
        KeyScreenshotResultParams(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    public enum KeyParam implements ByteCodedParameter
    {
        key(1);
        private byte code;
        KeyParam(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    /**
     * Identical in every name and code to DataResponseParams below, so either enum reads the same
     * bytes.
     */
    public enum DataResultParams implements ByteCodedParameter
    {
        result(1),
        resultCode(2),
        resultDescription(3),// String with description of error for humans
        data(4);
        private byte code;
        DataResultParams(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    public enum ProcessChangeParams implements ByteCodedParameter
    {
        startedProcesses(1),
        alteredProcesses(2),
        stoppedProcesses(3);
        private byte code;
        ProcessChangeParams(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }


    /**
     * Same layout as KeysResultParams, but with a single key at 4 and uuid at 5.
     */
    public enum KeyResultParams implements ByteCodedParameter
    {
        result(1),
        resultCode(2),
        resultDescription(3),// String with description of error for humans
        key(4),
        uuid(5),
        ;
        private byte code;
        KeyResultParams(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }


    public enum KeyUuidParams implements ByteCodedParameter
    {
        key(1),
        uuid(2);
        private byte code;
        KeyUuidParams(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    /**
     * Mirrors KeyResultParams, with data in place of key at 4.
     */
    public enum DataResultUuidParams implements ByteCodedParameter
    {
        result(1),
        resultCode(2),
        resultDescription(3),// String with description of error for humans
        data(4),
        uuid(5);
        private byte code;
        DataResultUuidParams(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    /**
     * uri has code 1, matching url in UrlParam, and uuid follows at 2.
     */
    public enum UriParams implements ByteCodedParameter
    {
        uri(1),
        uuid(2),
        ;
        private byte code;
        UriParams(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    /**
     * Every constant and code matches KeyScreenshotResultParams, so the two are interchangeable at
     * the byte level.
     */
    public enum KeyScreenshotParams implements ByteCodedParameter
    {
        result(1),
        resultCode(2),
        resultDescription(3),// String with description of error for humans
        key(4),
        format(5),
        data(6),
        width(7),
        height(8);
        private byte code;
        KeyScreenshotParams(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }


    /**
     * The same single key with code 1 as KeyParam.
     */
    public enum KeyOnlyParam implements ByteCodedParameter
    {
        key(1);
        private byte code;
        KeyOnlyParam(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    public enum DataResponseParams implements ByteCodedParameter
    {
        result(1),
        resultCode(2),
        resultDescription(3),// String with description of error for humans
        data(4);
        private byte code;
        DataResponseParams(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    /**
     * Implements ByteCodedParameter although its constants name kinds of change, numbered 1 to 4.
     */
    public enum InstallChangeType implements ByteCodedParameter
    {
        installed(1),
        replaced(2),
        removed(3),
        dataChanged(4)
        ;
        private byte code;
        InstallChangeType(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    /**
     * Numbers run from 0 to 7, with 0 held by unknown, as in ImageFormat and ResultStatus.
     */
    public enum ErrorCode
    {
        unknown(0),
        missingParameter(1),
        invalidParameter(2),
        fileNotFound(3),
        packageNotFound(4),
        timeout(5),
        deniedBySelfProtection(6),
        userCanceled(7);
        private final int value;
        ErrorCode(int value) {
            this.value = value;
        }
        public final int getValue() {
            return value;
        }
    }


    public enum ResultStatus
    {
        unknown(0),
        success(1),
        failure(2);
        private final int value;
        ResultStatus(int value) {
            this.value = value;
        }
        public final int getValue() {
            return value;
        }
    }


    public enum DataParam implements ByteCodedParameter
    {
        data(1);
        private byte code;
        DataParam(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    /**
     * ModuleProvidedFeaturesAltParams below carries the same two keys with the same codes.
     */
    public enum ModuleProvidedFeaturesParams implements ByteCodedParameter
    {
        ModuleType			(1),
        ProvidedFeatures	(2),
        ;
        private byte code;
        ModuleProvidedFeaturesParams(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    public enum ModuleProvidedFeaturesAltParams implements ByteCodedParameter
    {
        ModuleType			(1),
        ProvidedFeatures	(2),
        ;
        private byte code;
        ModuleProvidedFeaturesAltParams(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    public enum ModuleTypeParam implements ByteCodedParameter
    {
        ModuleType			(1),
        ;
        private byte code;
        ModuleTypeParam(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    /**
     * ReasonAltParam repeats this single key and code.
     */
    public enum ReasonParam implements ByteCodedParameter
    {
        Reason(1);
        private byte code;
        ReasonParam(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    public enum ReasonAltParam implements ByteCodedParameter
    {
        Reason(1);
        private byte code;
        ReasonAltParam(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }



    public enum DeviceInfoStringParam implements ByteCodedParameter
    {
        DeviceInfoString(1);
        private byte code;
        DeviceInfoStringParam(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    /**
     * ModuleTypes is key 1 here and in ModuleTypesAltParam, ModuleTypesOnlyParam,
     * ModuleStatusParams, ModuleRunParams, ModuleFeatureParams and ModuleAvailabilityParams, so
     * module lists sit at the same byte across all these layouts.
     */
    public enum ModuleTypesParam implements ByteCodedParameter
    {
        ModuleTypes(1);
        private byte code;
        ModuleTypesParam(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    public enum ModuleTypesAltParam implements ByteCodedParameter
    {
        ModuleTypes(1);
        private byte code;
        ModuleTypesAltParam(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    /**
     * The constant ErrorCode (code 3) shares its name with the ErrorCode enum above but is a
     * separate parameter key.
     */
    public enum ModuleStatusParams implements ByteCodedParameter
    {
        ModuleTypes			(1),
        ModuleStates		(2),
        ErrorCode			(3),
        ;
        private byte code;
        ModuleStatusParams(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    public enum ModuleTypesOnlyParam implements ByteCodedParameter
    {
        ModuleTypes			(1);
        private byte code;
        ModuleTypesOnlyParam(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }


    /**
     * ModuleFeatureParams keeps the first two keys of this layout. Where this enum has
     * ModuleRunStates at 3, ModuleAvailabilityParams puts different keys at 3 and 4.
     */
    public enum ModuleRunParams implements ByteCodedParameter
    {
        ModuleTypes			(1),
        ModuleFeatureFlags	(2),
        ModuleRunStates		(3),
        ;
        private byte code;
        ModuleRunParams(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    public enum ModuleFeatureParams implements ByteCodedParameter
    {
        ModuleTypes			(1),
        ModuleFeatureFlags	(2),
        ;
        private byte code;
        ModuleFeatureParams(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    public enum ModuleAvailabilityParams implements ByteCodedParameter
    {
        ModuleTypes				(1),
        ModuleFeatureFlags		(2),
        NotAvailableModuleTypes	(3),
        NotAvailableReasons		(4),
        ;
        private byte code;
        ModuleAvailabilityParams(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    public enum ModuleTypeOnlyParam implements ByteCodedParameter
    {
        ModuleType			(1);
        private byte code;
        ModuleTypeOnlyParam(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    /**
     * ProtocolFeatureParams shares ProtocolVersion at 1 but gives code 2 to FeatureFlags, where
     * this enum has UseFeatureFlags.
     */
    public enum ProtocolParams implements ByteCodedParameter
    {
        ProtocolVersion		(1),
        UseFeatureFlags		(2),
        UseProtocolVersion	(3),
        ServerType			(4),
        ;
        private byte code;
        ProtocolParams(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }

    public enum ProtocolFeatureParams implements ByteCodedParameter
    {
        ProtocolVersion		(1),
        FeatureFlags		(2);
        private byte code;
        ProtocolFeatureParams(int code) {
            this.code = (byte)code;
        }
        @Override
        public final byte getByteCode() {
            return code;
        }
    }
}
