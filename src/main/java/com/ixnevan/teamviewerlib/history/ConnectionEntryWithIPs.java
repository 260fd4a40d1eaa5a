/*
 * Holds one connection-history record that includes the partner's target IP. A record is built
 * directly, restored from a serialized key/value map, or converted from an older ConnectionEntry.
 * The constructor sets the identity fields (id, password, connection type and IP), and setters
 * then fill in the times, result, name and partner-list details. ConnectionHistory keeps these
 * records in its lists, and ConnectionHistoryFileWriter formats the ended ones into the log file.
 */
package com.ixnevan.teamviewerlib.history;

import com.ixnevan.corelib.logging.Logging;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.Date;
import java.util.Map;

public class ConnectionEntryWithIPs
{ 
  /**
   * ConnectionHistory.endConnection matches this against a session id, except for id 77, where the
   * target IP is matched instead.
   */
  private long dynGateId = 0;
  private String name = "";
  private String targetIp = "";
  private ConnectionType2 connectionType = ConnectionType2.Unknown;
  private Date startTime = null;
  private Date endTime = null;
  private SessionResult sessionResult = SessionResult.Unknown;
  private String password = null;
  private boolean partnerListSession = false;
  private int partnerListBuddyId = 0;
  private String partnerListBuddyIdString = null;

  public ConnectionEntryWithIPs(long dynGateID, String password, ConnectionType2 conType, String targetIP)
  {
    dynGateId = dynGateID;
    this.password = password;
    connectionType = conType;
    this.targetIp = targetIP;
  }

  public Date getStartTime() {
    return startTime;
  }

  public void setStartTime(Date startTime) {
    this.startTime = startTime;
  }

  public Date getEndTime() {
    return endTime;
  }

  public void setEndTime(Date endTime) {
    this.endTime = endTime;
  }

  public void setPartnerListSession(boolean partnerListSession) {
    this.partnerListSession = partnerListSession;
  }

  public void setPartnerListBuddyId(int partnerListBuddyId) {
    this.partnerListBuddyId = partnerListBuddyId;
  }

  public void setPartnerListBuddyIdString(String partnerListBuddyIdString) {
    this.partnerListBuddyIdString = partnerListBuddyIdString;
  }

  public long getDynGateId()
  {
    return dynGateId;
  }

  public ConnectionType2 getConnectionType()
  {
    return connectionType;
  }

  public String getName() {
    return name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }

  public SessionResult getSessionResult() {
    return sessionResult;
  }

  public void setSessionResult(SessionResult sessionResult) {
    this.sessionResult = sessionResult;
  }
  
  public String getTargetIp()
  {
    return targetIp;
  }
  
  /**
   * Reads one Java-serialized object from the bytes and treats it as a map keyed by field names
   * with an "m_" prefix, for example "m_DynGateID" holding a Long and "m_StartTime" holding a
   * Date. The identity fields go through the constructor and the rest through setters. Every
   * caught exception either comes before the entry is built or returns null directly, so in those
   * cases the caller gets null; ConnectionHistory then logs and skips that record.
   */
  public static ConnectionEntryWithIPs deserialize(byte[] serialized)
  {
    ConnectionEntryWithIPs entry = null;
    try
    {
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(serialized));
      Map<String, Object> map;
      try
      {
        // This unchecked cast does not verify the map's key and value types; only the per-value
        // casts below check each value.
        map = (Map<String, Object>) in.readObject();
      }
      catch (NegativeArraySizeException e2)
      {
        Logging.error("ConnectionEntryWithIPs", "error in deserialization: " + e2.getMessage());
        return null;
      }

      // These unboxing casts need the Long, Integer and Boolean values to be present and of
      // exactly these boxed types.
      long dynGateId = (Long) map.get("m_DynGateID");
      String targetIp = (String) map.get("m_TargetIP");      
      ConnectionType2 connectionType = (ConnectionType2) map.get("m_ConnectionType");
      String password = (String) map.get("m_Password");
      
      entry = new ConnectionEntryWithIPs(dynGateId, password, connectionType, targetIp);
      
      entry.setEndTime((Date) map.get("m_EndTime"));
      entry.setPartnerListBuddyId((Integer) map.get("m_PartnerListBuddyID"));
      entry.setPartnerListBuddyIdString((String) map.get("m_PartnerListBuddyIDString"));
      entry.setPartnerListSession((Boolean) map.get("m_PartnerListSession"));
      entry.setSessionResult((SessionResult) map.get("m_SessionResult"));
      entry.setStartTime((Date) map.get("m_StartTime"));
    }
    catch (StreamCorruptedException e)
    {
      Logging.error("ConnectionEntryWithIPs", "ConnectionEntryWithIPs( byte[] ): could not deserialize object - StreamCorruptedExc : " + e.getMessage());
    }
    catch (IOException e1)
    {
      Logging.error("ConnectionEntryWithIPs", "ConnectionEntryWithIPs( byte[] ): could not deserialize object - IOException: " + e1.getMessage());
    }
    catch (ClassNotFoundException e2)
    {
      Logging.error("ConnectionEntryWithIPs", "ConnectionEntryWithIPs( byte[] ): could not deserialize object - ClassNotFoundExc: " + e2.getMessage());
    }
    catch (IllegalArgumentException e)
    {
      Logging.error("ConnectionEntryWithIPs", "error in deserialization: " + e.getMessage());
      return null;
    }
    return entry;
  }
  
  /**
   * Copies an older-format entry field by field: its id becomes the session id and its label
   * becomes the name. The old format holds no IP, so the target IP is empty.
   */
  public static ConnectionEntryWithIPs fromConnectionEntry(ConnectionEntry entry)
  {
    ConnectionEntryWithIPs entryWithIPs = new ConnectionEntryWithIPs(entry.getId(), entry.getPassword(), entry.getConnectionType(), "");
    
    entryWithIPs.setEndTime(entry.getEndTime());
    entryWithIPs.setPartnerListBuddyId(entry.getPartnerListBuddyId());
    entryWithIPs.setPartnerListBuddyIdString(entry.getPartnerListBuddyIdString());
    entryWithIPs.setPartnerListSession(entry.isPartnerListSession());
    entryWithIPs.setSessionResult(entry.getSessionResult());
    entryWithIPs.setStartTime(entry.getStartTime());
    entryWithIPs.setName(entry.getLabel());
    
    return entryWithIPs;
  }
}
