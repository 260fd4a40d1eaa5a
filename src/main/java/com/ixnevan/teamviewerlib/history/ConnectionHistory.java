/*
 * Keeps the process-wide connection history in memory and records each finished session. The
 * single instance loads the stored history when it is built. Loading first migrates the older
 * semicolon string format from preferences into ConnectionEntryWithIPs objects, then adds entries
 * deserialized from the newer byte-array format; both go into the ended list. endConnection moves
 * a matching entry from the active list to the ended list, appends it to the text log through the
 * file writer and fires a history event.
 */
package com.ixnevan.teamviewerlib.history;

import android.content.SharedPreferences;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.helper.EncryptedPreferences;
import com.ixnevan.teamviewerlib.manager.PreferenceStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class ConnectionHistory
{
  /**
   * Created on the first getInstance call; the constructor runs loadHistory, so that first call
   * also performs all the preference reads.
   */
  private static ConnectionHistory instance = null;
  
  private final List<ConnectionEntryWithIPs> activeEntries;
  /**
   * Every add to this list in the shown code is wrapped in a synchronized block on the list
   * itself.
   */
  private final List<ConnectionEntryWithIPs> endedEntries;
  private final List<ConnectionEntryWithIPs> pendingEntries;
  
  private final ConnectionHistoryFileWriter fileWriter;
  
  private boolean historyValid = false;
  
  public static ConnectionHistory getInstance()
  {
    if(instance == null)
    {
      instance = new ConnectionHistory();
    }
    
    return instance;
  }
  
  private ConnectionHistory()
  {
    activeEntries = new LinkedList<ConnectionEntryWithIPs>();
    endedEntries = new LinkedList<ConnectionEntryWithIPs>();
    pendingEntries = new LinkedList<ConnectionEntryWithIPs>();
    
    fileWriter = new ConnectionHistoryFileWriter();
    
    loadHistory();
  }

  /**
   * Looks an entry up by session id, or by target IP when the id is 77, and stops at the first
   * match. The found entry gets the current time as its end time, the given result and the log
   * name as its name. When nothing matches, only an error is logged.
   */
  public void endConnection(int orgDynGateId, SessionResult sessionResult, String targetIp, String logName)
  {
    Logging.info("ConnectionHistory", "************ connection with: "+String.valueOf(orgDynGateId)+" ended **********************");
    
    ConnectionEntryWithIPs foundEntry = null;
    
    // id 77: the entry is found by its target IP
    if(orgDynGateId == 77)
    {
      for(ConnectionEntryWithIPs entry : activeEntries)
      {
        if(entry.getTargetIp().equals(targetIp))
        {
          // The break right after this removal is required: iterating further over the LinkedList
          // after removing from it would throw ConcurrentModificationException.
          activeEntries.remove(entry);
          foundEntry = entry;
          break;
        }
      }
    }
    else
    {
      for(ConnectionEntryWithIPs entry : activeEntries)
      {
        if(entry.getDynGateId() == orgDynGateId)
        {
          activeEntries.remove(entry);
          foundEntry = entry;
          break;
        }
      }
    }
    
    if(foundEntry != null)
    {
      foundEntry.setEndTime(new Date());
      foundEntry.setSessionResult(sessionResult);
      foundEntry.setName(logName);
      
      synchronized (endedEntries)
      {
        endedEntries.add(foundEntry);
      }
      // The writer logs only entries whose result is Ended; entries with other results stay in
      // memory only.
      fileWriter.writeEntry(foundEntry);
      
      setHistoryValid(false);
    }
    else
    {
      Logging.error("ConnectionHistory", "connection ended: ConnectionEntry for"+String.valueOf(orgDynGateId)+" not found");
    }
  }
  
  public void loadHistory()
  {
    Logging.info("ConnectionHistory", "loading history....");
    
    // first load old connection history format (entries separated by '/', fields by ';')
    List<ConnectionEntryWithIPs> oldHistory = new LinkedList<ConnectionEntryWithIPs>();
    
    SharedPreferences prefs = PreferenceStore.getPreferences();
    // A non-empty list under this key in the plain preferences is wiped without being parsed, and
    // in that case the encrypted preferences are not read in this call.
    int prefLength = prefs.getString("RECENT_CONNECTION_LIST", "").length();
    
    if(prefLength > 0)
    {
      // a list still stored in the plain preferences is just cleared
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("RECENT_CONNECTION_LIST", "");
      editor.commit();
    }
    else
    {
      // otherwise look in the encrypted preferences for the old connection history list
      EncryptedPreferences encryptedPrefs = EncryptedPreferences.getInstance();
      String connectionListString = encryptedPrefs.getString("RECENT_CONNECTION_LIST", "");
      
      // Entries in the old format are separated by '/'; each piece is parsed by ConnectionEntry,
      // and empty pieces are skipped.
      String[] connectionListArray = connectionListString.split("/");
      
      for (int i=0; i<connectionListArray.length; i++) 
      {
        if (connectionListArray[i].length() > 0)
        {
          ConnectionEntry ce = new ConnectionEntry(connectionListArray[i]);
          ConnectionEntryWithIPs entryWithIPs = ConnectionEntryWithIPs.fromConnectionEntry(ce);
          oldHistory.add(entryWithIPs);
        }
      }
      
      // String.split always returns at least one element, so this condition holds and the old
      // encrypted list is cleared after every conversion.
      if(connectionListArray.length > 0)
      {
        encryptedPrefs.putString("RECENT_CONNECTION_LIST", "");
      }
    }
    
    // add the converted entries to the ended list
    for(ConnectionEntryWithIPs entry : oldHistory)
    {
      synchronized (endedEntries)
      {
        endedEntries.add(entry);
      }
    }
    
    // then add the serialized entries of the new history format
    {
      // get data from the encrypted preferences
      byte[] serializedEntries = EncryptedPreferences.getInstance().getByteArray("RECENT_CONNECTION_LIST_NEW", new byte[0]);
      try
      {
				// With the default empty array, this constructor cannot read a stream header and
				// throws EOFException, which the IOException catch below logs.
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(serializedEntries));
				// Expects a two-dimensional byte array, one serialized map per entry, each read by
				// ConnectionEntryWithIPs.deserialize.
				byte[][] entryBytes = (byte[][]) in.readObject();
				for(int i=0; i<entryBytes.length; i++)
				{
					ConnectionEntryWithIPs entry = ConnectionEntryWithIPs.deserialize(entryBytes[i]);

					if (entry != null)
					{
						synchronized (endedEntries)
						{
							endedEntries.add(entry);
						}
					}
					else
					{
						Logging.error("ConnectionHistory", "loadConnectionHistory(): deserialization error");
					}
				}
      }

      catch (StreamCorruptedException e)
      {
        Logging.error("ConnectionHistory", "loadConnectionHistory(): StreamCorruptedException: " + e.getMessage());
      }
      catch (IOException e)
      {
        Logging.error("ConnectionHistory", "loadConnectionHistory(): IOException: " + e.getMessage());
      }
      catch (ClassNotFoundException e)
      {
        Logging.error("ConnectionHistory", "loadConnectionHistory(): ClassNotFoundException: " + e.getMessage());
      }      
    }
    
    Logging.info("ConnectionHistory", "... loading history done");
  }
  
  /**
   * Only setting false fires the event, whose type is EVENT_CONNECTION_HISTORY_IS_VALID; setting
   * true just stores the flag.
   */
  private void setHistoryValid(boolean valid)
  {
    historyValid = valid;
    
    if(historyValid == false)
    {
      EventHub.getInstance().trigger(EventHub.EventType.EVENT_CONNECTION_HISTORY_IS_VALID);
    }
  }
}
