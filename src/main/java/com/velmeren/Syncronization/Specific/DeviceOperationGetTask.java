/*
 * Downloads device operations for this device and broadcasts a data-change notice for them once
 * the task finishes.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBDeviceOperation;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.util.Map;

public class DeviceOperationGetTask extends StandardGetTask {

	public static final String RESOURCE_URL = "common/device/operations";

	public DeviceOperationGetTask(Map<String, Object> paramsMap) {
		super(RESOURCE_URL, paramsMap, DBDeviceOperation.class);
	}

	@Override
	public Map<String, Object> getParams() {
		Map<String, Object> params = super.getParams();
		// Adds this device's id, on every call, to whatever parameters the base provides.
		params.put("deviceUniqueId", ICDevice.getDeviceId());
		return params;
	}

	@Override
	protected void notifyListenerOfFinish() {
		super.notifyListenerOfFinish();
		// The notice is sent after the base finish handling.
		IntentBuilder.dataDidChange(DBDeviceOperation.class).broadcast();
	}
}
