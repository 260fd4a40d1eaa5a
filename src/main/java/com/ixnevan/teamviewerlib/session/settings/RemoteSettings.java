/*
 * Holds per-session display and input settings for the remote side: preferences read in the
 * constructor decide the quality level, the remote cursor preference, the input method and the
 * requested resolution. Toggling input disabling through setInputDisabled recomputes the cursor
 * flag, writes it into the quality settings, calls stop on the current session when the stored
 * flag differs from the preference or the cursor is forced, and then fires an input-disabled
 * event. The blocking mode is changed separately under the object's lock, and a comparator orders
 * resolutions from largest to smallest.
 */
package com.ixnevan.teamviewerlib.session.settings;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.teamviewerlib.definitions.BlockType;
import com.ixnevan.teamviewerlib.definitions.InputMethod;
import com.ixnevan.teamviewerlib.definitions.PreferredResolution;
import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.gui.control.ControlScale;
import com.ixnevan.teamviewerlib.helper.LocalConstraints;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;
import com.ixnevan.teamviewerlib.manager.PreferenceStore;
import com.ixnevan.teamviewerlib.manager.SessionManager;
import com.ixnevan.teamviewerlib.network.NetworkEnums.ConnectionMode;
import com.ixnevan.teamviewerlib.session.Session2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * RemoteSettings keeps track of settings that are related to the remote peer.
 *
 */
public class RemoteSettings {
    public final boolean isInputDisabled() {
        return inputDisabled;
    }

    /**
     * Acts only on a real change. Enabling input (value false) sets forceCursor and disabling
     * clears it. For example, going from disabled to enabled makes updateRemoteCursorState write
     * true into the quality settings even when SHOW_REMOTE_CURSOR was false. The event fires after
     * the settings update, so listeners see the new state.
     */
    public final void setInputDisabled(boolean value) {
        if (value != inputDisabled) {
            forceCursor = false;
            if (!value) {
                forceCursor = true;
            }
            inputDisabled = value;
            updateRemoteCursorState();
            EventHub.getInstance().trigger(EventHub.EventType.EVENT_INPUT_DISABLED);
        }
    }

    /**
     * The stored flag becomes the preference OR the force flag. Work happens when the preference
     * differs from the stored flag or the cursor is forced; stop is then called on the current
     * session, or with no session only a debug message is logged while the new flag stays stored.
     */
    private void updateRemoteCursorState() {
        if (settings.showRemoteCursor != showRemoteCursor || forceCursor) {
            settings.showRemoteCursor = showRemoteCursor || forceCursor;
            Session2 session = SessionManager.getCurrentSession();
            if (session != null) {
                session.stop();
            } else {
                Logging.d("RemoteSettings", "updateRemoteCursorState failed");
            }
        }
    }

    /**
     * Starts true for RemoteControl and RemoteSupport connections and false for every other mode,
     * as set at the end of the constructor.
     */
    private boolean inputDisabled;


    /**
     * The input method read from the preferences.
     */
    private InputMethod inputMethod;

    /**
     * Quality settings
     */
    private QualitySettings settings;

    private List<Resolution> entries = new ArrayList<>();

    private Resolution firstEntry = new Resolution();

    private Resolution secondEntry = new Resolution();

    private Resolution thirdEntry = new Resolution();

    /**
     * Show remote cursor
     */
    private boolean showRemoteCursor;

    /**
     * forces the remote cursor while input is not disabled
     */
    private boolean forceCursor;

    /**
     * Resolution to request
     */
    private PreferredResolution preferredResolution;

    /**
     * indicates input blocking
     */
    private BlockType inputBlockingMode;

    /**
     * cursor always visible?
     */
    private boolean cursorVisible;

    private final ControlScale touchHandler;

    /**
     * Preferences are read only if the preference store exists; the quality level, input method
     * and resolution also need the resources. Without them the level stays Auto and inputMethod
     * and preferredResolution stay null.
     */
    public RemoteSettings(ConnectionMode mode) {
        inputBlockingMode = BlockType.NotBlocked;
        cursorVisible = false;
        touchHandler = new ControlScale();
        forceCursor = false;
        showRemoteCursor = false;

        final SharedPreferences preferences = PreferenceStore.getPreferences();
        QualitySettings.QualityLevel level = QualitySettings.QualityLevel.Auto;
        if (null != preferences) {
            showRemoteCursor = preferences.getBoolean("SHOW_REMOTE_CURSOR", false);

            final Resources resources = AppContextHelper.getResources2();
            if (null != resources) {
                level =
                    QualitySettings.parseLevel(preferences.getString("QUALITY_SETTINGS",
                        resources.getString(R.string.tv_options_Automatic)));
                // Only large screens honour the stored input method, defaulting to Mouse, and only
                // a stored Touch method lets PREFERRED_RESOLUTION take effect; every other case
                // requests DontChange.
                if (LocalConstraints.getInstance().isLargeScreen()) {
                    final String defaultInputMethod = InputMethod.Mouse.name();
                    final String storedInputMethod =
                        preferences.getString("INPUT_METHOD", defaultInputMethod);
                    inputMethod = InputMethod.fromString(storedInputMethod);
                    if (inputMethod.equals(InputMethod.Touch)) {
                        final String defaultPreferredResolution = PreferredResolution.DontChange.name();
                        final String storedResolution =
                            preferences.getString("PREFERRED_RESOLUTION",
                                defaultPreferredResolution);
                        preferredResolution = PreferredResolution.fromString(storedResolution);
                    } else {
                        preferredResolution = PreferredResolution.DontChange;
                    }
                } else {
                    inputMethod = InputMethod.Mouse;
                    preferredResolution = PreferredResolution.DontChange;
                }
            }
        }

        settings = new QualitySettings(level);

        inputDisabled =
            mode == ConnectionMode.RemoteControl || mode == ConnectionMode.RemoteSupport;
    }

    /**
     * Sets new InputBlockingMode.
     *
     * @param mode the new mode
     *
     * @return <code>true</code>, iff blocking mode was successfully changed, otherwise
     * <code>false</code>
     */
    public synchronized boolean setInputBlockingMode(BlockType mode) {
        // Returns false for the same mode, so callers can tell whether anything changed.
        if (mode != inputBlockingMode) {
            inputBlockingMode = mode;
            return true;
        }

        return false;
    }

    public void setCursorVisible(final boolean value) {
        cursorVisible = value;
    }

    /**
     * Sorts in descending order: wider first, then taller, then higher color depth, then higher
     * refresh rate; for example 1920x1080 comes before 1920x720, and fully equal entries compare
     * as 0.
     */
    private static final Comparator<Resolution> RESOLUTION_COMPARATOR =
        new Comparator<Resolution>() {
            public int compare(final Resolution lhs, final Resolution rhs) {
                if (lhs.width != rhs.width) {
                    return lhs.width > rhs.width ? -1 : 1;
                }
                if (lhs.height != rhs.height) {
                    return lhs.height > rhs.height ? -1 : 1;
                }
                if (lhs.colorDepth != rhs.colorDepth) {
                    return lhs.colorDepth > rhs.colorDepth ? -1 : 1;
                }
                if (lhs.refreshRate != rhs.refreshRate) {
                    return lhs.refreshRate > rhs.refreshRate ? -1 : 1;
                }
                return 0;
            }
        };
}
