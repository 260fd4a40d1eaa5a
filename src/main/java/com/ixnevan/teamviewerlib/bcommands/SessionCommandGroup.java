/*
 * Defines the one-byte codes of file-transfer session commands, plus nested enums for status,
 * error and key parameters, operation codes and conflict policies. Several request and reply
 * constants share one byte, so the mapping is not one-to-one. Encoding works per constant, but
 * decoding through lookup can yield only one constant for each shared code. Codes from 0xc8 upward
 * exceed the signed byte range and are stored as negative bytes.
 */
package com.ixnevan.teamviewerlib.bcommands;

import com.ixnevan.teamviewerlib.bcommands.helper.ByteCodeable;
import com.ixnevan.teamviewerlib.bcommands.helper.ByteEnumMap;
import com.ixnevan.teamviewerlib.bcommands.parameter.ByteCodedParameter;

public enum SessionCommandGroup implements ByteCodeable {
    FTCmdEmpty(0x00),
    /**
     * 0xc8 is 200, and the cast stores it as 200 − 256 = −56, which getByteCode returns.
     */
    RequestSession(0xc8),
    ReplySession(0xc8), // must be the same as RequestSession
    RequestGetDir(0xc9),
    ReplyGetDir(0xc9), // must be the same as RequestGetDir
    RequestFiles(0xca),
    RequestClientFiles(0xcb),
    ReplyBeginFileTransfer(0xcc),
    ReplyNewFile(0xcd),
    ReplyFilePackage(0xce),
    ReceivedFilePackage(0xce), // must be the same as ReplyFilePackage
    ReplyFileRecursionStatus(0xcf),
    ReplyNewDirectory(0xd0),
    ReplyEndFileTransfer(0xd2),
    CreateNewUserDirectory(0xd3),
    Rename(0xd4),
    ReplyRename(0xd4), //is the same as Rename
    Delete(0xd5),
    ReplyDeleteStatus(0xd5), //is the same as Delete
    Reset(0xe9),
    ReplyError(0xfd),
    Abort(0xfe),
    EndSession(0xff);

    /**
     * Built from this enum and FTCmdEmpty. For a shared code, which constant of the pair fromByte
     * returns depends on this map, so callers must tell request from reply by context.
     */
    private final static ByteEnumMap<SessionCommandGroup> lookup = new ByteEnumMap<SessionCommandGroup>(SessionCommandGroup.class, FTCmdEmpty);
    private byte value;

    private SessionCommandGroup(int value) {
        this.value = (byte) value;
    }

    public static SessionCommandGroup fromByte(byte value) {
        return lookup.fromByte(value);
    }

    @Override
    public final byte getByteCode() {
        return value;
    }

    public enum FileTransferStatus implements ByteCodedParameter {
        SocketClosed(0),
        ServerClosed(1),
        DisconnectedByUse(2),
        Success(3),
        DeletionStarted(4),
        DeletionFinished(5),
        DeletingFile(6),
        DeletingEmptyFolder(7),
        ServerManuallyClosed(8);

        byte value;

        FileTransferStatus(int value) {
            this.value = (byte) value;
        }

        @Override
        public final byte getByteCode() {
            return value;
        }
    }

    public enum FileTransferError implements ByteCodedParameter {
        NoError(0),
        InvalidSessionID(1),
        OperationDenied(2),
        GetDir(3),
        FileAlreadyExists(4),
        InvalidPath(5),
        NoFiles(6),
        GetDirAccessDenied(7),
        ServerError(8),
        FTisDisabled(9),
        InvalidResumePosition(10),
        FileSystemError(11),
        CreateDirFailed(12);

        byte value;

        FileTransferError(int value) {
            this.value = (byte) value;
        }

        @Override
        public final byte getByteCode() {
            return value;
        }
    }

    /**
     * Keys that identify parameters inside session commands. Codes 12 and 14 are not assigned, so
     * the codes are not contiguous.
     */
    public enum SessionIdKey implements ByteCodedParameter {
        ErrorID(0),
        iSessionID(1),
        sDir(2),        //paths
        pDirList(3),
        pFileList(4),
        iGetLastError(5),       //generic error message
        sSessionACL(6),
        iMessage(7),
        uiItemsCount(8),
        ui64BytesCount(9),
        bFileSumFinished(10),
        sName(11),              //file name
        pFileData(13),
        ui64Size(15),         //file size
        ui64Start(16),
        bSkipAllFiles(17),
        uiItemsNo(18),
        uiTicks(19),                //used time (in ticks)
        eFTResumeType(20),         //resume type
        iFTVersion(21),
        eEntityAttributes(22),     //file attributes
        sPath(23),
        sClientPath(24),
        sServerPath(25),
        iID(26),
        sFileOrPath(27),
        sNewFileOrPath(28),
        iCRC32(29),
        bRevert(30),
        bIsDirectory(31),
        pFileTimeLastWrite(32);

        byte value;

        SessionIdKey(int value) {
            this.value = (byte) value;
        }

        @Override
        public final byte getByteCode() {
            return value;
        }
    }

    /**
     * Values are 16-bit ints with no byte cast and no getter, so only code in this package can
     * read value.
     */
    public enum FileTransferOperation
    {
        Upload(0xff00),
        CreateDir(0x01ff),
        Rename(0x02ff),
        Move(0x03ff),
        Delete(0x04ff),
        Download(0x0100);

        int value;

        FileTransferOperation(int value) {
            this.value = value;
        }
    }

    public enum FileConflictPolicy
    {
        None(0),
        Overwrite(1),
        OverwriteAll(2),
        Resume(3),
        ResumeAll(4),
        Skip(5),
        SkipAll(6),
        Error(7);

        private final int value;

        FileConflictPolicy(int value)
        {
            this.value = value;
        }

        /**
         * Every policy has a distinct value, so getValue and fromValue round-trip for each defined
         * policy.
         */
        public final int getValue()
        {
            return value;
        }

        /**
         * Linear search over all policies. An unknown value such as 9 falls back to None, while 5
         * returns Skip.
         */
        public static FileConflictPolicy fromValue(int value)
        {
            for(FileConflictPolicy policy : FileConflictPolicy.values())
            {
                if(policy.value == value)
                    return policy;
            }

            return None;
        }
    }
}
