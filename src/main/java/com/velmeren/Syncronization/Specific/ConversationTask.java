/*
 * Stores every conversation in the reply's "data" array and moves the stored row version up to the
 * highest version seen.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBConversation;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.text.ParseException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationTask extends StandardGetTask {

	protected JSONArray conversationJsonArray;

	public ConversationTask(int method, String resourceUrl, Map<String, Object> paramsMap, Class<? extends SyncableEntity> entityClass) {
		super(method, resourceUrl, paramsMap, entityClass);
	}

	@Override
	protected void processJsonInBackgroundDbTransaction(JSONObject json) throws ParseException, InstantiationException, JSONException, IllegalAccessException {
		// A "data" node that is present but is not an array makes this cast throw.
		conversationJsonArray = (JSONArray) json.opt("data");
		if (conversationJsonArray == null) {
			throw new IllegalAccessException("No 'data' node in response");
		}

		logReceivedObjectsIfNeeded();

		// Versions are combined with max, so their order does not matter: versions 3, 7 and 5
		// leave 7. optLong gives 0 for a missing version, which never raises the maximum.
		long rowVersion = 0;

		for (int i = 0; i < conversationJsonArray.length(); i++) {
			JSONObject conversationJsonObj =  conversationJsonArray.getJSONObject(i);
			SyncableEntity.replaceFromJSON(DBConversation.class, conversationJsonObj);
			rowVersion = Math.max(conversationJsonObj.optLong("version"), rowVersion);
		}

		// When no element carries a positive version, the stored row version is left unchanged.
		if(rowVersion > 0)
			updateRowVersion(rowVersion);
	}

	@Override
	public int getObjectsReceivedCount() {
		return conversationJsonArray.length();
	}
}
