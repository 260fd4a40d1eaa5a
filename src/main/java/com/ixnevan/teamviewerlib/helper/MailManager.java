/*
 * Builds email-sending intents, optionally with the app's log files zipped and attached, through a
 * lazily created singleton. createEmailWithLogs copies the log files to external storage with
 * FileManager, zips them into "files.zip" and attaches the archive as a file URI. collectLogfiles
 * performs the same copy and zip under a caller-chosen name but builds no intent. Failures are
 * only logged, and the caller still receives the intent, or null in place of the file.
 */
package com.ixnevan.teamviewerlib.helper;

import android.content.Intent;
import android.net.Uri;

import com.ixnevan.corelib.logging.Logging;

import java.io.File;
import java.util.List;

public class MailManager {
  private static MailManager instance = null;
  private static String logTag = "MailManager";

  private MailManager() {
  }

  public static MailManager getInstance() {
    if (MailManager.instance == null) {
      MailManager.instance = new MailManager();
    }
    return MailManager.instance;
  }

  /**
   * creates Intent for sending a mail with subject and text
   *
   * @param to the receiver
   * @param subject the mail subject
   * @param mailText the text body
   */
  private Intent createEmailIntent(String to, final String subject, final String mailText) {
    // EXTRA_EMAIL expects a String array, so the single recipient is wrapped in one.
    String[] dest = {to};
    Intent emailIntent = new Intent(Intent.ACTION_SEND);
    emailIntent.setType("text/plain");
    emailIntent.putExtra(Intent.EXTRA_EMAIL, dest);
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    emailIntent.putExtra(Intent.EXTRA_TEXT, mailText);
    return emailIntent;
  }

  /**
   * adds a file to an intent
   *
   * @param intent the creating intent
   * @param fileNameToAdd the name of the file added to the mail
   */
  public final Intent addAttachment(Intent intent, final String fileNameToAdd) {
    // The intent is returned unchanged, possibly null, when either argument is null or the file
    // cannot be read.
    if ((intent != null) && (fileNameToAdd != null)) {
      File file = new File(fileNameToAdd);
      if (file.canRead()) {
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
      } else {
        Logging.error(logTag, "addAttachments: " + fileNameToAdd + " : file not found");
      }
    } else {
      Logging.error(logTag, "addAttachments: intent or fileNameToAdd are null");
    }
    return intent;
  }

  /**
   * Create mail intent including logfile ZIP file
   *
   * @param to - receipient
   * @param subject - mail's subject
   * @param mailText - mail's text
   * @return Intent filled with data and log files as an attachment
   * */
  public final Intent createEmailWithLogs(String to, final String subject, final String mailText) {
    Intent intent = createEmailIntent(to, subject, mailText);
    // If zipping returns null, the intent is sent without an attachment instead of failing.
    File zipfile = FileManager.zipFiles(FileManager.copyFilesToExternalStorage(Logging.getLogFiles()), "files.zip");
    if (zipfile != null) {
      intent = addAttachment(intent, zipfile.getPath());
    }
    return intent;
  }

  public final File collectLogfiles(final String zipfile) {
    // The log files are copied before the name is checked, so the copy happens even when the zip
    // name is invalid.
    List<String> filesToMail = FileManager.copyFilesToExternalStorage(Logging.getLogFiles());

    File file = null;
    if ((zipfile != null) && (!zipfile.isEmpty())) {
      Logging.error(logTag, "collectLogfiles: create ");
      file = FileManager.zipFiles(filesToMail, zipfile);
    } else {
      Logging.error(logTag, "collectLogfiles: invalid filename");
    }
    return file;
  }
}
