/*
 * Keeps module states keyed by their own names and serialises them to JSON, either all of them or
 * only those named in a list. Adding a state whose name is already present replaces the earlier
 * state.
 */
package com.ixnevan.incomingsessionlib.rsmodules;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class ModuleRegistry {

	private Map<String, ModuleState> modules = new HashMap<String, ModuleState>();

	public void addModule(ModuleState module) {
		modules.put(module.getName(), module);
	}

	public ModuleState getModule(String moduleName) {
		return modules.get(moduleName);
	}

	public Set<String> getModuleNames() {
		// Returns the map's live key set, so removing a name through it also removes that module.
		return modules.keySet();
	}

	public void removeModule(String moduleName) {
		modules.remove(moduleName);
	}

	public void clearModules() {
		modules.clear();
	}

	public JSONObject toJson() throws JSONException {

		JSONObject rootObject = new JSONObject();

		JSONObject moduleObject;
		for(String moduleName : modules.keySet()) {
			ModuleState module = modules.get(moduleName);
			moduleObject = module.toJson();

			rootObject.put(moduleName, moduleObject);
		}

		return rootObject;
	}

	public JSONObject toJsonFor(List<String> moduleNames) throws JSONException {
		JSONObject json = new JSONObject();

		// Names without a registered state are skipped, so the result holds only the modules
		// found; an empty list gives an empty object.
		for(String moduleName : moduleNames) {
			ModuleState module = modules.get(moduleName);

			if(module != null)
				json.put(moduleName, module.toJson());
		}

		return json;
	}
}
