/*
 * Holds a module name together with a map of feature values, and converts those values to JSON
 * through JsonFactory.
 */
package com.ixnevan.incomingsessionlib.rsmodules;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.ixnevan.incomingsessionlib.json.JsonFactory;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleFeature;

class ModuleState {

	private final HashMap<RsModuleFeature, Object> params;
	private final String name;

	public ModuleState(String moduleName) {
		// 10 is only the initial capacity of the parameter map, not a limit.
		this(moduleName, 10);
	}

	public ModuleState(String moduleName, int size) {
		name = moduleName;
		params = new HashMap<RsModuleFeature, Object>(size);
	}

	/**
	 * Returns the live map, so callers can change the state without going through putParam.
	 */
	public HashMap<RsModuleFeature, Object> getParams() {
		return params;
	}

	public void putParam(RsModuleFeature rsModuleFeature, Object value) {
		params.put(rsModuleFeature, value);
	}

	public String getName() {
		return name;
	}

	public JSONObject toJson() throws JSONException {
		return JsonFactory.createRsModuleData(params);
	}
}
