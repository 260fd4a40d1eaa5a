/*
 * Sends a text message, with optional media, to a conversation's contact phone and reports through
 * the optional listener whether the server confirmed it. Success depends only on the
 * "isMessageSent" flag inside "data". Request errors and a missing data node count as failures.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBConversation;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskCompletionListener;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ConversationMessageSendTask extends AuthenticatedJsonTask {

	private static final String resourceUrl = "common/sendmessage";

	private final TaskCompletionListener listener;

	public ConversationMessageSendTask(DBConversation conversation, String message, JSONObject media, TaskCompletionListener listener) {
		super(1, resourceUrl, prepareParams(conversation, message, media));
		this.listener = listener;
	}

	private static Map<String, Object> prepareParams(DBConversation conversation, String message, JSONObject media) {
		Map<String, Object> params = new HashMap<>();

		// The conversation's id is sent under customerId. Its contact phone is always tagged with
		// the cell phone contact type.
		params.put("customerId", conversation.id);
		params.put("contact", conversation.contactPhone);
		params.put("contactType", SendMessageTask.ContactType.CellPhone.getId());
		params.put("text", message);
		params.put("isCommunication", true);
		// Media is passed through as given, including null.
		params.put("media", media);

		return params;
	}

	@Override
	protected void onError(Exception ex) {
		super.onError(ex);

		notifyCompletionListener(false, ex.getMessage());
	}

	@Override
	protected void onReceivedValidJson(JSONObject json) {
		super.onReceivedValidJson(json);

		logServerResponse();

		JSONObject data = json.optJSONObject("data");
		if (data == null) {
			notifyCompletionListener(false, LocalizationManager.getString(R.string.error_no_data));

			return;
		}

		// optBoolean gives false when the flag is absent, so a reply without it counts as a
		// failure.
		if (data.optBoolean("isMessageSent")) {
			notifyCompletionListener(true, LocalizationManager.getString(R.string.text_message_sent));
		} else {
			// Uses the server's error text, and falls back to a fixed message when "error" is
			// missing.
			notifyCompletionListener(false, data.optString("error", "No 'error' node in 'data'"));
		}
	}

	private void notifyCompletionListener(boolean success, String message) {
		if (listener != null) {
			listener.onCompleted(this, success, message);
		}
	}
}
