/*
 * Carries the tip choices and the totals that tips are based on, for the customer display order
 * screen. The constructor loads the default tip levels and the current tip settings, and stores
 * the two totals it is given. The two nested Gson adapters turn the level list and the settings
 * into JSON and back. Levels are converted one at a time through the Gson context. Settings are
 * converted by way of org.json text and SyncableEntity.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Order;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.isskit.DB.SyncableEntity;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TipsInfo implements Serializable {
    private ArrayList<DBTip.Level> mTipLevels;
    private DBTipSettings mTipSettings;

    private double mTippableTotal = 0.0;

    private double mPaymentTotal = 0.0;

    /**
     * Treats the level list as a plain JSON array with one element per level, so each level uses
     * whatever Gson mapping exists for DBTip.Level.
     */
    static class TipsLevelsAdapter implements JsonSerializer<ArrayList<DBTip.Level>>, JsonDeserializer<ArrayList<DBTip.Level>> {
        @Override
        public ArrayList<DBTip.Level> deserialize(JsonElement jsonArray, Type type, JsonDeserializationContext context) throws JsonParseException {
            ArrayList<DBTip.Level> tipLevels = new ArrayList<>();
            // The cast assumes the input is an array; any other JSON shape throws
            // ClassCastException instead of JsonParseException.
            JsonArray array = (JsonArray) jsonArray;
            for (JsonElement item : array) {
                DBTip.Level level = context.deserialize(item, DBTip.Level.class);
                tipLevels.add(level);
            }
            return tipLevels;
        }

        @Override
        public JsonElement serialize(ArrayList<DBTip.Level> src, Type type, JsonSerializationContext context) {
            JsonArray array = new JsonArray();
            for (DBTip.Level level : src) {
                level.getValue();
                level.getType();
                JsonElement element = context.serialize(level);
                array.add(element);
            }
            return array;
        }
    }

    /**
     * Converts between Gson trees and the org.json form that DBTipSettings uses, by going through
     * JSON text in both directions.
     */
    static class TipsSettingsAdapter implements JsonDeserializer<DBTipSettings>, JsonSerializer<DBTipSettings> {
        @Override
        public DBTipSettings deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
            DBTipSettings tipSettings = null;
            try {
                // replaceFromJSON builds the settings from an org.json object, so the Gson element
                // is first written out as text and then parsed again.
                tipSettings = SyncableEntity.replaceFromJSON(DBTipSettings.class, new JSONObject(jsonElement.toString()));
            } catch (IllegalAccessException | InstantiationException | ParseException | JSONException e) {
                // On any reflection, parse or JSON failure the stack trace is printed and null is
                // returned, so the caller gets no settings rather than an exception.
                e.printStackTrace();
            }

            return tipSettings;
        }

        @Override
        public JsonElement serialize(DBTipSettings src, Type type, JsonSerializationContext context) {
            JsonParser parser = new JsonParser();
            // The settings' map form becomes an org.json object, then text, and Gson parses that
            // text back into a tree it can embed.
            return parser.parse(new JSONObject(src.toMapRepresentation()).toString());
        }
    }

    /**
     * The levels and settings are read when the object is built, so later changes to the defaults
     * are not seen by an existing instance.
     */
    public TipsInfo(double tippableTotal, double paymentTotal) {
        mTipLevels = DBTip.defaultTipLevels();
        mTipSettings = DBTipSettings.currentTipSettings();

        mTippableTotal = tippableTotal;
        mPaymentTotal = paymentTotal;
    }

    public ArrayList<DBTip.Level> getTipLevels() {
        return mTipLevels;
    }

    /**
     * Both totals are primitives that start at 0.0, so the boxed getters never return null.
     */
    public Double getTippableTotal() {
        return mTippableTotal;
    }

    public Double getPaymentTotal() {
        return mPaymentTotal;
    }
}
