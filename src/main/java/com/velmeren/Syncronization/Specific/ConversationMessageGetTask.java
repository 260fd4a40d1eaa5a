/*
 * Requests a customer's conversation and its messages from the server, stores them locally and
 * reports the outcome through the optional listener. The constructor builds the request parameters
 * once. On a valid reply the conversation row, then each message, then each message's media are
 * replaced from the JSON in that order. The listener gets the conversation id on success. A
 * request error, a missing data node and a parse or storage failure each end in one failed
 * callback.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBConversation;
import com.velmeren.DB.Models.DBConversationMessage;
import com.velmeren.DB.Models.DBConversationMessageMedia;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationMessageGetTask extends AuthenticatedJsonTask {
    public static final String NODE_CONVERSATION = "conversation";
    public static final String NODE_MESSAGES = "messages";
    public static final String NODE_MEDIA = "media";

    private static final String resourceUrl = "common/messages";

    private final TaskWithResultCompletionListener<String> listener;

    /**
     * startDt, endDt and lastN are optional filters, while customerId is always put in the map,
     * even when it is null.
     */
    public ConversationMessageGetTask(Integer customerId, String startDt, String endDt, Integer lastN, TaskWithResultCompletionListener<String> listener) {
        super(1, resourceUrl, prepareParams(customerId, startDt, endDt, lastN));
        this.listener = listener;
    }

    /**
     * Only non-null filters become keys. For example, startDt null, endDt null and lastN 20 give
     * just customerId and lastN.
     */
    private static Map<String, Object> prepareParams(Integer customerId, String startDt, String endDt, Integer lastN) {
        Map<String, Object> params = new HashMap<>();

        params.put("customerId", customerId);
        if (startDt != null) {
            params.put("startDt", startDt);
        }
        if (endDt != null) {
            params.put("endDt", endDt);
        }
        if (lastN != null) {
            params.put("lastN", lastN);
        }

        return params;
    }

    @Override
    protected void onError(final Exception ex) {
        super.onError(ex);

        // The exception's message becomes the listener message, and the conversation id is null on
        // every failure path.
        notifyCompletionListener(false, ex.getMessage(), null);
    }

    @Override
    protected void onReceivedValidJson(final JSONObject json) {
        super.onReceivedValidJson(json);

        // optJSONObject yields null when "data" is missing or is not an object, and that is
        // reported as a localized no-data failure.
        final JSONObject data = json.optJSONObject("data");
        if (data == null) {
            notifyCompletionListener(false, LocalizationManager.getString(R.string.error_no_data), null);

            return;
        }

        // This stays null when the conversation array is empty, so the listener can get a success
        // with a null id.
        String conversationId = null;

        try {
            // getJSONArray throws when the node is absent, which lands in the catch below. Only
            // the first conversation element is stored.
            JSONArray conversationJSONArray = data.getJSONArray(NODE_CONVERSATION);
            if (conversationJSONArray.length() > 0) {
                JSONObject conversationJSONObject = conversationJSONArray.getJSONObject(0);
                // optString returns an empty string rather than null when "id" is absent.
                conversationId = conversationJSONObject.optString("id");

                SyncableEntity.replaceFromJSON(DBConversation.class, conversationJSONObject);
            }

            // Messages are optional, unlike the conversation node.
            if (data.has(NODE_MESSAGES)) {
                JSONArray messagesJsonArr = data.getJSONArray(NODE_MESSAGES);
                for(int i = 0; i < messagesJsonArr.length(); ++i) {
                    JSONObject messageJSONObject = messagesJsonArr.getJSONObject(i);
                    // This is read before saving so that each media item below can be linked to
                    // its parent message.
                    String messageId = messageJSONObject.optString("messageId");
                    DBConversationMessage.replaceFromJSON(DBConversationMessage.class, messageJSONObject);

                    if (messageJSONObject.has(NODE_MEDIA)) {
                        JSONArray mediaMessagesJsonArr = messageJSONObject.getJSONArray(NODE_MEDIA);
                        for(int k = 0; k < mediaMessagesJsonArr.length(); ++k) {
                            JSONObject mediaMessagesJSONObject = mediaMessagesJsonArr.getJSONObject(k);
                            // This overwrites any messageId already in the media item with the
                            // parent's id, so the media row points at the message it was nested
                            // under.
                            mediaMessagesJSONObject.put("messageId", messageId);

                            SyncableEntity.replaceFromJSON(DBConversationMessageMedia.class, mediaMessagesJSONObject);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any JSON or storage exception ends here. The whole response is logged and the
            // listener gets a failure with no message. Rows saved before the exception are not
            // removed by this method.
            LogManager.log("Failed to extract siblings while saving messages from JSON: %s", json);

            notifyCompletionListener(false, null, null);

            return;
        }

        notifyCompletionListener(true, null, conversationId);
    }

    /**
     * The listener is optional, and a null listener makes every outcome silent.
     */
    private void notifyCompletionListener(final boolean isSuccess, final String message, final String conversationId) {
        if (listener != null) {
            listener.onCompleted(this, isSuccess, message, conversationId);
        }
    }
}
