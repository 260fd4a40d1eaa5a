/*
 * Turns a ManageRequest into the text frames for a terminal command, and also builds the pieces
 * used to send a file in chunks. packFrames looks up the command code and checks the request. It
 * then joins a fixed header of code, FS and "1.63" with a body that buildRequestBody assembles
 * from FS, US, RS and GS separated values, and wraps each frame with STX, ETX and an LRC. File
 * sends (code A18) instead yield one descriptor entry per chunk, and buildFileFrame,
 * readBase64Chunk, buildUploadResourceJson and wrapPacket format the chunk frames and JSON
 * packets. The static chunkSize is shared by these paths: packFrameList and packProtocolFrameList
 * set it, and buildFileFrame reads whatever value the last pack call left.
 */
package com.pax.poslink;

import com.google.gson.Gson;
import com.pax.poscomm.utils.BASE64Encoder;
import com.pax.poslink.device.FieldEncoder;
import com.pax.poslink.device.ProtocolMessage;
import com.pax.posmodel.internal.model.UpdateResourceJsonEntity;
import com.pax.poslink.internal.util.GsonUtil;
import com.pax.poslink.internal.util.HexUtil;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * All members are static, so a single chunkSize value is shared by every caller in the process.
 */
class ManagePacker {
    /**
     * Version written after "PJ" in wrapPacket headers; it is separate from the "1.63" version
     * string used in command frames and in the upload JSON.
     */
    private static String protocolVersion = "015";
    /**
     * Maximum raw bytes per file chunk. It defaults to 3000, is overwritten on every packFrameList
     * call (1000 for HTTP, 2000 for HTTPS, 3000 otherwise) and by packProtocolFrameList with the
     * payload-derived size. buildFileFrame multiplies chunk indexes by it, so its value must match
     * the pack call that produced the chunk count.
     */
    private static int chunkSize = 3000;

    /**
     * Returns 0 on success or the negative code from packFrameList. On failure nothing is added to
     * frameList. On success frames are appended to frameList, not replacing its existing
     * contents.
     */
    public static int packFrames(ManageRequest request, ArrayList<String> frameList) {
        // Frames are built into a private list first so that a failed pack leaves the caller's
        // frameList untouched.
        ArrayList<String> allSendFrameList = new ArrayList<String>();
        int ret = packFrameList(allSendFrameList, request);
        if (ret < 0)
            return ret;

        // Looked up again because packFrameList only returns a status; the code is known to be
        // valid here since packFrameList already rejected unknown types.
        String trasCode = transTypeToCode(request.TransType);
        if(!"A18".equals(trasCode)) { // Did not add lrc check in concatenate function, but in this function
            for (int i = 0; i < allSendFrameList.size(); i++) {
                // The LRC covers the body plus ETX but not STX: for body "X" the LRC is taken over
                // "X"+ETX, and the frame is STX+"X"+ETX+LRC.
                String sendStr = allSendFrameList.get(i) + POSLinkCommon.ETX;
                char lrc = POSLinkCommon.lrc(sendStr);
                sendStr = POSLinkCommon.STX + sendStr + lrc;
                frameList.add(sendStr);
            }
        }else{
            // A18 entries are chunk descriptors rather than wire frames, so they get no STX, ETX
            // or LRC; buildFileFrame is the method here that frames file chunks.
            frameList.addAll(allSendFrameList);
        }
        return 0;
    }

    /**
     * Fills allSendFrameList and returns 0, or a negative status: -998 for a null request, -1000
     * for a TransType not above zero, -1004 when the type has no code, -995 when the file to send
     * does not exist and -996 when no entries were produced. Entries are only added after every
     * check passes.
     */
    private static int packFrameList(ArrayList<String> allSendFrameList, ManageRequest request) {

        // chunkSize is set before the request is checked, so even a rejected request changes it.
        // Example: a 2500-byte file gives 3 chunks over HTTP (1000 each) but one chunk over TCP
        // (3000).
        if (AbstractPosLink.getCurrentCom().compareTo(CommSetting.HTTP) == 0) {
            chunkSize = 1000;
        } else if (AbstractPosLink.getCurrentCom().compareTo(CommSetting.BT) == 0) {
            chunkSize = 3000;
        } else if (AbstractPosLink.getCurrentCom().compareTo(CommSetting.SSL) == 0) {
            chunkSize = 3000;
        } else if (AbstractPosLink.getCurrentCom().compareTo(CommSetting.HTTPS) == 0) {
            chunkSize = 2000;
        } else if (AbstractPosLink.getCurrentCom().compareTo(CommSetting.TCP) == 0) {
            chunkSize = 3000;
        } else {
            chunkSize = 3000;
        }

        if (request == null) {
            LogStaticWrapper.getLog().e("packManage,request is null");
            return -998;
        }

        if (request.TransType <= 0) {
            LogStaticWrapper.getLog().e("packManage,trans type not set");
            return -1000;
        }

        // transTypeToCode returns "" for a type with no table entry, which is the case caught
        // below.
        String trasCode = transTypeToCode(request.TransType);
        if (trasCode.length() == 0) {
            LogStaticWrapper.getLog().e("packManage,trans type error");
            return -1004;
        }

        // Header shared by every non-file frame: command code, FS, then the version string. Every
        // nonempty body from buildRequestBody starts with FS, so its fields follow right after the
        // version; an empty body leaves just "A00"+FS+"1.63" for code A00.
        String sendStr = trasCode + POSLinkCommon.FS;
        sendStr += "1.63";

        // For non-file codes this list has exactly one entry; for A18 it has one per chunk, or is
        // null when the file is missing.
        ArrayList<String> subFrameList = buildChunkedFrames(trasCode, request);

        if (subFrameList == null) {
            LogStaticWrapper.getLog().e("path error");
            return -995;
        }

        // Reached for A18 when the file is empty, because length 0 gives zero chunks.
        if (subFrameList.size() == 0) {
            LogStaticWrapper.getLog().e("read Data error");
            return -996;
        }

        // Every body gets the same header, so a non-file command produces one frame and a file
        // command produces as many descriptors as chunks.
        for (int ii = 0; ii < subFrameList.size(); ii++) {
        	if(!"A18".equals(trasCode)) {
        	    //concatenate text string of header and body for sending
                String strTmp = subFrameList.get(ii); // a string containing the body format info
        		String outStr = sendStr + strTmp;
                allSendFrameList.add(outStr);
            }
        	else {
        	    // file chunk entries are passed on without the header
        		allSendFrameList.add(subFrameList.get(ii));
        	}
        }
        return 0;
    }

    /**
     * For A18 the path is ImagePath when that is nonempty, otherwise FilePath, and the chunk count
     * is the file length divided by chunkSize, rounded up. Each descriptor is the same
     * comma-separated string ending in chunkSize, since it carries no offset. Returns null when
     * the file does not exist. Other codes yield a single body from buildRequestBody.
     */
    private static ArrayList<String> buildChunkedFrames(String trasCode, ManageRequest request) {
        try {
            // An exception thrown here is printed and swallowed, so building still goes ahead with
            // the request as it stands.
            KillNullUtil.killNull(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayList<String> list = new ArrayList<String>();
        String str = "";


        if ("A18".equals(trasCode)) {  // file send?
            list = new ArrayList<String>();
            String filePath=HexUtil.isEmpty(request.ImagePath)? request.FilePath:request.ImagePath;
            File file = new File(filePath);

            if (file.exists()) { // file exists?
                int state = 0;
                if (state == -1) {
                    return null;
                } else {
                    long file_length = file.length();

                    long section = 0;

                    // Ceiling division: length 7000 with chunkSize 3000 leaves a remainder of
                    // 1000, so 7000/3000+1 gives 3 chunks; length 6000 gives exactly 2, and length
                    // 0 gives 0.
                    long per = file_length % chunkSize;
                    if (per == 0) {
                        section = file_length / chunkSize;
                    } else {
                        section = file_length / chunkSize + 1;
                    }

                    // With an empty TargetDevice and chunkSize 3000, each entry reads
                    // "A18,<path>,<FileType>,0,3000".
                    for (long i = 0; i < section; i++) {
                        //Build command body for file transfer by chunks
                        str = "A18" + "," + filePath +
                                "," + request.FileType + "," + (HexUtil.isEmpty(request.TargetDevice)?"0":request.TargetDevice)
                                + "," + chunkSize;
                        list.add(str);
                    }
                }
            }else{
                return null;
            }
        } else {
            str=buildRequestBody(trasCode, request);
            list.add(str);
        }
        return list;
    }

    /**
     * Same as buildChunkedFrames except that each A18 descriptor leaves out the trailing
     * chunkSize. packProtocolFrameList calls it after setting chunkSize to the payload-derived
     * size.
     */
    private static ArrayList<String> buildFrames(String trasCode, ManageRequest request) {
        try {
            KillNullUtil.killNull(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayList<String> list = new ArrayList<String>();
        String str = "";


        if ("A18".equals(trasCode)) {  // file send?
            String filePath=HexUtil.isEmpty(request.ImagePath)? request.FilePath:request.ImagePath;
            File file = new File(filePath);

            if (file.exists()) { // file exists?
                int state = 0;
                if (state == -1) {
                    return null;
                } else {
                    long file_length = file.length();

                    long section = 0;

                    // chunkSize is above zero on this path because packProtocolFrameList rejects
                    // A18 when its computed size is zero or less, so this division cannot be by
                    // zero.
                    long per = file_length % chunkSize;
                    if (per == 0) {
                        section = file_length / chunkSize;
                    } else {
                        section = file_length / chunkSize + 1;
                    }

                    for (long i = 0; i < section; i++) {
                        //Build command body for file transfer by chunks
                        str = "A18" + "," + filePath +
                                "," + request.FileType + "," + (HexUtil.isEmpty(request.TargetDevice)?"0":request.TargetDevice);
                        list.add(str);
                    }
                }
            }else{
                return null;
            }
        } else {
            str=buildRequestBody(trasCode, request);
            list.add(str);
        }
        return list;
    }

    /**
     * Builds the FS-separated request body for the given command code.
     */
    private static  String buildRequestBody(String trasCode, ManageRequest request) {
    	// Each branch appends its fields in a fixed positional order, each with FS in front, so an
    	// empty value still takes its slot, and adding or removing a line shifts every later
    	// field. Empty branches (A00, A12, A16, A26, A32, A78, A80) and codes with no branch
    	// return "", leaving only the header.
    	String resultStr = "";
        if ("A00".equals(trasCode)) {
        } else if ("A02".equals(trasCode)) {
        	resultStr = resultStr + POSLinkCommon.FS;
        	// edcTypeCode gives "" when EDCType falls outside the edcTypes table, so the slot is
        	// kept but left empty.
        	resultStr = resultStr + edcTypeCode(request);

            resultStr=resultStr+POSLinkCommon.FS+request.VarName;

            resultStr=resultStr+POSLinkCommon.FS+request.VarName1;

            resultStr=resultStr+POSLinkCommon.FS+request.VarName2;

            resultStr=resultStr+POSLinkCommon.FS+request.VarName3;

            resultStr=resultStr+POSLinkCommon.FS+request.VarName4;

            // extDataFields packs its KEY=value pairs, separated by US, into this one FS field.
            resultStr = resultStr + POSLinkCommon.FS + extDataFields(request);
        } else if ("A04".equals(trasCode)) {
            resultStr = resultStr + POSLinkCommon.FS;
            resultStr = resultStr + edcTypeCode(request);
            resultStr=resultStr+POSLinkCommon.FS+request.VarName;

            // Values may carry the literal placeholder "[US]", which becomes the unit separator,
            // so "a[US]b" is sent as a, US, b inside a single field.
            resultStr = resultStr + POSLinkCommon.FS + replaceUnitSeparatorPlaceholder(request.VarValue);

            resultStr=resultStr+POSLinkCommon.FS+request.VarName1;

            resultStr = resultStr + POSLinkCommon.FS + replaceUnitSeparatorPlaceholder(request.VarValue1);

            resultStr=resultStr+POSLinkCommon.FS+request.VarName2;

            resultStr = resultStr + POSLinkCommon.FS + replaceUnitSeparatorPlaceholder(request.VarValue2);

            resultStr=resultStr+POSLinkCommon.FS+request.VarName3;

            resultStr = resultStr + POSLinkCommon.FS + replaceUnitSeparatorPlaceholder(request.VarValue3);

            resultStr=resultStr+POSLinkCommon.FS+request.VarName4;

            resultStr = resultStr + POSLinkCommon.FS + replaceUnitSeparatorPlaceholder(request.VarValue4);

            resultStr = resultStr + POSLinkCommon.FS + extDataFields(request);
        } else if ("A06".equals(trasCode)) {
            resultStr=resultStr+POSLinkCommon.FS+request.Title;

            resultStr=resultStr+POSLinkCommon.FS+request.Button1;

            resultStr=resultStr+POSLinkCommon.FS+request.Button2;

            resultStr=resultStr+POSLinkCommon.FS+request.Button3;

            resultStr=resultStr+POSLinkCommon.FS+request.Button4;

            resultStr=resultStr+POSLinkCommon.FS+request.TimeOut;

            // An empty ContinuousScreen is sent as "0". The same default recurs in several
            // branches, while A40, A42 and A50 send the value as given.
            resultStr=resultStr+POSLinkCommon.FS+(HexUtil.isEmpty(request.ContinuousScreen)?"0":request.ContinuousScreen);

        } else if ("A08".equals(trasCode)) {
            // Both values are fixed here rather than taken from the request.
            resultStr=resultStr+POSLinkCommon.FS+"0";

            resultStr=resultStr+POSLinkCommon.FS+"90000";
        } else if ("A10".equals(trasCode)) {
            resultStr=resultStr+POSLinkCommon.FS+request.DisplayMessage;

            resultStr=resultStr+POSLinkCommon.FS+request.Title;

            resultStr=resultStr+POSLinkCommon.FS+request.DisplayMessage2;

            resultStr=resultStr+POSLinkCommon.FS+request.TopDown;

            resultStr=resultStr+POSLinkCommon.FS+request.TaxLine;

            resultStr=resultStr+POSLinkCommon.FS+request.TotalLine;

            resultStr=resultStr+POSLinkCommon.FS+request.ImageName;

            resultStr=resultStr+POSLinkCommon.FS+request.ImageDescription;

            resultStr=resultStr+POSLinkCommon.FS+request.LineItemAction;

            resultStr=resultStr+POSLinkCommon.FS+request.ItemIndex;
        } else if ("A12".equals(trasCode)) {
        } else if ("A16".equals(trasCode)) {
        } else if ("A18".equals(trasCode)) {
        	resultStr=resultStr+POSLinkCommon.FS+(HexUtil.isEmpty(request.ImagePath)?request.FilePath:request.ImagePath);

            resultStr=resultStr+POSLinkCommon.FS+(HexUtil.isEmpty(request.TargetDevice)?"0":request.TargetDevice);
        } else if ("A20".equals(trasCode)) {
        	resultStr=resultStr+POSLinkCommon.FS+request.Upload;

            resultStr=resultStr+POSLinkCommon.FS+request.HRefNum;

            resultStr = resultStr + POSLinkCommon.FS + edcTypeCode(request);

            resultStr=resultStr+POSLinkCommon.FS+request.TimeOut;

            resultStr=resultStr+POSLinkCommon.FS+(HexUtil.isEmpty(request.ContinuousScreen)?"0":request.ContinuousScreen);
        } else if ("A22".equals(trasCode)) {
            resultStr = resultStr + POSLinkCommon.FS + request.ImageName;
        } else if ("A24".equals(trasCode)) {
            resultStr=resultStr+POSLinkCommon.FS+request.ThankYouTitle;

            resultStr=resultStr+POSLinkCommon.FS+request.ThankYouMessage1;

            resultStr=resultStr+POSLinkCommon.FS+request.ThankYouMessage2;

            resultStr=resultStr+POSLinkCommon.FS+request.ThankYouTimeOut;

            resultStr=resultStr+POSLinkCommon.FS+request.PinpadType;

            resultStr=resultStr+POSLinkCommon.FS+request.IconName;
        }else if ("A26".equals(trasCode)) {

        } else if ("A28".equals(trasCode)) {
            resultStr = resultStr + POSLinkCommon.FS + request.AccountNumber;

            // An empty EncryptionType is sent as "1".
            resultStr=resultStr+POSLinkCommon.FS+(request.EncryptionType.isEmpty()?"1":request.EncryptionType);

            resultStr=resultStr+POSLinkCommon.FS+request.KeySlot;

            resultStr=resultStr+POSLinkCommon.FS+request.PinMinLength;

            resultStr=resultStr+POSLinkCommon.FS+request.PinMaxLength;

            // NullPin is used when nonempty; otherwise NullPinFlag fills this slot.
            resultStr=resultStr+POSLinkCommon.FS+(request.NullPin.isEmpty()?request.NullPinFlag:request.NullPin);

            resultStr=resultStr+POSLinkCommon.FS+request.PinAlgorithm;

            resultStr=resultStr+POSLinkCommon.FS+request.TimeOut;

            resultStr=resultStr+POSLinkCommon.FS+edcTypeCode(request);

            resultStr=resultStr+POSLinkCommon.FS+POSLinkCommon.getPayType(request.Trans);

            resultStr=resultStr+POSLinkCommon.FS+request.Title;

            resultStr=resultStr+POSLinkCommon.FS+request.PinpadType;

            resultStr = resultStr + POSLinkCommon.FS + request.KSNFlag;
        } else if ("A30".equals(trasCode)) {
        	resultStr=resultStr+POSLinkCommon.FS+request.MagneticSwipeEntryFlag;

            resultStr=resultStr+POSLinkCommon.FS+request.ManualEntryFlag;

            resultStr=resultStr+POSLinkCommon.FS+request.ContactlessEntryFlag;

            resultStr=resultStr+POSLinkCommon.FS+request.ScannerEntryFlag;

            resultStr=resultStr+POSLinkCommon.FS+request.ExpiryDatePrompt;

            resultStr=resultStr+POSLinkCommon.FS+request.TimeOut;

            resultStr=resultStr+POSLinkCommon.FS+request.EncryptionFlag;

            resultStr=resultStr+POSLinkCommon.FS+request.KeySlot;

            resultStr=resultStr+POSLinkCommon.FS+request.MINAccountLength;

            resultStr=resultStr+POSLinkCommon.FS+request.MAXAccountLength;

            resultStr = resultStr + POSLinkCommon.FS + edcTypeCode(request);

            resultStr=resultStr+POSLinkCommon.FS+POSLinkCommon.getPayType(request.Trans);

            resultStr=resultStr+POSLinkCommon.FS+extDataFields(request);

            resultStr=resultStr+POSLinkCommon.FS+(HexUtil.isEmpty(request.ContinuousScreen)?"0":request.ContinuousScreen);

        } else if ("A32".equals(trasCode)) {
        } else if ("A36".equals(trasCode)) {
            resultStr=resultStr+POSLinkCommon.FS+request.Title;

            resultStr=resultStr+POSLinkCommon.FS+request.InputType;

            resultStr=resultStr+POSLinkCommon.FS+request.MINLength;

            resultStr=resultStr+POSLinkCommon.FS+request.MAXLength;

            resultStr=resultStr+POSLinkCommon.FS+request.DefaultValue;

            resultStr=resultStr+POSLinkCommon.FS+request.TimeOut;

            resultStr=resultStr+POSLinkCommon.FS+(HexUtil.isEmpty(request.ContinuousScreen)?"0":request.ContinuousScreen);
        } else if ("A38".equals(trasCode)) {
            resultStr = resultStr + POSLinkCommon.FS + request.FileName;
        } else if ("A40".equals(trasCode)) {
            // amountFields packs five amounts into one US-separated field, with trailing empty
            // amounts trimmed.
            resultStr=resultStr+POSLinkCommon.FS+amountFields(request);

            resultStr=resultStr+POSLinkCommon.FS+request.MerchantDecision;

            resultStr=resultStr+POSLinkCommon.FS+(request.EncryptionType.isEmpty()?"1":request.EncryptionType);

            resultStr=resultStr+POSLinkCommon.FS+request.KeySlot;

            resultStr=resultStr+POSLinkCommon.FS+request.PinMinLength;

            resultStr=resultStr+POSLinkCommon.FS+request.PinMaxLength;

            // PINBypass is used when nonempty, otherwise NullPinFlag.
            resultStr=resultStr+POSLinkCommon.FS+(request.PINBypass.isEmpty()?request.NullPinFlag:request.PINBypass);

            resultStr=resultStr+POSLinkCommon.FS+request.PinAlgorithm;

            // Eight EMV values go into one US-separated field that keeps its full width even when
            // the values are empty.
            resultStr=resultStr+POSLinkCommon.FS+emvTransactionFields(request);

            resultStr=resultStr+POSLinkCommon.FS+request.TagList;

            resultStr=resultStr+POSLinkCommon.FS+request.TimeOut;

            resultStr=resultStr+POSLinkCommon.FS+extDataFields(request);

            resultStr=resultStr+POSLinkCommon.FS+request.ContinuousScreen;

            resultStr=resultStr+POSLinkCommon.FS+request.PinpadType;

            resultStr=resultStr+POSLinkCommon.FS+request.KSNFlag;

        } else if ("A42".equals(trasCode)) {
            resultStr=resultStr+POSLinkCommon.FS+request.OnlineAuthorizationResult;

            resultStr=resultStr+POSLinkCommon.FS+request.ResponseCode;

            resultStr=resultStr+POSLinkCommon.FS+request.AuthorizationCode;

            resultStr=resultStr+POSLinkCommon.FS+request.IssuerAuthenticationData;

            resultStr=resultStr+POSLinkCommon.FS+request.IssuerScript1;

            resultStr=resultStr+POSLinkCommon.FS+request.IssuerScript2;

            resultStr=resultStr+POSLinkCommon.FS+request.TagList;

            resultStr=resultStr+POSLinkCommon.FS+extDataFields(request);

            resultStr=resultStr+POSLinkCommon.FS+request.ContinuousScreen;
        } else if ("A44".equals(trasCode)) {
            resultStr=resultStr+POSLinkCommon.FS+request.Message1;

            resultStr=resultStr+POSLinkCommon.FS+request.Message2;

            resultStr=resultStr+POSLinkCommon.FS+(HexUtil.isEmpty(request.ContinuousScreen)?"0":request.ContinuousScreen);

            resultStr=resultStr+POSLinkCommon.FS+request.PinpadType;
        } else if ("A46".equals(trasCode)) {
            resultStr=resultStr+POSLinkCommon.FS+request.TLVType;

            resultStr=resultStr+POSLinkCommon.FS+request.TagList;

            resultStr=resultStr+POSLinkCommon.FS+extDataFields(request);
        } else if ("A48".equals(trasCode)) {
            resultStr=resultStr+POSLinkCommon.FS+request.TLVType;

            resultStr=resultStr+POSLinkCommon.FS+request.EMVData;

            resultStr=resultStr+POSLinkCommon.FS+extDataFields(request);
        } else if ("A50".equals(trasCode)) {
            resultStr=resultStr+POSLinkCommon.FS+edcTypeCode(request);

            resultStr=resultStr+POSLinkCommon.FS+POSLinkCommon.getPayType(request.Trans);

            resultStr=resultStr+POSLinkCommon.FS+amountFields(request);

            resultStr=resultStr+POSLinkCommon.FS+request.MagneticSwipeEntryFlag;

            resultStr=resultStr+POSLinkCommon.FS+request.ManualEntryFlag;

            resultStr=resultStr+POSLinkCommon.FS+request.ContactlessEntryFlag;

            resultStr=resultStr+POSLinkCommon.FS+request.ContactEMVEntryFlag;

            resultStr=resultStr+POSLinkCommon.FS+request.FallbackSwipeEntryFlag;

            resultStr=resultStr+POSLinkCommon.FS+request.ScannerEntryFlag;

            resultStr=resultStr+POSLinkCommon.FS+request.FrontCameraFlag;

            resultStr=resultStr+POSLinkCommon.FS+request.RearCameraFlag;

            // Three prompt values, each followed by US, so this field always ends in a separator.
            resultStr=resultStr+POSLinkCommon.FS+expiryPromptFields(request);
            
            resultStr=resultStr+POSLinkCommon.FS+request.EncryptionFlag;

            resultStr=resultStr+POSLinkCommon.FS+request.KeySlot;

            resultStr=resultStr+POSLinkCommon.FS+request.PaddingChar;
            
            resultStr=resultStr+POSLinkCommon.FS+request.TrackDataSentinel;
            
            resultStr=resultStr+POSLinkCommon.FS+request.MINAccountLength;
            
            resultStr=resultStr+POSLinkCommon.FS+request.MAXAccountLength;

            resultStr=resultStr+POSLinkCommon.FS+emvTransactionFields(request);

            resultStr=resultStr+POSLinkCommon.FS+request.TagList;

            resultStr=resultStr+POSLinkCommon.FS+request.TimeOut;
            
            resultStr=resultStr+POSLinkCommon.FS+extDataFields(request);
            
            resultStr=resultStr+POSLinkCommon.FS+request.ContinuousScreen;
            
            resultStr=resultStr+POSLinkCommon.FS+request.FallbackInsertEntryFlag;
            
            resultStr=resultStr+POSLinkCommon.FS+request.KSNFlag;
            
            // empty field
            resultStr=resultStr+POSLinkCommon.FS+"";
            
            // CustomData entries are joined with "|" inside this field.
            resultStr=resultStr+POSLinkCommon.FS+customDataFields(request);
            
            resultStr=resultStr+POSLinkCommon.FS+request.FallbackToManualEntryFlag;
            
            // Always four US-separated subfields, all empty when CustomMACInformation is null.
            resultStr=resultStr+POSLinkCommon.FS+customMacFields(request);
            
        } else if ("A52".equals(trasCode)) {
            resultStr=resultStr+POSLinkCommon.FS+request.IssuerAuthenticationData;

            resultStr=resultStr+POSLinkCommon.FS+request.IssuerScript1;

            resultStr=resultStr+POSLinkCommon.FS+request.IssuerScript2;

            resultStr = resultStr + POSLinkCommon.FS + extDataFields(request);
        } else if ("A54".equals(trasCode)) {
            resultStr=resultStr+POSLinkCommon.FS+request.SAFMode;

            resultStr=resultStr+POSLinkCommon.FS+request.StartDateTime;

            resultStr=resultStr+POSLinkCommon.FS+request.EndDateTime;

            resultStr=resultStr+POSLinkCommon.FS+request.DurationInDays;

            resultStr=resultStr+POSLinkCommon.FS+request.MaxNumber;

            resultStr=resultStr+POSLinkCommon.FS+request.TotalCeilingAmount;

            resultStr=resultStr+POSLinkCommon.FS+request.CeilingAmountPerCardType;

            resultStr=resultStr+POSLinkCommon.FS+request.HALOPerCardType;

            resultStr=resultStr+POSLinkCommon.FS+request.SAFUploadMode;

            resultStr=resultStr+POSLinkCommon.FS+request.AutoUploadIntervalTime;

            resultStr=resultStr+POSLinkCommon.FS+request.DeleteSAFConfirmation;
        } else if ("A56".equals(trasCode)) {
        	resultStr=resultStr+POSLinkCommon.FS+request.Title;

            resultStr=resultStr+POSLinkCommon.FS+request.Text;

            resultStr=resultStr+POSLinkCommon.FS+request.Button1;

            resultStr=resultStr+POSLinkCommon.FS+request.ButtonColor1;

            resultStr=resultStr+POSLinkCommon.FS+request.Button2;

            resultStr=resultStr+POSLinkCommon.FS+request.ButtonColor2;

            resultStr=resultStr+POSLinkCommon.FS+request.Button3;

            resultStr=resultStr+POSLinkCommon.FS+request.ButtonColor3;

            resultStr=resultStr+POSLinkCommon.FS+request.TimeOut;

            resultStr=resultStr+POSLinkCommon.FS+request.ButtonKey1;

            resultStr=resultStr+POSLinkCommon.FS+request.ButtonKey2;

            resultStr=resultStr+POSLinkCommon.FS+request.ButtonKey3;

            resultStr=resultStr+POSLinkCommon.FS+request.EnableHardKey;

            resultStr=resultStr+POSLinkCommon.FS+request.HardKeyList;

            resultStr = resultStr + POSLinkCommon.FS + request.SignatureBox;

            resultStr = resultStr + POSLinkCommon.FS + (HexUtil.isEmpty(request.ContinuousScreen)?"0":request.ContinuousScreen);

            resultStr = resultStr + POSLinkCommon.FS + request.BarcodeType;

            resultStr = resultStr + POSLinkCommon.FS + request.BarcodeData;

            resultStr = resultStr + POSLinkCommon.FS + request.InputTextTitle;

            resultStr = resultStr + POSLinkCommon.FS + request.InputText;

            resultStr = resultStr + POSLinkCommon.FS + request.InputType;

            resultStr = resultStr + POSLinkCommon.FS + request.MINLength;

            resultStr = resultStr + POSLinkCommon.FS + request.MAXLength;

        } else if ("A58".equals(trasCode)) {
        	resultStr=resultStr+POSLinkCommon.FS+request.LastReceipt;

            resultStr=resultStr+POSLinkCommon.FS+edcTypeCode(request);

            resultStr=resultStr+POSLinkCommon.FS+request.RefNum;

            resultStr=resultStr+POSLinkCommon.FS+request.AuthorizationCode;

            resultStr=resultStr+POSLinkCommon.FS+request.ECRRefNum;

            resultStr = resultStr + POSLinkCommon.FS + extDataFields(request);
        } else if ("A60".equals(trasCode)) {
            resultStr=resultStr+POSLinkCommon.FS+request.PrintCopy;

            resultStr=resultStr+POSLinkCommon.FS+request.PrintData;
        } else if ("A62".equals(trasCode)) {
        	resultStr=resultStr+POSLinkCommon.FS+request.Title;

            resultStr=resultStr+POSLinkCommon.FS+request.TopDown;

            resultStr=resultStr+POSLinkCommon.FS+request.TaxLine;

            resultStr=resultStr+POSLinkCommon.FS+request.TotalLine;

            resultStr=resultStr+POSLinkCommon.FS+request.ItemData;

            resultStr=resultStr+POSLinkCommon.FS+request.LineItemAction;

            resultStr=resultStr+POSLinkCommon.FS+request.ItemIndex;
        } else if ("A64".equals(trasCode)) {
            resultStr=resultStr+POSLinkCommon.FS+extDataFields(request);
        } else if ("A66".equals(trasCode)) {
        	resultStr=resultStr+POSLinkCommon.FS+edcTypeCode(request);
            
            resultStr=resultStr+POSLinkCommon.FS+request.TokenCommand;

            resultStr=resultStr+POSLinkCommon.FS+request.Token;

            resultStr=resultStr+POSLinkCommon.FS+request.TokenSN;

            resultStr=resultStr+POSLinkCommon.FS+request.ExpiryDate;
        } else if ("A68".equals(trasCode)) {
        	resultStr=resultStr+POSLinkCommon.FS+request.Title;
            
            resultStr=resultStr+POSLinkCommon.FS+request.Label1;

            resultStr=resultStr+POSLinkCommon.FS+request.Label1Property;

            resultStr=resultStr+POSLinkCommon.FS+request.Label2;

            resultStr=resultStr+POSLinkCommon.FS+request.Label2Property;

            resultStr=resultStr+POSLinkCommon.FS+request.Label3;

            resultStr=resultStr+POSLinkCommon.FS+request.Label3Property;

            resultStr=resultStr+POSLinkCommon.FS+request.Label4;

            resultStr=resultStr+POSLinkCommon.FS+request.Label4Property;

            resultStr=resultStr+POSLinkCommon.FS+request.ButtonType;

            resultStr=resultStr+POSLinkCommon.FS+request.TimeOut;

            resultStr=resultStr+POSLinkCommon.FS+(HexUtil.isEmpty(request.ContinuousScreen)?"0":request.ContinuousScreen);
        } else if ("A70".equals(trasCode)) {
        	resultStr=resultStr+POSLinkCommon.FS+request.CameraScanReader;
            
            resultStr=resultStr+POSLinkCommon.FS+request.TimeOut;
        } else if ("A72".equals(trasCode)) {
        	resultStr=resultStr+POSLinkCommon.FS+request.VASProgram;
            
            resultStr=resultStr+POSLinkCommon.FS+request.VASMode;
            
            // The subfield layout depends on VASProgram; see vasFields.
            resultStr=resultStr+POSLinkCommon.FS+vasFields(request);
        }else if ("A74".equals(trasCode)) {
        	// The program slot is always "2" for this code, unlike A72, which sends VASProgram
        	// from the request.
        	resultStr=resultStr+POSLinkCommon.FS+"2";
            
            resultStr=resultStr+POSLinkCommon.FS+request.VASMode;
            
            resultStr=resultStr+POSLinkCommon.FS+googleSmartTapFields(request);
        }else if ("A76".equals(trasCode)) {
        	resultStr=resultStr+POSLinkCommon.FS+request.M1Command;
            
            resultStr=resultStr+POSLinkCommon.FS+request.BlockNo;

            resultStr=resultStr+POSLinkCommon.FS+request.Password;

            resultStr=resultStr+POSLinkCommon.FS+request.PasswordType;

            resultStr=resultStr+POSLinkCommon.FS+request.BlockValue;

            resultStr=resultStr+POSLinkCommon.FS+request.UpdateBlockNo;
            
            resultStr=resultStr+POSLinkCommon.FS+request.TimeOut;
        }else if ("A78".equals(trasCode)) {
        }else if ("A80".equals(trasCode)) {
        }else if ("A82".equals(trasCode)) {
        	resultStr=resultStr+POSLinkCommon.FS+request.SourceKeyType;
            
            resultStr=resultStr+POSLinkCommon.FS+request.SourceKeyIndex;

            resultStr=resultStr+POSLinkCommon.FS+request.DestinationKeyType;

            resultStr=resultStr+POSLinkCommon.FS+request.DestinationKeyIndex;

            resultStr=resultStr+POSLinkCommon.FS+request.DestinationKeyValue;

            resultStr=resultStr+POSLinkCommon.FS+request.CheckMode;

            resultStr=resultStr+POSLinkCommon.FS+request.CheckBuffer;
        }else if ("A84".equals(trasCode)) {
            resultStr=resultStr+POSLinkCommon.FS+request.InputData;
            
            resultStr=resultStr+POSLinkCommon.FS+request.EncryptionBitmap;
            
            resultStr=resultStr+POSLinkCommon.FS+request.MACKeySlot;

            resultStr=resultStr+POSLinkCommon.FS+request.MACWorkMode;

            resultStr=resultStr+POSLinkCommon.FS+request.EncryptionKeySlot;

            resultStr=resultStr+POSLinkCommon.FS+request.PaddingChar;

            resultStr=resultStr+POSLinkCommon.FS+request.MACKeyType;

            resultStr=resultStr+POSLinkCommon.FS+request.KSNFlag;
        }else if ("A86".equals(trasCode)) {
        	resultStr=resultStr+POSLinkCommon.FS+request.KeyType;
            
            resultStr=resultStr+POSLinkCommon.FS+request.KeySlot;
        }else if ("A88".equals(trasCode)) {
        	resultStr=resultStr+POSLinkCommon.FS+request.KeyType;
            
            resultStr=resultStr+POSLinkCommon.FS+request.KeySlot;
        }else if ("A90".equals(trasCode)) {
        	resultStr=resultStr+POSLinkCommon.FS+request.DataEncryptionType;
            
            resultStr=resultStr+POSLinkCommon.FS+request.WorkMode;

            resultStr=resultStr+POSLinkCommon.FS+request.KeyIndex;

            resultStr=resultStr+POSLinkCommon.FS+request.UserData;

            resultStr=resultStr+POSLinkCommon.FS+request.InitVector;
        }

        return resultStr;
    }
    /**
     * Builds one A18 file transfer frame: command, version, byte offset, file path,
     * flag, content and target device (default "0"), wrapped with STX, ETX and LRC.
     */
    public static String buildFileFrame(int offset, String filePath,
                                        String filePathFlag, String content, String targetDevice){
        String str="";
        str=str+"A18";
        str = str + POSLinkCommon.FS;
        str=str+"1.63";
        str = str + POSLinkCommon.FS;
        // offset is a chunk index, not a byte count: index 2 with chunkSize 3000 writes 6000.
        // chunkSize must still hold the value from the pack call that counted the chunks.
        str=str+(offset)*chunkSize;
        str = str + POSLinkCommon.FS;
        str=str+filePath;
        str = str + POSLinkCommon.FS;
        str=str+filePathFlag;
        str = str + POSLinkCommon.FS;
        str=str+content;
        str = str + POSLinkCommon.FS;
        str=str+(HexUtil.isEmpty(targetDevice)?"0":targetDevice);
        //for ETX
        str = str + POSLinkCommon.ETX;
        // Same framing as packFrames: the LRC is taken over everything after STX up to and
        // including ETX, and STX goes in front only after the LRC is computed.
        char lrc = POSLinkCommon.lrc(str);
        str = POSLinkCommon.STX + str + lrc;
        return str;
    }

    /**
     * @Function：Replace "[US]" with US("\u001f")
     * @Input：variableValue
     * @Output：the data format for sending
     */
    private static String replaceUnitSeparatorPlaceholder(String variableValue) {
        // Null and empty input both yield "", so the field is sent empty.
        if (variableValue == null || variableValue.isEmpty()) {
            return "";
        } else {
            return variableValue.replace("[US]", String.valueOf(POSLinkCommon.US));
        }
    }

    /**
     * @Function：Combine all of ExtData Field transaction fields
     * @Input：Tags and Values
     * @Output：the data format for sending
     */
    private static String extDataFields(ManageRequest request) {
        // Starts from the multi-merchant encoding and then appends KEY=value pairs, each followed
        // by US. CARDTYPEBITMAP, AMOUNTLINE, MM_ID, MM_NAME and REPORTSTATUS are each added only
        // when the value is nonempty and "KEY=" is not already in the text, so a key the
        // multi-merchant encoding already wrote is not repeated. RECEIPTPRINT has no such check.
        String extData = "";
        StringBuilder extDataBuilder = new StringBuilder(extData);
        extDataBuilder.append(FieldEncoder.encodeMultiMerchant(request.MultiMerchant));

        // A nonempty AcceptedCardType takes priority over the CardTypeBitmap entry read from
        // ExtData; AmountLine below follows the same rule.
        String cardType = HexUtil.isEmpty(request.AcceptedCardType)? POSLinkCommon.readFromExt(request.ExtData, "CardTypeBitmap") : request.AcceptedCardType;
        if (!cardType.isEmpty() && !extDataBuilder.toString().contains("CARDTYPEBITMAP=")) {
            extDataBuilder.append("CARDTYPEBITMAP");
            extDataBuilder.append(POSLinkCommon.EQUAL);
            extDataBuilder.append(cardType);
            extDataBuilder.append(POSLinkCommon.US);
        }

        String amtLine = HexUtil.isEmpty(request.AmountLine)? POSLinkCommon.readFromExt(request.ExtData, "AmountLine") : request.AmountLine;
        if(!amtLine.isEmpty() && !extDataBuilder.toString().contains("AMOUNTLINE=")){
            extDataBuilder.append("AMOUNTLINE");
            extDataBuilder.append(POSLinkCommon.EQUAL);
            extDataBuilder.append(amtLine);
            extDataBuilder.append(POSLinkCommon.US);
        }
        
        // MM_ID, MM_Name and ReportStatus come only from ExtData and are written with upper-case
        // keys.
        String mmID = POSLinkCommon.readFromExt(request.ExtData, "MM_ID");
        if (!mmID.isEmpty() && !extDataBuilder.toString().contains("MM_ID=")) {
            extDataBuilder.append("MM_ID");
            extDataBuilder.append(POSLinkCommon.EQUAL);
            extDataBuilder.append(mmID);
            extDataBuilder.append(POSLinkCommon.US);
        }
        
        String mmName = POSLinkCommon.readFromExt(request.ExtData, "MM_Name");
        if (!mmName.isEmpty() && !extDataBuilder.toString().contains("MM_NAME=")) {
            extDataBuilder.append("MM_NAME");
            extDataBuilder.append(POSLinkCommon.EQUAL);
            extDataBuilder.append(mmName);
            extDataBuilder.append(POSLinkCommon.US);
        }
        String reportStatus = POSLinkCommon.readFromExt(request.ExtData, "ReportStatus");
        if (!reportStatus.isEmpty() && !extDataBuilder.toString().contains("REPORTSTATUS=")) {
            extDataBuilder.append("REPORTSTATUS");
            extDataBuilder.append(POSLinkCommon.EQUAL);
            extDataBuilder.append(reportStatus);
            extDataBuilder.append(POSLinkCommon.US);
        }
        if(!HexUtil.isEmpty(request.ReceiptPrint)){
            extDataBuilder.append("RECEIPTPRINT");
            extDataBuilder.append(POSLinkCommon.EQUAL);
            extDataBuilder.append(request.ReceiptPrint);
            extDataBuilder.append(POSLinkCommon.US);
        }
        
        
        
       //Remove trailing US separators
        String extDataT = extDataBuilder.toString();
        // The US after the last pair is stripped, so a lone RECEIPTPRINT=1 followed by US becomes
        // "RECEIPTPRINT=1".
        if(!"".equals(extDataT)){
            extData = trimTrailingUnitSeparators(extDataBuilder.toString());
            extDataBuilder = new StringBuilder(extData);
        }
        return extDataBuilder.toString();
    }

    /**
     * Joins Amount, TipAmt, CashBackAmt, SurchargeAmt and TaxAmt with US, then trims trailing
     * separators, so only trailing empty amounts disappear. Example: Amount "100", TipAmt "",
     * CashBackAmt "5" and the rest empty give "100"+US+US+"5", and the inner empty slot keeps its
     * position.
     */
    private static String amountFields(ManageRequest request) {
        String amount = "";
        amount=amount+request.Amount;
        amount+=POSLinkCommon.US;
        amount=amount+request.TipAmt;
        amount+=POSLinkCommon.US;
        amount=amount+request.CashBackAmt;
        amount+=POSLinkCommon.US;
        amount=amount+request.SurchargeAmt;
        amount+=POSLinkCommon.US;
        amount=amount+request.TaxAmt;
        amount+=POSLinkCommon.US;
        amount = trimTrailingUnitSeparators(amount);
        return amount;
    }
    /**
     * This is the protocol path. It accepts only A18 file transfers, and every other command
     * returns -1000. Frames are appended to frameList only on success.
     */
    public static int packProtocolFrames(ManageRequest request, List<String> frameList, ProtocolMessage msg) {
        ArrayList<String> allSendFrameList = new ArrayList<String>();
        int ret = packProtocolFrameList(allSendFrameList, request, msg);
        if (ret < 0)
            return ret;
        // Like packFrames, this adds frames only after success; unlike it, the entries are passed
        // on without STX, ETX or LRC.
        frameList.addAll(allSendFrameList);
        return 0;
    }

    private static int packProtocolFrameList(ArrayList<String> allSendFrameList, ManageRequest request, ProtocolMessage msg) {
        // msg must be non-null, since payload is read before any check; the parsed value is the
        // largest Base64 text allowed per chunk.
        int maxBase64Size = HexUtil.parseIntSafe(msg.payload);
        // raw bytes per chunk so that the Base64 form fits the given size
        int realSize = (maxBase64Size / 4) * 3;

        if (request == null) {
            LogStaticWrapper.getLog().e("packManage,request is null");
            return -998;
        }

        if (request.TransType <= 0) {
            LogStaticWrapper.getLog().e("packManage,trans type not set");
            return -1000;
        }

        String trasCode = transTypeToCode(request.TransType);
        if (trasCode.length() == 0) {
            LogStaticWrapper.getLog().e("packManage,trans type error");
            return -1004;
        }
        // Base64 turns each 3 bytes into 4 characters. A payload of 4000 allows 3000 raw bytes,
        // and 4002 still gives 3000. Any value below 4 gives 0, which is rejected here for A18
        // because chunkSize becomes a divisor in buildFrames.
        if ("A18".equals(trasCode) && realSize <= 0) {
            LogStaticWrapper.getLog().e("read Data error");
            return -996;
        }
        // Overwrites the shared chunkSize even for non-file codes that are refused below, and
        // later buildFileFrame calls use this value for their offsets.
        chunkSize = realSize;

        if ("A18".equals(trasCode)) {  // file send?
            ArrayList<String> subFrameList = buildFrames(trasCode, request);

            if (subFrameList == null) {
                LogStaticWrapper.getLog().e("path error");
                return -995;
            }

            if (subFrameList.size() == 0) {
                LogStaticWrapper.getLog().e("read Data error");
                return -996;
            }

            for (int ii = 0; ii < subFrameList.size(); ii++) {
                String strTmp = subFrameList.get(ii);
                allSendFrameList.add(strTmp);
            }
        } else {
            // Every code other than A18 ends here with -1000, the same status as an unset
            // TransType.
            LogStaticWrapper.getLog().e("packManage,trans type not set");
            return -1000;
        }
        return 0;
    }

    /**
     * Reads once, up to sizes bytes, and Base64-encodes only the count that read returned. A short
     * last chunk of 1200 bytes yields 1600 characters instead of being padded to sizes, while a
     * full 3000-byte chunk yields 4000 characters, within the limit packProtocolFrameList derived.
     */
    public static String readBase64Chunk(InputStream inputStream, int sizes) throws IOException {
        byte[] buffer = new byte[sizes];
        Arrays.fill(buffer, 0, sizes, (byte) 0);
        int size=inputStream.read(buffer, 0, sizes);

        return BASE64Encoder.encode(buffer, 0, size);  //Formatting for Base64
    }

    /**
     * Builds a one-request JSON document with version "1.63", command "UploadResourceFile" and the
     * chunk's data, offset, flag, package type and target device, where an empty device becomes
     * "0". Any exception is logged and "" is returned instead of being thrown.
     */
    public static String buildUploadResourceJson(String packageType, String offset, String flag, String data, String targetDevice) {
        try {
            Gson gson = GsonUtil.createGson();
            UpdateResourceJsonEntity update = new UpdateResourceJsonEntity();
            update.setVersion("1.63");
            UpdateResourceJsonEntity.Request request = new UpdateResourceJsonEntity.Request();
            request.setCommand("UploadResourceFile");
            UpdateResourceJsonEntity.Properties properties = new UpdateResourceJsonEntity.Properties();
            properties.setData(data);
            properties.setOffset(offset);
            properties.setFlag(flag);
            properties.setPackageType(packageType);
            properties.setTargetDevice(HexUtil.isEmpty(targetDevice)?"0":targetDevice);
            request.setProperties(properties);
            List<UpdateResourceJsonEntity.Request> requestList = new ArrayList<UpdateResourceJsonEntity.Request>();
            requestList.add(request);
            update.setRequest(requestList);
            return gson.toJson(update);
        } catch (Exception e) {
            Log.exceptionLog(e);
            return "";
        }
    }
    public static String wrapPacket(String json, int SEQ, String VER, boolean isJsonObject) {
        // "PJ" + protocol version + 6-digit payload length + 3-digit sequence + VER + payload,
        // optionally wrapped with STX and LRC

        StringBuilder data=new StringBuilder();

        StringBuilder packet=new StringBuilder();
        packet.append("PJ");
        packet.append(protocolVersion);
        // The length counts the Java chars of json, zero-padded to six digits, so 123 chars give
        // "000123"; longer strings print more digits and widen the header.
        DecimalFormat payloadDf = new DecimalFormat("000000");
        packet.append(payloadDf.format(json.length()));
        DecimalFormat sequenceDf = new DecimalFormat("000");
        // SEQ wraps modulo 1000 and pads to three digits: 1234 gives "234", and 7 gives "007".
        packet.append(sequenceDf.format(SEQ % 1000));
        packet.append(VER);
        packet.append(json);
        // Only this form gets STX and LRC; the LRC covers the whole packet from "PJ" on, and
        // unlike command frames no ETX is added.
        if(isJsonObject) {
            char lrc = POSLinkCommon.lrc(packet.toString());
            data.append(POSLinkCommon.STX);
            data.append(packet);
            data.append(lrc);
        }else{
            data.append(packet);
        }

        return data.toString();
    }

    /**
     * Scans the FieldType rows, compares the decimal text of type with column 0 and returns column
     * 1 of the first match; it returns "" when no row matches, which the pack methods turn into
     * -1004.
     */
    private static String transTypeToCode(int type) {
        for (int i = 0; i < POSLinkCommon.FieldType.length; i++) {
            if (Integer.toString(type).compareTo(POSLinkCommon.FieldType[i][0]) == 0)
                return POSLinkCommon.FieldType[i][1];
        }
        return "";
    }

    /**
     * Uses EDCType as an index into edcTypes; negative or too-large values give "" instead of
     * throwing.
     */
    private static String edcTypeCode(ManageRequest request) {
        int edcType = request.EDCType;
        if (edcType >= 0 && edcType < POSLinkCommon.edcTypes.length) {
            return POSLinkCommon.edcTypes[edcType];
        }
        return "";
    }

    /**
     * Joins entries with "|" and no trailing bar, so ["a","b","c"] gives "a|b|c"; a null or empty
     * list gives "".
     */
    private static String customDataFields(ManageRequest request) {
        List<String> customData = request.CustomData;
        if (customData == null || customData.isEmpty()) {
            return "";
        }
        int size = customData.size();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            builder.append(customData.get(i));
            if (i != size - 1) {
                builder.append("|");
            }
        }
        return builder.toString();
    }

    /**
     * Eight values with seven US between them and no trimming, so the field always has eight
     * slots.
     */
    private static String emvTransactionFields(ManageRequest request) {
    	String emv = "";
    	emv=emv+request.EmvKernelConfigurationSelection;
        emv+=POSLinkCommon.US;
    	emv=emv+request.TransactionDate;
        emv+=POSLinkCommon.US;
    	emv=emv+request.TransactionTime;
        emv+=POSLinkCommon.US;
    	emv=emv+request.CurrencyCode;
        emv+=POSLinkCommon.US;
    	emv=emv+request.CurrencyExponent;
        emv+=POSLinkCommon.US;
    	emv=emv+request.MerchantCategoryCode;
        emv+=POSLinkCommon.US;
        emv=emv+request.TransactionSequenceNumber;
        emv+=POSLinkCommon.US;
        emv=emv+request.TransactionCVMLimit;
    	return emv;
    }
    
    /**
     * Program "1" gives three subfields (MerchantID, UrlMode, Url) and program "2" gives ten; any
     * other program gives "". Separators are written even when the data object is null, so the
     * subfield count stays fixed; program "1" with null data gives just two US.
     */
    private static String vasFields(ManageRequest request){
    	String vas = "";
    	if("1".equals(request.VASProgram)) {
    		ManageRequest.ApplePayVAS ap = request.ApplePayVASData;
    		if(ap != null)
    			vas=vas+ap.MerchantID;
    		
            vas+=POSLinkCommon.US;
            if(ap != null)
            	vas=vas+ap.UrlMode;
            
            vas+=POSLinkCommon.US;
            if(ap != null)
            	vas=vas+ap.Url;
    	}else if("2".equals(request.VASProgram)){
    		ManageRequest.GoogleSmartTap gp = request.GoogleSmartTapData;
    		if(gp != null)
    			vas=vas+gp.GoogleSmartTapCap;
    		
            vas+=POSLinkCommon.US;
            if(gp != null)
            	vas=vas+gp.CollectID;
            
            vas+=POSLinkCommon.US;
            if(gp != null)
            	vas=vas+gp.StoreLocalID;
            
            vas+=POSLinkCommon.US;
            if(gp != null)
            	vas=vas+gp.TerminalID;
            
            vas+=POSLinkCommon.US;
            if(gp != null)
            	vas=vas+gp.MerchantName;
            
            vas+=POSLinkCommon.US;
            if(gp != null)
            	vas=vas+gp.MerchantCategory;
            
            vas+=POSLinkCommon.US;
            if(gp != null)
            	vas=vas+gp.ServiceType;
            
            vas+=POSLinkCommon.US;
            if(gp != null)
            	vas=vas+gp.Security;
            
            vas+=POSLinkCommon.US;
            if(gp != null)
            	vas=vas+gp.EndTap;
            
            vas+=POSLinkCommon.US;
            if(gp != null)
            	vas=vas+gp.OseToPpse;
    	}
    	
    	return vas;
    }
    
    /**
     * Unlike amountFields, the trailing US is kept: "1", "0" and "" give "1"+US+"0"+US+US.
     */
    private static String expiryPromptFields(ManageRequest request) {
    	String exp = "";
    	exp=exp+request.ExpiryDatePrompt;
        exp+=POSLinkCommon.US;
    	exp=exp+request.CVVPrompt;
        exp+=POSLinkCommon.US;
    	exp=exp+request.ZipCodePrompt;
    	exp+=POSLinkCommon.US;
    	return exp;
    }
	/**
	 * A null CustomMACInformation gives three US, meaning four empty subfields, which matches the
	 * width of the filled form KeyType, WorkMode, KeySlot, Data.
	 */
	private static String customMacFields(ManageRequest request) {
        String mac = "";
        if(request.CustomMACInformation==null) {
            
            mac+=POSLinkCommon.US;
            
            mac+=POSLinkCommon.US;
            
            mac+=POSLinkCommon.US;
            return mac;
        }

    	mac=mac+request.CustomMACInformation.KeyType;
        mac+=POSLinkCommon.US;
    	mac=mac+request.CustomMACInformation.WorkMode;
        mac+=POSLinkCommon.US;
    	mac=mac+request.CustomMACInformation.KeySlot;
        mac+=POSLinkCommon.US;
    	mac=mac+request.CustomMACInformation.Data;
    	return mac;
    }
    /**
     * Seven subfields: Security, GoogleSmartTapCap, CollectID, usages, updates, new services and
     * EndTap. A null object gives six bare US so the width stays seven. Inside the list subfields,
     * items are separated by GS and each item's parts by RS.
     */
    private static String googleSmartTapFields(ManageRequest request) {
    	ManageRequest.GoogleSmartTapPushService g = request.GoogleSmartTapPushServiceData;
        String str = "";
        if(g==null) {
            
    		str+=POSLinkCommon.US;
    		
    		str+=POSLinkCommon.US;
    		
    		str+=POSLinkCommon.US;
    		
    		str+=POSLinkCommon.US;
    		
    		str+=POSLinkCommon.US;
    		
    		str+=POSLinkCommon.US;
    		
    		return str;
        }

    	str=str+g.Security;
        str+=POSLinkCommon.US;
    	
    	str=str+g.GoogleSmartTapCap;
        str+=POSLinkCommon.US;
    	
    	str=str+g.CollectID;
        str+=POSLinkCommon.US;
    	
    	str=str+serviceUsagesFields(g.ServiceUsages);
        str+=POSLinkCommon.US;
    	
    	str=str+serviceUpdatesFields(g.ServiceUpdates);
        str+=POSLinkCommon.US;
    	
    	str=str+newServicesFields(g.NewServices);
        str+=POSLinkCommon.US;
    	
    	str=str+g.EndTap;
    	return str;
    }
    /**
     * Joins each usage's text with GS between items, so two usages give usage1+GS+usage2. An empty
     * list gives "", and the list must be non-null because size() is called on it.
     */
    private static String serviceUsagesFields(List<ManageRequest.GoogleSmartTapPushService.ServiceUsage> usages) {
        String usage = "";
        if(usages.size() < 1)
        	return "";
        for(int i = 0; i < usages.size(); i++) {
        	usage = usage + serviceUsageFields(usages.get(i));
        	if(i != usages.size() - 1)
        		usage += POSLinkCommon.GS;
        }
        
        return usage;
    }
    
    /**
     * UsageID, State, Title and Describe joined by RS, four parts with no trailing separator.
     */
    private static String serviceUsageFields(ManageRequest.GoogleSmartTapPushService.ServiceUsage u) {
        String usage = "";
        usage=usage+u.UsageID;
        usage+=POSLinkCommon.RS;
        usage=usage+u.State;
        usage+=POSLinkCommon.RS;
        usage=usage+u.Title;
        usage+=POSLinkCommon.RS;
        usage=usage+u.Describe;
        
        return usage;
    }
    
    /**
     * Same GS joining as serviceUsagesFields, applied to updates; the list must be non-null.
     */
    private static String serviceUpdatesFields(List<ManageRequest.GoogleSmartTapPushService.ServiceUpdate> updates) {
        String update = "";
        if(updates.size() < 1)
        	return "";
        for(int i = 0; i < updates.size(); i++) {
        	update = update + serviceUpdateFields(updates.get(i));
        	if(i != updates.size() - 1)
        		update += POSLinkCommon.GS;
        }
        
        return update;
    }
    
    /**
     * UpdateID, UpdateOperation and UpdatePayload joined by RS, with no trailing separator.
     */
    private static String serviceUpdateFields(ManageRequest.GoogleSmartTapPushService.ServiceUpdate u) {
        String update = "";
        update=update+u.UpdateID;
        update+=POSLinkCommon.RS;
        update=update+u.UpdateOperation;
        update+=POSLinkCommon.RS;
        update=update+u.UpdatePayload;
        
        return update;
    }
    
    /**
     * Same GS joining for new services; an empty list gives "" and a null list is not accepted.
     */
    private static String newServicesFields(List<ManageRequest.GoogleSmartTapPushService.NewService> services) {
        String service = "";
        if(services.size() < 1)
        	return "";
        for(int i = 0; i < services.size(); i++) {
        	service = service + newServiceFields(services.get(i));
        	if(i != services.size() - 1)
        		service += POSLinkCommon.GS;
        }
        
        return service;
    }
    
    /**
     * Type, Title and Uri joined by RS, with no trailing separator.
     */
    private static String newServiceFields(ManageRequest.GoogleSmartTapPushService.NewService n) {
        String newService = "";
        newService=newService+n.Type;
        newService+=POSLinkCommon.RS;
        newService=newService+n.Title;
        newService+=POSLinkCommon.RS;
        newService=newService+n.Uri;
        
        return newService;
    }

    private static String trimTrailingUnitSeparators(String source) {
        int index = 0;
        while (index < source.length()) {
            if (source.charAt(source.length() - 1 - index) != '\u001F') {
                break;
            }
            index++;
        }
        return source.substring(0, source.length() - index);
    }
}
