/*
 * Reports statistics to the InterProcessGUIConnector, either as process-wide values or as values
 * tagged with one client id. Loading the class runs a static block that registers a settings
 * listener and pushes the values known at startup: client id, fixed version numbers, Windows
 * version, device model and locale codes. Every statistic is named by a StatisticField constant
 * carrying a numeric id, a scope flag and a value type. Static setters send process-wide values,
 * while an instance built with a client id sends the same fields through setClientStatistic with
 * that id attached.
 */
package com.ixnevan.teamviewerlib.manager;

import android.os.Build;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.network.InterProcessGUIConnector;
import com.ixnevan.teamviewerlib.settings.Settings;
import com.ixnevan.teamviewerlib.settings.SettingKey;
import com.ixnevan.teamviewerlib.settings.SettingsListener;

import java.util.Locale;

/**
 * <p>This class sets static and client specific statistics through the {@link InterProcessGUIConnector}.</p>
 */
public class StatisticManager
{
  /**
   * Set once in the constructor and attached to every client statistic this instance sends, so one
   * instance serves exactly one client.
   */
  private final int clientId;

  /**
   * <p>Defines the id, scope and value type of a statistic field.</p>
   */
  public enum StatisticField
  {
    /**
     * Ids are explicit and run from 0 to 128 without gaps in declaration order, so a new constant
     * must take the next free id rather than reuse one. The setters below do not compare a value
     * with its field's value type, so callers must choose the String or long overload that matches
     * it.
     */
    ActionID(0, true, StatisticValueType.value_int),
    DynGateID(1, false, StatisticValueType.value_int),
    VersionMajor(2, false, StatisticValueType.value_tinyint),
    VersionMinor(3, false, StatisticValueType.value_tinyint),
    VersionBuild(4, false, StatisticValueType.value_int),
    Edition(5, false, StatisticValueType.value_tinyint),
    LicenseType(6, false, StatisticValueType.value_int),
    TVLanguage(7, false, StatisticValueType.value_varchar10),
    WindowsLanguage(8, false, StatisticValueType.value_varchar10),
    WindowsCountry(9, false, StatisticValueType.value_char2),
    WindowsVersion(10, false, StatisticValueType.value_int),
    UserIsAdministrator(11, false, StatisticValueType.value_bit),
    NumberOfMonitors(12, false, StatisticValueType.value_tinyint),
    VPNInstalled(13, false, StatisticValueType.value_bit),
    ListenOnPort80(14, false, StatisticValueType.value_bit),
    ListenOnPort5938(15, false, StatisticValueType.value_bit),
    ProxySettings(16, false, StatisticValueType.value_tinyint),
    BuddyListLoggedIn(17, false, StatisticValueType.value_bit),
    BuddyListAutologin(18, false, StatisticValueType.value_bit),
    AutoStartAsService(19, false, StatisticValueType.value_bit),
    MinimizeToTray(20, false, StatisticValueType.value_bit),
    PermanentPassword(21, false, StatisticValueType.value_bit),
    PasswordStrength(22, false, StatisticValueType.value_tinyint),
    OptionsOnlyAdmin(23, false, StatisticValueType.value_bit),
    BuddyChatUsed(24, false, StatisticValueType.value_bit),
    BlacklistUsed(25, false, StatisticValueType.value_bit),
    WhitelistUsed(26, false, StatisticValueType.value_bit),
    QuickButtonDisabled(27, false, StatisticValueType.value_bit),
    AccessControlOutgoing(28, false, StatisticValueType.value_tinyint),
    AccessControlIncoming(29, false, StatisticValueType.value_tinyint),
    DisplayNameUsed(30, false, StatisticValueType.value_bit),
    AliasesForIDs(31, false, StatisticValueType.value_bit),

    SessionType(32, true, StatisticValueType.value_tinyint),
    ConnectionType(33, true, StatisticValueType.value_tinyint),
    TimeoutSecs(34, true, StatisticValueType.value_int),
    ConnectionDuration(35, true, StatisticValueType.value_int),
    ConnectionSmartAccess(36, true, StatisticValueType.value_bit),
    ConnectionQuickButton(37, true, StatisticValueType.value_bit),
    VPNUsed(38, true, StatisticValueType.value_bit),
    SessionRecorded(39, true, StatisticValueType.value_bit),
    SessionChatUsed(40, true, StatisticValueType.value_bit),
    WhiteboardUsed(41, true, StatisticValueType.value_bit),
    CtrlAltDelUsed(42, true, StatisticValueType.value_bit),
    RemoteSystemInfoUsed(43, true, StatisticValueType.value_bit),
    RemoteResolutionChanged(44, true, StatisticValueType.value_bit),
    RemoteRebootUsed(45, true, StatisticValueType.value_bit),
    RemoteLogoffUsed(46, true, StatisticValueType.value_bit),
    RemoteUpdateUsed(47, true, StatisticValueType.value_bit),
    RemoteSafeRebootUsed(48, true, StatisticValueType.value_bit),
    DirectionWasChanged(49, true, StatisticValueType.value_bit),
    FiletransferUsed(50, true, StatisticValueType.value_bit),
    PresentationPaused(51, true, StatisticValueType.value_bit),
    ConcurrentRCSessions(52, true, StatisticValueType.value_tinyint),
    ConcurrentPRSessions(53, true, StatisticValueType.value_tinyint),
    IsWebConnector(54, true, StatisticValueType.value_bit),
    SingleWindowSelected(55, true, StatisticValueType.value_bit),
    WindowsAuthUsed(56, true, StatisticValueType.value_bit),
    QualityMode(57, true, StatisticValueType.value_tinyint),
    ClientScaling(58, true, StatisticValueType.value_tinyint),
    AmazonDemo(59, true, StatisticValueType.value_bit),
    EnableInputInPres(60, true, StatisticValueType.value_bit),
    DesktopNotAvailable(61, true, StatisticValueType.value_bit),
    ConnectDeniedInvisible(62, true, StatisticValueType.value_bit),
    ConnectDeniedWrongVersion(63, true, StatisticValueType.value_bit),
    VoipSent(64, true, StatisticValueType.value_bit),
    VideoSent(65, true, StatisticValueType.value_bit),
    TelConPinRequest(66, true, StatisticValueType.value_bit),
    AppSelSetInOptions(67, false, StatisticValueType.value_bit),
    AppSelUsedInSession(68, true, StatisticValueType.value_bit),
    ServerControlShown(69, true, StatisticValueType.value_bit),
    VideoCamIsPresent(70, false, StatisticValueType.value_bit),
    SpeakersPresent(71, false, StatisticValueType.value_bit),
    MicrophonePresent(72, false, StatisticValueType.value_bit),
    MultiUserSupport(73, false, StatisticValueType.value_bit),
    ListenOnPort443(74, false, StatisticValueType.value_bit),
    ReconnectsPerformed(75, true, StatisticValueType.value_smallint),
    EndSessionReason(76, true, StatisticValueType.value_tinyint),
    SessionGracefullyClosed(77, true, StatisticValueType.value_bit),
    LockWorkStation(78, true, StatisticValueType.value_bit),
    ListenPort80Deactivated(79, false, StatisticValueType.value_bit),
    DragNDropFiletransfer(80, true, StatisticValueType.value_bit),
    AddPartnerButtonUsed(81, false, StatisticValueType.value_bit),
    KAConnectionMode(82, false, StatisticValueType.value_tinyint),
    CQSWithAccount(83, false, StatisticValueType.value_bit),
    CQSWithDisclamer(84, false, StatisticValueType.value_bit),
    BlackWhitelistAccounts(85, false, StatisticValueType.value_bit),
    MonitorDriverInstalled(86, false, StatisticValueType.value_bit),
    OptionsPasswordSafe(87, false, StatisticValueType.value_bit),
    ProxyFoundInPAC(88, false, StatisticValueType.value_bit),
    ChatToMachineDisabled(89, false, StatisticValueType.value_bit),
    ChatToMachineUsed(90, false, StatisticValueType.value_bit),
    RemoteRebootReconnect(91, true, StatisticValueType.value_bit),
    RemoteAccessWizardUsed(92, false, StatisticValueType.value_bit),
    RemoteAccessWizardAccountCreated(93, false, StatisticValueType.value_bit),
    RemoteAccessWizardAccountCreatedVia(94, false, StatisticValueType.value_tinyint),
    RemoteAccessWizardAddedComputerToAccount(95, false, StatisticValueType.value_bit),
    PreferredConnectionMode(96, false, StatisticValueType.value_tinyint),
    UseOldPresentationMode(97, false, StatisticValueType.value_bit),
    UDPLocalNAT(98, true, StatisticValueType.value_tinyint),
    UDPRemoteNAT(99, true, StatisticValueType.value_tinyint),
    UDPPingVersion(100, true, StatisticValueType.value_tinyint),
    UDPExternalPort(101, true, StatisticValueType.value_smallint),
    LocalScreenWidth(102, false, StatisticValueType.value_smallint),
    LocalScreenHeight(103, false, StatisticValueType.value_smallint),
    AndroidModel(104, false, StatisticValueType.value_varchar1000),
    UseUDP(105, true, StatisticValueType.value_bit),
    UDPoverLAN(106, true, StatisticValueType.value_bit),
    BandWidth(107, true, StatisticValueType.value_int),
    Latency(108, true, StatisticValueType.value_smallint),
    Platform(109, false, StatisticValueType.value_varchar10),
    RDPSession(110, true, StatisticValueType.value_bit),
    OSType(111, false, StatisticValueType.value_tinyint),
    UDPHeartbeatLost(112, true, StatisticValueType.value_bit),
    PassiveConnectionType(113, true, StatisticValueType.value_tinyint),
    PresAutostart(114, false, StatisticValueType.value_bit),
    MachineIdentifier(115, true, StatisticValueType.value_varchar1000),
    MaxUDPPunches(116, true, StatisticValueType.value_tinyint),
    ScamBlockerResult(117, true, StatisticValueType.value_tinyint),
    SendFileNumberOfFiles(118, true, StatisticValueType.value_int),
    ClientTabsEnabled(119, false, StatisticValueType.value_bit),
    SdkSupportedAppIdentifier(120, true, StatisticValueType.value_varchar1000),
    SdkToken(121, true, StatisticValueType.value_varchar1000),
    SupporterAccountID(122, true, StatisticValueType.value_int),
    SdkVendorIdentifier(123, true, StatisticValueType.value_varchar1000),
    UdpReestablishmentAttempts(124, true, StatisticValueType.value_tinyint),
    UdpToRouterStatus(125, true, StatisticValueType.value_tinyint),
    RouterActiveDuration(126, true, StatisticValueType.value_int),
    UdpActiveDuration(127, true, StatisticValueType.value_int),
    UdpToRouterActiveDuration(128, true, StatisticValueType.value_int);

    /**
     * Per-constant data fixed at construction; of the three, only the id has a getter in this
     * enum.
     */
    private int id;
    private boolean sessionScoped;
    private StatisticValueType valueType;

    StatisticField(int id, boolean sessionScoped, StatisticValueType valueType)
    {
      this.id = id;
      this.sessionScoped = sessionScoped;
      this.valueType = valueType;
    }

    /**
     * Returns the explicit numeric id given in the constant's declaration rather than its ordinal,
     * so reordering constants leaves ids unchanged.
     */
    public int getId()
    {
      return this.id;
    }
  }

  /**
   * <p>Value type of a statistic field.</p>
   */
  public enum StatisticValueType
  {
    /**
     * Value kinds referenced by StatisticField; nothing in this class converts or checks values
     * against them.
     */
    value_bit,
    value_tinyint,
    value_smallint,
    value_int,
    value_bigint,
    value_char2,
    value_varchar1000,
    value_varchar10
  }


  // **********************************************************
  // *** settings listener
  // **********************************************************
  private static final SettingsListener settingsListener = new SettingsListener()
  {
    // The id argument is ignored and the new value is always written to DynGateID. This is correct
    // only because the listener is registered for P_REGISTERED_CLIENT_ID alone.
    @Override
    public void onSettingChanged(int id, int value)
    {
      // set dyngate code in statistic manager
      StatisticManager.setStatistic(StatisticField.DynGateID, value);
    }
  };

  /**
   * <p>Sets the static statistics known at startup.</p>
   */
  static
  {
    // configure settings listener
    Settings settings = Settings.getInstance();
    // listen for registration updates
    settings.registerListener(settingsListener, Settings.Scope.MACHINE, SettingKey.P_REGISTERED_CLIENT_ID);
    // fixed version data
    setStatistic(StatisticField.DynGateID, settings.getClientId());
    // Version numbers are fixed constants sent once per process when the class loads, not read
    // from settings.
    setStatistic(StatisticField.VersionMajor, 11);
    setStatistic(StatisticField.VersionMinor, 0);
    setStatistic(StatisticField.VersionBuild, 4392);
    // read windows specific value from the settings
    setStatistic(StatisticField.WindowsVersion, settings.getWindowsVersion());
    // android model
    setStatistic(StatisticField.AndroidModel, android.os.Build.MODEL);
    // the country and language settings...
    Locale myloc = Locale.getDefault();
    // Both branches set WindowsCountry and WindowsLanguage, so these fields are always reported at
    // startup, as empty strings if no usable locale value exists.
    if (myloc != null)
    {
      String country = myloc.getCountry();
      // Country codes shorter than two characters, such as the empty country of a language-only
      // locale, fail this test and fall through to the empty-string branch.
      if (country != null && country.length() >= 2)
      {
        // Only the first two characters are kept to fit the two-character value type, so a
        // three-character region such as "419" would be sent as "41".
        String cs = country.substring(0, 2);
        setStatistic(StatisticField.WindowsCountry, cs);
      }
      else
      {
        // An empty string is still sent so the field is reported, and the missing country is
        // logged as an error.
        setStatistic(StatisticField.WindowsCountry, "");
        Logging.error("StatisticManager", "getCountry in locale not set - device bug - please set default language");
      }
      // Same two-character rule as the country: a three-letter language code such as "haw" is sent
      // as "ha", and an empty language sends "" and logs an error.
      String language = myloc.getLanguage();
      if (language != null && language.length() >= 2)
      {
        String ls = language.substring(0, 2);
        setStatistic(StatisticField.WindowsLanguage, ls);
      }
      else
      {
        setStatistic(StatisticField.WindowsLanguage, "");
        Logging.error("StatisticManager", "getLanguage in locale not set - device bug - please set default language");
      }
    }
    else
    {
      // Without a locale, both locale fields are sent as empty strings so every startup statistic
      // is still reported.
      Logging.error("StatisticManager", "locale not found");
      setStatistic(StatisticField.WindowsCountry, "");
      setStatistic(StatisticField.WindowsLanguage, "");
    }
  }


  /**
   * <p>Creates a statistic manager for a specific client.</p>
   * 
   * @param clientId
   *          The id of the client for which the statistic update should be done.
   */
  public StatisticManager(int clientId)
  {
    // No validation is done here: any int is accepted and later sent with each client statistic.
    this.clientId = clientId;
  }

  /**
   * <p>Set a string value in the statistics registry for a specific field.</p>
   * 
   * @param field
   *          Statistic name which should be set.
   * @param value
   *          The value to set.
   */
  public static void setStatistic(StatisticField field, String value)
  {
    // Static and process-wide: no client id is attached, so repeated calls for one field all
    // target the same shared entry in the connector.
    InterProcessGUIConnector.setStatistic(field, value);
  }

  /**
   * <p>Set a long value in the static statistics registry for a specific field.</p>
   * 
   * @param field
   *          Statistic name which should be set.
   * @param value
   *          The value to set.
   */
  public static void setStatistic(StatisticField field, long value)
  {
    // The long overload used for numeric fields; int arguments such as the version numbers widen
    // to long and land here.
    InterProcessGUIConnector.setStatistic(field, value);
  }

  /**
   * <p>Set a client specific statistic value with long value to the InterProcessGUIConnector.</p>
   * 
   * @param field
   *          Statistic field name which should be set.
   * @param value
   *          The value to set.
   */
  public void setClientStatistic(StatisticField field, long value)
  {
    // Sends the value tagged with this instance's clientId, so two instances with different ids
    // can report the same field independently.
    InterProcessGUIConnector.setClientStatistic(clientId, field, value);
  }

  /**
   * <p>Set a client specific statistic value with String value to the InterProcessGUIConnector.</p>
   * 
   * @param field
   *          Statistic field name which should be set.
   * @param value
   *          The value to set.
   */
  public void setClientStatistic(StatisticField field, String value)
  {
    // String variant of the client-specific setter, with the same clientId tagging as the long
    // version above.
    InterProcessGUIConnector.setClientStatistic(clientId, field, value);
  }
}
