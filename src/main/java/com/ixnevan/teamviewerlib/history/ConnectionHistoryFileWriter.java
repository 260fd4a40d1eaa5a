/*
 * Appends one fixed-width text line per ended session to the app-private file "connection.txt".
 * The constructor opens the file in append mode into a static stream shared by all instances.
 * writeEntry formats a line and flushes it, and finalize flushes and closes the stream when the
 * instance is collected.
 */
package com.ixnevan.teamviewerlib.history;

import android.content.Context;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;
import com.ixnevan.teamviewerlib.manager.SessionManager;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ConnectionHistoryFileWriter
{
  /**
   * Because this is static, each new writer replaces the previous writer's stream. It stays null
   * when opening fails, and writeEntry then returns false.
   */
  private static BufferedOutputStream outputStream;
  /**
   * The pattern uses HH, a 24-hour clock, so morning and evening times read differently.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
  
  
  public ConnectionHistoryFileWriter()
  {
    try
    {
      outputStream = new BufferedOutputStream(AppContextHelper.getContext().openFileOutput("connection.txt", Context.MODE_APPEND | Context.MODE_PRIVATE));
    }
    catch (FileNotFoundException e) 
    {
      Logging.error("ConnectionHistoryFileWriter", "caught FileNotFoundException on creation: "+e.getMessage());
      e.printStackTrace();
    }
  }
  
  @Override
  protected void finalize() throws Throwable
  {
    outputStream.flush();
    outputStream.close();
  }
  
  /**
   * Returns true only when a line was written and flushed. A missing stream, a null entry or any
   * result other than Ended gives false.
   */
  public boolean writeEntry(ConnectionEntryWithIPs entry)
  {
    if(outputStream != null && entry != null && entry.getSessionResult() == SessionResult.Ended)
    {
      String start = dateFormat.format(entry.getStartTime());
      String end = dateFormat.format(entry.getEndTime());
      String id = String.valueOf(entry.getDynGateId());
      String ip = String.valueOf(entry.getTargetIp());
      String tvId = SessionManager.getInstance().getSessionProperties().getDisplayName();
      String type = entry.getConnectionType().name();
      String label = entry.getName();

      StringBuilder builder = new StringBuilder();

      // id 77: the entry is logged with its target IP
      if(entry.getDynGateId() == 77L)
      {
        // add IP
        builder.append(ip);
        builder.append(createPadding(32-ip.length()));
      }
      else
      {
        // add TV ID
        builder.append(id);
        builder.append(createPadding(32-id.length()));
      }
      builder.append(start);
      builder.append(createPadding(32-start.length()));
      builder.append(end);
      builder.append(createPadding(32-end.length()));
      builder.append(tvId);
      builder.append(createPadding(32-tvId.length()));
      builder.append(type);
      builder.append(createPadding(32-type.length()));
      builder.append('{');
      builder.append(label);
      builder.append("}\r\n");
      
      try
      {
        // getBytes without an argument encodes with the platform default charset.
        outputStream.write(builder.toString().getBytes());
        outputStream.flush();
        
        return true;
      }
      catch (FileNotFoundException e)
      {
        Logging.error("ConnectionHistoryFileWriter", "caught FileNotFoundException on writeEntry:" + e.getMessage());
      }
      catch (IOException e)
      {
        Logging.error("ConnectionHistoryFileWriter", "caught IOException on writeEntry:" + e.getMessage());
      }
    }
    
    return false;
  }

  /**
   * A size of zero or less becomes one space, so a value of 32 or more characters is still
   * separated from the next column.
   */
  private char[] createPadding(int size)
  {
    if(size <= 0)
    {
      size = 1;
    }
    
    char[] padding = new char[size];
    
    for(int i = 0; i < padding.length; i++)
    {
      padding[i] = ' ';
    }
    return padding;
  }
}
