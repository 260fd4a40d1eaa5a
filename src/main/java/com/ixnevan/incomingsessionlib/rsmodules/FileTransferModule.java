package com.ixnevan.incomingsessionlib.rsmodules;

import android.os.Environment;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.filetransferlib.filetransfer.FileEntry;
import com.ixnevan.filetransferlib.filetransfer.FileSystem;
import com.ixnevan.filetransferlib.filetransfer.FileTransferAction;
import com.ixnevan.filetransferlib.filetransfer.LocalFileSystem;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.teamviewerlib.bcommands.Command;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.bcommands.SessionCommandGroup;
import com.ixnevan.teamviewerlib.bcommands.parameter.IntValue;
import com.ixnevan.teamviewerlib.bcommands.parameter.LongValue;
import com.ixnevan.teamviewerlib.bcommands.parameter.ParameterFlag;
import com.ixnevan.teamviewerlib.bcommands.parameter.StringParameter;
import com.ixnevan.teamviewerlib.event.EventData;
import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.event.EventParamKey;
import com.ixnevan.teamviewerlib.helper.FileChecksum;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;
import com.ixnevan.teamviewerlib.manager.SessionManager;
import com.ixnevan.teamviewerlib.meeting.DestinationParticipant;
import com.ixnevan.teamviewerlib.rsmodules.RsDeniedReason;
import com.ixnevan.teamviewerlib.rsmodules.RsModule;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleEvent;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleType;
import com.ixnevan.teamviewerlib.session.settings.SessionSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class FileTransferModule extends RsModule
{
  private SessionCommandGroup.FileTransferOperation currentOperation;
  private String currentFileName = "";
  private int fileIndex;
  private long fileSize = 0L;
  private boolean overwriteAll;
  private NamedFileInputStream downloadStream = null;
  private FileEntry currentFile;
  private int packageLevel;
  private int packageCounter;
  private NamedFileOutputStream uploadStream = null;
  private List<FileEntry> pendingFiles;

  public FileTransferModule() {
    super(RsModuleType.Filetransfer, 1L);
  }

  @Override
  protected boolean canInitialize() {
    return true;
  }

  @Override
  protected boolean canStart() {
    if (!(hasFileTransferAccess()))
    {
      Logging.error("ModuleFiletransfer", "Start not allowed because of access controls");
      setErrorReason(RsDeniedReason.DeniedByAccessControl);
      return false;
    }
    SessionManager.getCurrentSession().onFileTransferStarted();
    return true;
  }

  private boolean hasFileTransferAccess() {
    return (isAllowed(SessionSettings.AccessSetting.FileTransferAccess));
  }

  @Override
  protected boolean canStop() {
    return true;
  }

  @Override
  public boolean handleCommand(Command command)
  {
    if (super.handleCommand(command)) {
      return true;
    }

    return false;
  }

  @Override
  public boolean handleToolCommand(ParticipantCommand pcmd) {
    SessionCommandGroup cmd = SessionCommandGroup.fromByte(pcmd.getCommandTypeByte());
    if (cmd == SessionCommandGroup.FTCmdEmpty) {
      return false;
    }

    if ((processDownloadCommands(pcmd, cmd)) || (processUploadCommands(pcmd, cmd))) {
      return true;
    }

    boolean ret;

    switch (cmd) {
    case RequestSession:
    case ReplySession:
    	ret=handleRequestSession(pcmd);
      break;
    case RequestGetDir:
    case ReplyGetDir:
    	ret=handleGetDirectory(pcmd);
      break;
    case Abort:
    	ret=handleAbort(pcmd);
    	break;
    case ReplyError:
    	ret=handleReplyError(pcmd);
    	break;
    case EndSession:
    	ret=handleEndSession(pcmd);
    	break;
    case RequestFiles:
    	ret=handleRequestDownload(pcmd);
    	break;
    case RequestClientFiles:
    	ret=handleRequestUpload(pcmd);
    	break;
    case CreateNewUserDirectory:
    	ret=handleCreateDirectory(pcmd);
    	break;
    case Rename:
    case ReplyRename:
    	ret=handleRename(pcmd);
    	break;
    case Delete:
    case ReplyDeleteStatus:
    	ret=handleDelete(pcmd);
    	break;
    default:
      Logging.debug("ModuleFiletransfer", "unexpected TVCommand " + pcmd);
      ret=false;
    }
    return ret;
  }

  private boolean handleDelete(ParticipantCommand pcmd) {
    if (!checkSessionId(pcmd))
      return true;
    StringParameter list = pcmd.getStringParam(SessionCommandGroup.SessionIdKey.pFileList);
    StringParameter serverPath = pcmd.getStringParam(SessionCommandGroup.SessionIdKey.sDir);
    String files = list.length > 0 ? list.data : "";
    String server = serverPath.length > 0 ? serverPath.data : "";
    FileEntry[] fileList = createFileList(server, files);

    if (fileList == null) {
      Logging.error("ModuleFiletransfer", "no files to delete");
      sendError(SessionCommandGroup.FileTransferError.NoFiles, 2L, null);
      return true;
    }

    for (FileEntry file : fileList) {
      ParticipantCommand cmd = new ParticipantCommand(SessionCommandGroup.ReplyDeleteStatus, DestinationParticipant.participant);
      cmd.addParam(SessionCommandGroup.SessionIdKey.iMessage, (int) SessionCommandGroup.FileTransferStatus.DeletionStarted.getByteCode());
      sendToolCommand(cmd);
      cmd = new ParticipantCommand(SessionCommandGroup.ReplyDeleteStatus, DestinationParticipant.participant);
      cmd.addParam(SessionCommandGroup.SessionIdKey.iMessage, (int) SessionCommandGroup.FileTransferStatus.DeletingFile.getByteCode());
      cmd.addParam(SessionCommandGroup.SessionIdKey.sName, file.getPath());
      sendToolCommand(cmd);
      if (!LocalFileSystem.getInstance().deleteFile(file.getPath())) {
        cmd = new ParticipantCommand(SessionCommandGroup.ReplyError, DestinationParticipant.participant);
        cmd.addParam(SessionCommandGroup.SessionIdKey.iMessage, (int) SessionCommandGroup.ReplyDeleteStatus.getByteCode());
        sendToolCommand(cmd);
      } else {
        triggerInfo(RsModule.RsInfoLevel.Info, R.string.tv_rs_event_file_deleted, file.getPath());

        Logging.info("ModuleFiletransfer", "Delete local file \"" + file.getPath() + "\"");
      }

      cmd = new ParticipantCommand(SessionCommandGroup.ReplyDeleteStatus, DestinationParticipant.participant);
      cmd.addParam(SessionCommandGroup.SessionIdKey.iMessage, (int) SessionCommandGroup.FileTransferStatus.DeletionFinished.getByteCode());
      sendToolCommand(cmd);
    }

    return true;
  }

  private boolean handleRename(ParticipantCommand pcmd) {
    if (!checkSessionId(pcmd)) {
      return true;
    }

    StringParameter dirParam = pcmd.getStringParam(SessionCommandGroup.SessionIdKey.sDir);
    StringParameter nameParam = pcmd.getStringParam(SessionCommandGroup.SessionIdKey.sFileOrPath);
    StringParameter toNameParam = pcmd.getStringParam(SessionCommandGroup.SessionIdKey.sNewFileOrPath);

    String dir = dirParam.length > 0 ? dirParam.data : "";
    String name = nameParam.length > 0 ? nameParam.data : "";
    String toName = toNameParam.length > 0 ? toNameParam.data : "";

    if (!LocalFileSystem.getInstance().rename(dir + name, toName)) {
      sendError(SessionCommandGroup.FileTransferError.ServerError, 123L, null);
      return true;
    }

    Logging.info("ModuleFiletransfer", "Rename local file \"" + dir + name + "\" to \"" + dir + toName + "\"");

    ParticipantCommand reply = new ParticipantCommand(SessionCommandGroup.ReplyRename, DestinationParticipant.participant);
    reply.addParam(SessionCommandGroup.SessionIdKey.sDir, dir);
    reply.addParam(SessionCommandGroup.SessionIdKey.sFileOrPath, name);
    reply.addParam(SessionCommandGroup.SessionIdKey.sNewFileOrPath, toName);
    sendToolCommand(reply);

    return true;
  }

  private boolean handleCreateDirectory(ParticipantCommand pcmd) {
    if (!checkSessionId(pcmd)) {
      return true;
    }
    StringParameter serverPathParam = pcmd.getStringParam(SessionCommandGroup.SessionIdKey.sServerPath);

    if (serverPathParam.length > 0) {
      String serverPath = serverPathParam.data;
      if (!LocalFileSystem.getInstance().createDirectory(serverPath)) {
        Logging.error("ModuleFiletransfer", "creation of directory failed");
        sendError(SessionCommandGroup.FileTransferError.CreateDirFailed, 82L, serverPath);
        return true;
      }

      triggerInfo(RsModule.RsInfoLevel.MajorNews, RsModuleEvent.FileReceived, R.string.tv_rs_event_directory_created, serverPath);

      Logging.info("ModuleFiletransfer", "Create local folder \"" + serverPath + "\"");

      ParticipantCommand reply = new ParticipantCommand(SessionCommandGroup.CreateNewUserDirectory, DestinationParticipant.participant);
      reply.addParam(SessionCommandGroup.SessionIdKey.sServerPath, serverPath);
      sendToolCommand(reply);
    } else {
      Logging.error("ModuleFiletransfer", "no serverpath set");
      sendError(SessionCommandGroup.FileTransferError.InvalidPath, 3L, "");
    }
    return true;
  }

  private boolean handleRequestUpload(ParticipantCommand pcmd) {
    if (currentOperation != null) {
      Logging.error("ModuleFiletransfer", "stateRequestFiles: cannot start upload - other operation is running");
      return true;
    }

    StringParameter serverPathParam = pcmd.getStringParam(SessionCommandGroup.SessionIdKey.sServerPath);
    String serverPath = serverPathParam.length > 0 ? serverPathParam.data : "";

    if (LocalFileSystem.getInstance().exists(serverPath)) {
      currentOperation = SessionCommandGroup.FileTransferOperation.Upload;
      overwriteAll = false;
      currentFileName = "";
      fileIndex = 0;
      ParticipantCommand reply = new ParticipantCommand(SessionCommandGroup.RequestFiles, DestinationParticipant.participant);
      sendToolCommand(reply);
    } else {
      sendError(SessionCommandGroup.FileTransferError.InvalidPath, 3L, serverPath);
      Logging.error("ModuleFiletransfer", "stateRequestFiles: path did not exist");
    }
    return true;
  }

  private boolean handleRequestDownload(ParticipantCommand pcmd) {
    if (currentOperation != null) {
      Logging.error("ModuleFiletransfer", "stateRequestFiles: cannot start download - other operation is running");
      return true;
    }

    StringParameter serverpathParam = pcmd.getStringParam(SessionCommandGroup.SessionIdKey.sDir);
    String serverpath = (serverpathParam.length > 0) ? serverpathParam.data : "";

    if (LocalFileSystem.getInstance().exists(serverpath)) {
      StringParameter fileListParam = pcmd.getStringParam(SessionCommandGroup.SessionIdKey.pFileList);
      String fileList = (fileListParam.length > 0) ? fileListParam.data : "";

      FileEntry[] fileArray = createFileList(serverpath, fileList);

      if (fileArray == null) {
        Logging.error("ModuleFiletransfer", "stateRequestFiles: no files to send");
        sendError(SessionCommandGroup.FileTransferError.NoFiles, 2L, null);
        return true;
      }

      pendingFiles = new ArrayList();
      Collections.addAll(pendingFiles, fileArray);

      currentOperation = SessionCommandGroup.FileTransferOperation.Download;
      fileIndex = 0;
      ParticipantCommand reply = new ParticipantCommand(SessionCommandGroup.ReplyBeginFileTransfer, DestinationParticipant.participant);
      sendToolCommand(reply);

      List list = new ArrayList();
      Collections.addAll(list, fileArray);

      // directories are replaced by their contents
      for (int i = 0; i < list.size(); ++i) {
        FileEntry f = (FileEntry)list.get(i);
        if (f.getType() == FileEntry.EntryType.Directory) {
          pendingFiles.remove(f);
          ((LocalFileSystem) LocalFileSystem.getInstance()).addDirectoryContents(f.getPath(), pendingFiles);
        }

      }

      reply = new ParticipantCommand(SessionCommandGroup.ReplyFileRecursionStatus, DestinationParticipant.participant);
      reply.addParam(SessionCommandGroup.SessionIdKey.bFileSumFinished, false);
      reply.addParam(SessionCommandGroup.SessionIdKey.uiItemsCount, pendingFiles.size());

      long bytes = 0L;

      for (int i = 0; i < pendingFiles.size(); ++i) {
        File tmp = new File(pendingFiles.get(i).getPath());
        bytes += tmp.length();
      }

      reply.addParam(SessionCommandGroup.SessionIdKey.ui64BytesCount, bytes);
      sendToolCommand(reply);

      downloadNextFile();
    } else {
      sendError(SessionCommandGroup.FileTransferError.InvalidPath, 161L, serverpath);
      Logging.error("ModuleFiletransfer", "stateRequestFiles: path did not exist");
    }
    return true;
  }

  private boolean handleEndSession(ParticipantCommand pcmd) {
    if (uploadStream != null) {
      try {
        triggerActionEvent(FileTransferAction.Finished, uploadStream.getPath());
        uploadStream.close();
      } catch (IOException e) {
        Logging.error("ModuleFiletransfer", "stateEndSession(): ReplyEndFileTransfer can't close FileOutputStream");
      }

      uploadStream = null;
    }

    if (downloadStream != null) {
      try {
        triggerActionEvent(FileTransferAction.Finished, downloadStream.getPath());
        downloadStream.close();
      } catch (IOException e) {
        Logging.error("ModuleFiletransfer", "stateEndSession(): ReplyEndFileTransfer can't close FileInputStream");
      }

      downloadStream = null;
    }
    return true;
  }

  private boolean handleReplyError(ParticipantCommand pcmd) {
    Logging.info("ModuleFiletransfer", "stateReplyError(): received ReplyError but ignored it");
    return true;
  }

  private boolean handleAbort(ParticipantCommand pcmd) {
    currentOperation = null;
    return true;
  }

  private boolean handleGetDirectory(final ParticipantCommand pcmd) {
    if (!checkSessionId(pcmd)) {
      return true;
    }
    StringParameter param = pcmd.getStringParam(SessionCommandGroup.SessionIdKey.sDir);

    String requestpath = (param.length > 0) ? param.data : "";
    requestpath = requestpath.replace('\\', File.separatorChar);

    if ( (requestpath.isEmpty()) || (!new File(requestpath).canRead()))
    {
      String state = Environment.getExternalStorageState();

      if (state.equals("mounted")) {
    	requestpath=Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar;
      }else
      {
    	 requestpath="/";
      }

    }

    final String listedPath = requestpath;
    LocalFileSystem.getInstance().listDirectory(requestpath, new FileSystem.DirectoryListener()
    {
      @Override
      public void onDirectoryListed(FileSystem.DirectoryListener.Result result, ArrayList<FileEntry> entries)
      {
    	  byte[] dirList = new byte[0];
          if (result == FileSystem.DirectoryListener.Result.Ok)
          {
            for(FileEntry entry : entries)
            {
            	byte nData[] = entry.toByteArray();
        	    byte[] bTemp = new byte[dirList.length + nData.length];
          	    System.arraycopy(dirList, 0, bTemp, 0, dirList.length);
          	    System.arraycopy(nData, 0, bTemp, dirList.length, nData.length);
          	    dirList = bTemp;
            }

        	      ParticipantCommand reply = new ParticipantCommand(SessionCommandGroup.ReplyGetDir, DestinationParticipant.participant);

        	      reply.addParam(SessionCommandGroup.SessionIdKey.sDir, listedPath);
        	      reply.addParam(SessionCommandGroup.SessionIdKey.pDirList, dirList);
        	      reply.addParam(SessionCommandGroup.SessionIdKey.uiItemsCount, entries.size());

        	      sendToolCommand(reply);

          }
          else {
            Logging.info("ModuleFiletransfer", "stateRequestDir: access denied");
            sendError(SessionCommandGroup.FileTransferError.GetDirAccessDenied, 5L, listedPath);
          }
      }


    });
    return true;
  }

  private boolean handleRequestSession(ParticipantCommand pcmd) {
    if (!checkSessionId(pcmd)) {
      return true;
    }

    IntValue ftVersionParam = pcmd.getIntParam(SessionCommandGroup.SessionIdKey.iFTVersion);
    int ftVersion = ftVersionParam.kind > 0 ? ftVersionParam.value : 0;

    ParticipantCommand reply = new ParticipantCommand(SessionCommandGroup.ReplySession, DestinationParticipant.participant);
    reply.addParam(SessionCommandGroup.SessionIdKey.sSessionACL, "download,upload,newfolder,newfile,delete,seek");
    reply.addParam(SessionCommandGroup.SessionIdKey.iFTVersion, ftVersion);
    sendToolCommand(reply);
    return true;
  }

  private boolean processUploadCommands(ParticipantCommand pcmd, SessionCommandGroup cmd)
  {
    if (currentOperation != SessionCommandGroup.FileTransferOperation.Upload) {
      return false;
    }

    if (!checkSessionId(pcmd)) {
      return true;
    }

    switch (cmd)
    {
    case ReplyBeginFileTransfer:
      Logging.info("ModuleFiletransfer", "processUploadFileTransferCommands(): ReplyBeginFileTransfer");
      break;
    case ReplyNewFile:
      Logging.info("ModuleFiletransfer", "processUploadFileTransferCommands(): ReplyNewFile");

      packageLevel = 0;
      packageCounter = 0;

      StringParameter filenameParam = pcmd.getStringParam(SessionCommandGroup.SessionIdKey.sName);
      LongValue sizeParam = pcmd.getLongParam(SessionCommandGroup.SessionIdKey.ui64Size);

      String filename = filenameParam.data;
      long size = sizeParam.value;

      currentFileName = filename;
      fileSize = size;

      createUploadFile(filename, overwriteAll, false, fileSize);
      break;
    case ReplyFilePackage:
    case ReceivedFilePackage:
      packageCounter += 1;
      if (Math.pow(2.0D, packageLevel) == packageCounter) {
        packageLevel += 1;
        Logging.debug("ModuleFiletransfer", "processUploadFileTransferCommands(): ReplyFilePackage");
      }
      int fileindex = pcmd.getIntParam(SessionCommandGroup.SessionIdKey.uiItemsNo).value;

      if ((pcmd.getByteArrayParam(SessionCommandGroup.SessionIdKey.pFileData)).data == null) {
        writeUploadBytes(new byte[0], fileindex);
      } else {
        writeUploadBytes((pcmd.getByteArrayParam(SessionCommandGroup.SessionIdKey.pFileData)).data, fileindex);
      }
      break;
    case ReplyFileRecursionStatus:
      Logging.info("ModuleFiletransfer", "processUploadFileTransferCommands(): ReplyFileRecursionStatus");
      break;
    case ReplyEndFileTransfer:
      Logging.info("ModuleFiletransfer", "processUploadFileTransferCommands(): ReplyEndFileTransfer");
      endUpload();
      break;
    case ReplyError:
      Logging.info("ModuleFiletransfer", "processUploadFileTransferCommands(): ReplyError");

      int resumeType = SessionCommandGroup.FileConflictPolicy.None.getValue();

      IntValue resumetypeParam = pcmd.getIntParam(SessionCommandGroup.SessionIdKey.eFTResumeType);
      if (resumetypeParam.kind > 0) {
        resumeType = resumetypeParam.value;
      }

      if (resumeType == SessionCommandGroup.FileConflictPolicy.Overwrite.getValue())
        createUploadFile(currentFileName, true, false, fileSize);
      else if (resumeType == SessionCommandGroup.FileConflictPolicy.OverwriteAll.getValue()) {
        overwriteAll = true;
        createUploadFile(currentFileName, overwriteAll, false, fileSize);
      }
      else if (resumeType == SessionCommandGroup.FileConflictPolicy.Resume.getValue()) {
        createUploadFile(currentFileName, false, true, fileSize);
      }
      else if (resumeType == SessionCommandGroup.FileConflictPolicy.Skip.getValue()) {
        Logging.info("ModuleFiletransfer", "Skip file");
      }
      else if (resumeType == SessionCommandGroup.FileConflictPolicy.SkipAll.getValue()) {
        Logging.info("ModuleFiletransfer", "Skip all files");
      }
      else {
        Logging.info("ModuleFiletransfer", "processUploadFileTransferCommands(): unhandled resumetype in ReplyError");
      }break;
    case ReplyNewDirectory:
      StringParameter dirPathParam = pcmd.getStringParam(SessionCommandGroup.SessionIdKey.sServerPath);
      String dirPath = dirPathParam.data;
      createDirectory(dirPath);
      break;
    case Abort:
      ParameterFlag skipallfilesParam = pcmd.getBoolParam(SessionCommandGroup.SessionIdKey.bSkipAllFiles);

      if ((!skipallfilesParam.isSet()) || (skipallfilesParam.enabled)) {
        endUpload();
      }
      break;
    case CreateNewUserDirectory:
    case Rename:
    case ReplyRename:
    case Delete:
    case ReplyDeleteStatus:
    case Reset:
    default:
      Logging.error("ModuleFiletransfer", "processUploadFileTransferCommands(): Default ID: " + (int) pcmd.getCommandTypeByte());
    }

    return true;
  }

  private boolean processDownloadCommands(ParticipantCommand pcmd, SessionCommandGroup cmd) {
    boolean skip;
    if (currentOperation != SessionCommandGroup.FileTransferOperation.Download) {
      return false;
    }

    if (!checkSessionId(pcmd)) {
      return true;
    }

    switch (cmd)
    {
    case ReplyError:
      Logging.info("ModuleFiletransfer", "processDownloadFileTransferCommands(): ReplyError");
      break;
    case ReplyEndFileTransfer:
      Logging.info("ModuleFiletransfer", "processDownloadFileTransferCommands(): replyEndFiletransfer");
      endDownload();
      break;
    case ReplyNewFile:
      Logging.info("ModuleFiletransfer", "processDownloadFileTransferCommands(): replyNewFile");
      SessionCommandGroup.FileConflictPolicy resumeType = SessionCommandGroup.FileConflictPolicy.fromValue(pcmd.getIntParam(SessionCommandGroup.SessionIdKey.eFTResumeType).value);
      switch (resumeType)
      {
      case Overwrite:
      case OverwriteAll:
         sendFileChunk(false);
              break;
      case Resume:
      case ResumeAll:

                  IntValue chksumParam = pcmd.getIntParam(SessionCommandGroup.SessionIdKey.iCRC32);
                  LongValue startParam = pcmd.getLongParam(SessionCommandGroup.SessionIdKey.ui64Start);
                  if (tryResumeDownload(chksumParam.value, startParam.value))
                    sendFileChunk(false);
                  else {
                    sendFileChunk(true);
                  }
                  break;
      case SkipAll:
           endDownload();
           break;
      default:
        pendingFiles.remove(0);
        downloadNextFile();
        break;
      }
      packageLevel = 0;
      packageCounter = 0;
      break;
    case Abort:
      ParameterFlag skipallfilesParam = pcmd.getBoolParam(SessionCommandGroup.SessionIdKey.bSkipAllFiles);
      if (skipallfilesParam.isSet())
        skip = skipallfilesParam.enabled;
      else {
        skip = false;
      }
      Logging.debug("ModuleFiletransfer", "processDownloadFileTransferCommands(): Abort received while uploading. Ignored. ");

      pendingFiles.remove(0);
      if (skip)
        endDownload();
      else {
        downloadNextFile();
      }break;
    case ReceivedFilePackage:
      packageCounter += 1;
      if (Math.pow(2.0D, packageLevel) == packageCounter) {
        packageLevel += 1;
        Logging.debug("ModuleFiletransfer", "processDownloadFileTransferCommands(): receivedFilePackage");
      }
      sendFileChunk(false);
      break;
    default:
      return false;
    }
    return true;
  }

  private boolean checkSessionId(ParticipantCommand pcmd)
  {
    IntValue sessionIdParam = pcmd.getIntParam(SessionCommandGroup.SessionIdKey.iSessionID);
    if (sessionIdParam.kind == 0) {
      Logging.error("ModuleFiletransfer", "checkSessionId(): no session id");
      sendError(SessionCommandGroup.FileTransferError.InvalidSessionID, 0L, null);
      return false;
    }

    if (sessionIdParam.value != 1001) {
      Logging.error("ModuleFiletransfer", "checkSessionId(): wrong session id");
      sendError(SessionCommandGroup.FileTransferError.InvalidSessionID, 0L, null);
      return false;
    }

    return true;
  }

  private FileEntry[] createFileList(String baseFolder, String filestring)
  {
    // names are separated by two \u0001 characters
    String[] files = filestring.split("\001\001", -1);

    if ((files == null) || (files.length < 2)) {
      return null;
    }

    if ((files.length == 2) && (files[0].equals(""))) {
      return null;
    }
    FileEntry[] fileArray = new FileEntry[files.length - 1];

    for (int i = 0; i < fileArray.length; ++i) {
      fileArray[i] = new FileEntry(files[i], baseFolder + files[i]);
    }
    return fileArray;
  }

  private void sendError(SessionCommandGroup.FileTransferError reason, long error, String helpstring)
  {
    ParticipantCommand reply = new ParticipantCommand(SessionCommandGroup.ReplyError, DestinationParticipant.participant);
    reply.addParam(SessionCommandGroup.SessionIdKey.ErrorID, (int) reason.getByteCode());
    if (error != 0L)
      reply.addParam(SessionCommandGroup.SessionIdKey.iGetLastError, (int)error);
    if (helpstring != null)
      reply.addParam(SessionCommandGroup.SessionIdKey.sServerPath, helpstring);
    sendToolCommand(reply);
    triggerActionEvent(FileTransferAction.Error, helpstring);
  }

  private void createDirectory(String path) {
    File dir = new File(path);
    if (!dir.mkdirs()) {
      Logging.error("ModuleFiletransfer", "uploadCreateDir(): creating Dir failed");
      sendError(SessionCommandGroup.FileTransferError.CreateDirFailed, 82L, dir.getAbsolutePath());
    } else {
      triggerInfo(RsModule.RsInfoLevel.MajorNews, RsModuleEvent.FileReceived, R.string.tv_rs_event_directory_created, path);
    }
  }

  private void createUploadFile(String filename, boolean overwrite, boolean resume, long filesize) {
    if (uploadStream != null) {
      try {
        triggerActionEvent(FileTransferAction.Finished, uploadStream.getPath());
        uploadStream.close();
      } catch (IOException e) {
        Logging.error("ModuleFiletransfer", "uploadCreateFile(): Filestream IOException");
      }
      uploadStream = null;
    }
    else {
      Logging.debug("ModuleFiletransfer", "uploadCreateFile(): no Filestream to close");
    }

    File file = new File(filename);
    boolean appendToExisting = file.exists() && resume;
    if (!appendToExisting) {
      if (file.exists() && !overwrite) {
          Logging.error("ModuleFiletransfer", "Upload: Skip identical file " + filename);

          Logging.error("ModuleFiletransfer", "uploadCreateFile(): file already exists");

          ParticipantCommand replyerror = new ParticipantCommand(SessionCommandGroup.ReplyError, DestinationParticipant.participant);
          replyerror.addParam(SessionCommandGroup.SessionIdKey.ErrorID, (int) SessionCommandGroup.FileTransferError.FileAlreadyExists.getByteCode());
          replyerror.addParam(SessionCommandGroup.SessionIdKey.eFTResumeType, SessionCommandGroup.FileConflictPolicy.Skip.getValue());
          replyerror.addParam(SessionCommandGroup.SessionIdKey.ui64Size, file.length());
          replyerror.addParam(SessionCommandGroup.SessionIdKey.sName, file.getName());
          replyerror.addParam(SessionCommandGroup.SessionIdKey.eEntityAttributes, new FileEntry(file).toByteArray());
          replyerror.addParam(SessionCommandGroup.SessionIdKey.iCRC32, 0);
          sendToolCommand(replyerror);
          return;
      }
    }
    try
    {
      if (appendToExisting) {
        uploadStream = new NamedFileOutputStream(file, true);
        ParticipantCommand replynewfile = new ParticipantCommand(SessionCommandGroup.ReplyNewFile, DestinationParticipant.participant);
        replynewfile.addParam(SessionCommandGroup.SessionIdKey.ui64Start, file.length());
        sendToolCommand(replynewfile);
        triggerActionEventWithSize(FileTransferAction.UploadStarted, uploadStream.getPath(), filesize, file.length());
      } else {
        uploadStream = new NamedFileOutputStream(file, false);
        ParticipantCommand replynewfile = new ParticipantCommand(SessionCommandGroup.ReplyNewFile, DestinationParticipant.participant);
        replynewfile.addParam(SessionCommandGroup.SessionIdKey.ui64Start, 0L);
        replynewfile.addParam(SessionCommandGroup.SessionIdKey.ui64Size, file.length());
        sendToolCommand(replynewfile);
        triggerActionEventWithSize(FileTransferAction.UploadStarted, uploadStream.getPath(), filesize, 0L);
        Logging.info("ModuleFiletransfer", "Upload to \"" + currentFileName + "\" (" + String.format("%.2f", fileSize / 1024.0D) + " kB)");
      }
    } catch (FileNotFoundException e) {
      Logging.error("ModuleFiletransfer", "uploadCreateFile(): creating file failed");
      sendError(SessionCommandGroup.FileTransferError.FileSystemError, 29L, file.getAbsolutePath());
    }
  }

  private void writeUploadBytes(byte[] bytes, int index)
  {
    if ((uploadStream == null) || (bytes == null)) {
      sendError(SessionCommandGroup.FileTransferError.FileSystemError, 29L, null);
      return;
    }

    try {
      uploadStream.write(bytes);
      ParticipantCommand received = new ParticipantCommand(SessionCommandGroup.ReceivedFilePackage, DestinationParticipant.participant);
      received.addParam(SessionCommandGroup.SessionIdKey.uiItemsNo, index);
      sendToolCommand(received);
      triggerActionEventWithSize(FileTransferAction.Update, uploadStream.getPath(), 0L, bytes.length);
    }
    catch (IOException e) {
      Logging.error("ModuleFiletransfer", "uploadWriteBytes(): IOException");
      sendError(SessionCommandGroup.FileTransferError.FileSystemError, 14L, uploadStream.getPath());
    }
  }

  private void endUpload() {
    if (uploadStream != null) {
      try {
        triggerActionEvent(FileTransferAction.Finished, uploadStream.getPath());
        uploadStream.close();
      } catch (IOException e) {
        Logging.error("ModuleFiletransfer", "uploadEnd(): can't close FileOutputStream");
      }
      uploadStream = null;
    }

    currentOperation = null;
  }

  private void downloadNextFile()
  {
    boolean filefound = false;
    boolean filelistfull = true;

    while ((!filefound) && (filelistfull)) {
      FileEntry tempfile = null;

	  if (downloadStream != null) {
        try {
          triggerActionEvent(FileTransferAction.Finished, downloadStream.getPath());
          downloadStream.close();
        } catch (IOException e) {
          Logging.error("ModuleFiletransfer", "downloadNextFile(): Filestream IOException");
        }

        downloadStream = null;
      }
      else {
        Logging.info("ModuleFiletransfer", "downloadNextFile(): no Filestream to close");
      }

      if (pendingFiles.size() == 0)
        filelistfull = false;
      else {
        tempfile = pendingFiles.get(0);
        filelistfull = true;
      }

      if (filelistfull) {
        currentFile = tempfile;

        if (currentFile.getType() == FileEntry.EntryType.File) {
          File file = new File(tempfile.getPath());

          ParticipantCommand replynewfile = new ParticipantCommand(SessionCommandGroup.ReplyNewFile, DestinationParticipant.participant);
          fileIndex += 1;
          replynewfile.addParam(SessionCommandGroup.SessionIdKey.uiItemsNo, fileIndex);
          replynewfile.addParam(SessionCommandGroup.SessionIdKey.sName, tempfile.getPath());
          replynewfile.addParam(SessionCommandGroup.SessionIdKey.pFileTimeLastWrite, HelperFuncs.toFileTime(tempfile.getLastModified()));
          replynewfile.addParam(SessionCommandGroup.SessionIdKey.ui64Size, file.length());
          sendToolCommand(replynewfile);

          filefound = true;
          Logging.info("ModuleFiletransfer", "Download from \"" + tempfile.getPath() + "\"");
        } else if (tempfile.getType() == FileEntry.EntryType.Directory)
        {
          triggerInfo(RsModule.RsInfoLevel.Info, R.string.tv_rs_event_directory_sent, new Object[] { currentFile.getPath() });

          fileIndex += 1;
          ParticipantCommand replydirectory = new ParticipantCommand(SessionCommandGroup.ReplyNewDirectory, DestinationParticipant.participant);
          replydirectory.addParam(SessionCommandGroup.SessionIdKey.sDir, tempfile.getPath());
          replydirectory.addParam(SessionCommandGroup.SessionIdKey.sServerPath, tempfile.getPath());
          replydirectory.addParam(SessionCommandGroup.SessionIdKey.uiItemsNo, fileIndex);
          sendToolCommand(replydirectory);
          pendingFiles.remove(0);

          Logging.info("ModuleFiletransfer", "Download from \"" + currentFile.getPath() + "\"");
        } else {
          Logging.error("ModuleFiletransfer", "downloadNextFile(): selected file is no file or directory");
          pendingFiles.remove(0);
        }
      } else {
        Logging.info("ModuleFiletransfer", "downloadNextFile(): no more files to upload");
        endDownload();
      }
    }
  }

  private void sendFileChunk(boolean revert) {
    NamedFileInputStream fis = downloadStream;
    FileEntry tfile = currentFile;
    if (fis == null) {
      if (tfile == null) {
        Logging.error("ModuleFiletransfer", "downloadFileChunk(): Active file is null");
        sendError(SessionCommandGroup.FileTransferError.FileSystemError, 2L, null);
        pendingFiles.remove(0);
        downloadNextFile();
        return;
      }
      try {
        downloadStream = new NamedFileInputStream(tfile.getPath());
        fis = downloadStream;
        triggerActionEventWithSize(FileTransferAction.DownloadStarted, downloadStream.getPath(), new File(downloadStream.getPath()).length(), 0L);
      } catch (FileNotFoundException e) {
        Logging.error("ModuleFiletransfer", "downloadFileChunk(): File not found");
        sendError(SessionCommandGroup.FileTransferError.InvalidPath, 2L, tfile.getPath());
        pendingFiles.remove(0);
        downloadNextFile();
        return;
      }
    }
    byte[] buffer = new byte[81920];
    try {
      int bytes;
      if ((bytes = fis.read(buffer, 0, buffer.length)) != -1)
      {
        if (bytes != buffer.length) {
          byte[] tmp = new byte[bytes < 0 ? 0 : bytes];
          for (int i = 0; i < tmp.length; ++i) {
            tmp[i] = buffer[i];
          }
          buffer = tmp;
        }

        ParticipantCommand filepackage = new ParticipantCommand(SessionCommandGroup.ReplyFilePackage, DestinationParticipant.participant);
        filepackage.addParam(SessionCommandGroup.SessionIdKey.uiItemsNo, fileIndex);
        filepackage.addParam(SessionCommandGroup.SessionIdKey.pFileData, buffer);
        if (revert) {
          filepackage.addParam(SessionCommandGroup.SessionIdKey.bRevert, true);
        }
        sendToolCommand(filepackage);
        triggerActionEventWithSize(FileTransferAction.Update, downloadStream.getPath(), 0L, buffer.length);
      }
      else {
        Logging.debug("ModuleFiletransfer", "downloadFileChunk(): EOF");
        pendingFiles.remove(0);
        downloadNextFile();
      }
    }
    catch (IOException e) {
      Logging.error("ModuleFiletransfer", "downloadFileChunk(): IOException - file will be skipped");
      sendError(SessionCommandGroup.FileTransferError.FileSystemError, 29L, null);
      pendingFiles.remove(0);
      downloadNextFile();
    }
  }

  private boolean tryResumeDownload(int checksum, long startPosition)
  {
    NamedFileInputStream fis = downloadStream;
    FileEntry tfile = currentFile;

    if ((checksum == 0) || (startPosition == 0L)) {
      Logging.warning("ModuleFiletransfer", "Trying to resume with chk=" + checksum + ", pos=" + startPosition);
      return false;
    }

    long length = 0L;

    if (fis == null) {
      if (tfile == null) {
        Logging.error("ModuleFiletransfer", "tryDownloadResumeFile(): Active file is null");
        sendError(SessionCommandGroup.FileTransferError.FileSystemError, 29L, null);
        pendingFiles.remove(0);
        downloadNextFile();
        return false;
      }

      length = new File(tfile.getPath()).length();

      if (length < startPosition)
      {
        Logging.warning("ModuleFiletransfer", "Don't resume file with length=" + length + " at pos=" + startPosition);

        return false;
      }

      long partialChecksum;
      try {
        partialChecksum = FileChecksum.partialChecksum(tfile.getPath(), startPosition);
      } catch (IOException e) {
        Logging.error("ModuleFiletransfer", "Exception during checksum calculation: " + e.getMessage());
        return false;
      }
      if (partialChecksum != checksum) {
        Logging.info("ModuleFiletransfer", "Don't resume, checksum mismatch for " + partialChecksum + " and " + checksum);

        return false;
      }

      try
      {
        downloadStream = new NamedFileInputStream(tfile.getPath());
        fis = downloadStream;
      } catch (FileNotFoundException e) {
        Logging.error("ModuleFiletransfer", "tryDownloadResumeFile(): File not found");
        sendError(SessionCommandGroup.FileTransferError.InvalidPath, 2L, tfile.getPath());
        pendingFiles.remove(0);
        downloadNextFile();
        return false;
      }
    }

    try
    {
      triggerActionEventWithSize(FileTransferAction.DownloadStarted, downloadStream.getPath(), length, startPosition);

      long skipped = fis.skip(startPosition);

      if (skipped != startPosition) {
        Logging.error("ModuleFiletransfer", "Mismatch during startPosition skip.");
        return false;
      }
    } catch (IOException e) {
      Logging.error("ModuleFiletransfer", "Failed to skip " + startPosition + "bytes: " + e.getMessage());
      return false;
    }

    return true;
  }

  private void endDownload() {
    ParticipantCommand replyendfiletransfer = new ParticipantCommand(SessionCommandGroup.ReplyEndFileTransfer, DestinationParticipant.participant);
    sendToolCommand(replyendfiletransfer);

    currentOperation = null;

    if (downloadStream != null) {
      try {
        triggerActionEvent(FileTransferAction.Finished, downloadStream.getPath());
        downloadStream.close();
      } catch (IOException e) {
        Logging.error("ModuleFiletransfer", "downloadEnd(): m_Filestream IOException");
      }
    }

    fileIndex = 0;
    downloadStream = null;
    currentFile = null;
  }

  private void triggerActionEvent(FileTransferAction action, String fileName) {
    triggerActionEventWithSize(action, fileName, 0L, 0L);
  }

  private void triggerActionEventWithSize(FileTransferAction action, String fileName, long overallSize, long remainingData) {
    com.ixnevan.teamviewerlib.event.EventData eventData = new EventData();
    eventData.put(EventParamKey.EP_RS_FILETRANSFER_ACTION, action);
    if (fileName != null)
      eventData.put(EventParamKey.EP_RS_FILETRANSFER_FILE, fileName);
    else {
      Logging.warning("ModuleFiletransfer", "triggerFTActionEvent: no file: " + action);
    }

    eventData.put(EventParamKey.EP_RS_FILETRANSFER_OVERALLSIZE, overallSize);
    eventData.put(EventParamKey.EP_RS_FILETRANSFER_DATASIZE, remainingData);
    EventHub.getInstance().dispatch(EventHub.EventType.EVENT_RS_FILETRANSFER_ACTION, eventData);
  }

  static class NamedFileInputStream extends FileInputStream
  {
    private final String path;

    public NamedFileInputStream(String path)
      throws FileNotFoundException
    {
      super(path);
      this.path = path;
    }

    public String getPath() {
      return this.path;
    }
  }

  static class NamedFileOutputStream extends FileOutputStream
  {
    private final String path;

    public NamedFileOutputStream(File file, boolean appendparam)
      throws FileNotFoundException
    {
      super(file, appendparam);
      this.path = file.getAbsolutePath();
    }

    public String getPath() {
      return this.path;
    }
  }
}
