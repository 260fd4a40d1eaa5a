/*
 * Base for JSON protocol messages that carry a protocol version, sender name and sender time zone.
 * onSend writes those three fields on outgoing messages, and the parsing constructor checks them
 * on incoming ones. A version mismatch posts a broadcast to the main thread and rejects the
 * message, while a time zone mismatch only posts a broadcast. Subclasses supply the version, the
 * broadcast action name and the device name. They use serializeEntities and parseEntitiesList to
 * move SyncableEntity collections through keyed JSON arrays.
 */
package com.velmeren.isskit.Helpers.Sockets;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.activeandroid.query.Delete;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.Sockets.Protocol.JSON.JSONMessage;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ICProtocolMessage extends JSONMessage {
    private static final String PROTOCOL_VERSION_FIELD = "protocolVersion";
    private static final String PROTOCOL_SENDER_NAME_FIELD = "protocolSenderName";
    private static final String PROTOCOL_SENDER_TIME_ZONE_FIELD = "protocolSenderTimeZone";

    public static final String PROTOCOL_SENDER_NAME_KEY = "PROTOCOL_SENDER_NAME_KEY";
    public static final String PROTOCOL_SENDER_TIME_ZONE_KEY = "PROTOCOL_SENDER_TIME_ZONE_KEY";
    public static final String PROTOCOL_CURRENT_VERSION_KEY = "PROTOCOL_CURRENT_VERSION_KEY";
    public static final String PROTOCOL_INCOMPATIBLE_VERSION_KEY = "PROTOCOL_INCOMPATIBLE_VERSION_KEY";

    /**
     * Bound to the main looper, so the broadcasts below run on the main thread whichever thread
     * parses the message.
     */
    private static Handler sMainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * These are called from the parsing constructor before a subclass's own field initializers
     * run, so implementations must not rely on subclass instance fields.
     */
    protected abstract int getProtocolVersion();
    protected abstract String getProtocolVersionErrorEventName();
    protected abstract String getDeviceName();

    public ICProtocolMessage() {
        super();
    }

    public ICProtocolMessage(String data) throws JSONException {
        super(data);

        int protocolVersion = getInt(PROTOCOL_VERSION_FIELD);
        String senderName = has(PROTOCOL_SENDER_NAME_FIELD) ? getString(PROTOCOL_SENDER_NAME_FIELD) : null;

        // The notification is posted before the throw, so it is still sent although no message
        // object is produced; through messageFromString this surfaces as an instantiation failure.
        if (protocolVersion != getProtocolVersion()) {
            onProtocolVersionError(protocolVersion, senderName);
            throw new JSONException(String.format("Message received from \"%s\" has been sent from incompatible app version (%s)", senderName == null ? "network device" : senderName, protocolVersion));
        }

        if (has(PROTOCOL_SENDER_TIME_ZONE_FIELD)) {
            String senderTimeZone = getString(PROTOCOL_SENDER_TIME_ZONE_FIELD);
            // A differing time zone only notifies, and the message is still built.
            if (!TextUtils.isEmpty(senderTimeZone) && LocalizationManager.isTimeZoneChanged(senderTimeZone)) {
                onTimeZoneError(senderTimeZone, senderName);
            }
        }
    }

    protected void onProtocolVersionError(final int incompatibleVersion, final String senderName) {
        LogManager.log("Incompatible version error: %s, device name: %s", incompatibleVersion, senderName);

        // The values are captured as finals so the posted runnable can send them after the
        // constructor has already thrown.
        sMainThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(getProtocolVersionErrorEventName());
                intent.putExtra(PROTOCOL_CURRENT_VERSION_KEY, getProtocolVersion());
                intent.putExtra(PROTOCOL_INCOMPATIBLE_VERSION_KEY, incompatibleVersion);
                intent.putExtra(PROTOCOL_SENDER_NAME_KEY, senderName != null ? senderName : "");

                BroadcastManager.sendBroadcast(intent);
            }
        });
    }

    protected void onTimeZoneError(final String senderTimeZoneId, final String senderName) {
        LogManager.log("Time zone \"%s\" received from \"%s\" doesn't match current device time zone, posting notification", senderTimeZoneId, senderName);

        sMainThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Uses the same action as the version error; receivers tell the cases apart
                // because this intent carries PROTOCOL_SENDER_TIME_ZONE_KEY and no version extras.
                Intent intent = new Intent(getProtocolVersionErrorEventName());
                intent.putExtra(PROTOCOL_SENDER_TIME_ZONE_KEY, senderTimeZoneId);
                intent.putExtra(PROTOCOL_SENDER_NAME_KEY, senderName != null ? senderName : "");

                BroadcastManager.sendBroadcast(intent);
            }
        });
    }

    @Override
    public void onSend() throws Exception {
        super.onSend();
        // These are the fields the receiving constructor reads back: the version is compared with
        // the receiver's own, and the time zone ID with the receiver's current zone.
        put(PROTOCOL_VERSION_FIELD, getProtocolVersion());

        put(PROTOCOL_SENDER_NAME_FIELD, getDeviceName());

        String timeZoneID = LocalizationManager.getCurrentTimeZoneInfo().getTimeZone().getID();
        put(PROTOCOL_SENDER_TIME_ZONE_FIELD, timeZoneID);
    }

    protected <T extends SyncableEntity> void serializeEntities(String key, Collection<T> entityList) throws JSONException {
        // A null list writes nothing under key, while an empty list writes an empty array.
        if (entityList == null) return;

        JSONArray jsonEntities = new JSONArray();
        for (T item : entityList) {
            LogManager.log("Entity to be sent: %s", item);
            Map<String, Object> map = item.toMapRepresentation();
            jsonEntities.put(new JSONObject(map));
        }

        put(key, jsonEntities);
    }

    protected <T extends SyncableEntity> void parseEntitiesList(String key, Class<T> clazz, boolean deleteAll) {
        try {
            if(isNull(key)) return;

            JSONArray entities = getJSONArray(key);
            if (entities == null) {
                return;
            }
            // With deleteAll, every row of clazz is deleted even when the array is empty, so an
            // empty array clears the table and sends no broadcast, since the broadcast below needs
            // a non-empty array.
            if (deleteAll) {
                new Delete().from(clazz).execute();
            }
            for (int i = 0; i < entities.length(); ++i) {
                JSONObject jsonEntity = entities.getJSONObject(i);
                if (jsonEntity.length() == 0) {
                    // skip empty entries
                    continue;
                }
                SyncableEntity entity = SyncableEntity.replaceFromJSON(clazz, jsonEntity);
                LogManager.log("%s received: %s", clazz.getName(), entity);
            }
            // Broadcasts once per call when the array had any elements, even if all of them were
            // skipped as empty.
            if (entities.length() > 0) {
                BroadcastManager.broadcastEntityChanges(clazz);
            }
        }
        catch (Exception e) {
            // Exceptions are only logged; rows replaced before the failure, and any deleteAll
            // wipe, stay as they are.
            LogManager.log(e);
        }
    }
}
