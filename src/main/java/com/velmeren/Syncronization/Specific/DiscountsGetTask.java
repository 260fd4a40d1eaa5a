/*
 * Downloads discounts, and after the standard storage copies the progress tracking flag from
 * product bundle automation settings onto each such discount and saves it again with its
 * relations. Discounts that are not automated, that use another automation type, or whose settings
 * are of another class keep what the base stored.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.text.ParseException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscountsGetTask extends StandardGetTask {

	public DiscountsGetTask(Map<String, Object> paramsMap) {
		super("pos/discounts", paramsMap, DBDiscount.class);
	}

	@Override
	protected void processJsonInBackgroundDbTransaction(JSONObject object) throws ParseException, InstantiationException, JSONException, IllegalAccessException {
		super.processJsonInBackgroundDbTransaction(object);

		for (SyncableEntity syncableEntity : getProcessedEntities()) {
			if (syncableEntity instanceof DBDiscount) {
				DBDiscount discount = (DBDiscount)syncableEntity;
				// Both the enabled flag and the product bundle type must hold before the settings
				// are read.
				if (discount.isAutomationEnabled && discount.automationType == DBDiscount.AutomationType.ProductBundle.getValue()) {
					DBDiscount.AutomationSettingsBase settings = discount.getAutomationSettings();
					if (settings instanceof DBDiscount.ProductBundleAutomationSettings) {
						discount.enableProgressTracking = ((DBDiscount.ProductBundleAutomationSettings)settings).enableProgressTracking;
						discount.saveWithRelations();
					}
				}
			}
		}
	}
}
