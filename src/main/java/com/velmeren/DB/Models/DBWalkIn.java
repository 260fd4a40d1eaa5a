/*
 * Holds the per-company walk-in check-in settings stored in the DBWalkIn table and turns them into
 * values the app can use directly. A static cache keeps the current company's row, and saving any
 * row clears it so that the next currentWalkIn call reads the database again. The accessors fall
 * back to localized text or theme defaults when the stored text or colour is missing or malformed.
 * setupCustomFormField parses the customFormField JSON into per-field settings.
 * saveFormFieldsParams then folds those settings into bit masks and titles and hands them to
 * ICAppearanceManager for the walk-in customer form.
 */
package com.velmeren.DB.Models;

import android.graphics.Color;
import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "DBWalkIn", id = "_id")
public class DBWalkIn extends SyncableEntity {
    public static final String REPEAT_GUEST = "repeatGuest";
    public static final String NEW_GUEST = "newGuest";
    /**
     * Lower bound in milliseconds for getScreenTimeOut; a shorter configured timeout is treated as
     * no timeout at all.
     */
    public static final long MIN_TIMEOUT_VALUE = 5000;

    @Column
    public boolean enableCheckIn;
    @Column
    public Integer companyId;
    @Column
    public String backgroundImageUrl;
    @Column
    public String applicationTitle;
    @Column
    public boolean showQueue;
    @Column
    public String checkInButtonTitle;
    @Column
    public String newGuestButtonInfo;
    @Column
    public String searchTitle;
    @Column
    public Integer averageServiceTime;
    @Column
    public String buttonColor;
    @Column
    public boolean enableTextReminder;
    @Column
    public boolean enableService;
    @Column
    public String customFormField;
    @Column
    public boolean enableTermsOfService;
    @Column
    public String termsOfService;
    /**
     * Stored in seconds; getScreenTimeOut multiplies it by 1000.
     */
    @Column
    public Integer timeOut;
    @Column
    public String slideImageUrl1;
    @Column
    public String slideImageUrl2;
    @Column
    public String slideImageUrl3;
    @Column
    public String thankYouPageTitle;
    @Column
    public String thankYouPageContent;
    @Column
    public String thankYouImageUrl;
    @Column
    public boolean enableSubContact;
    @Column
    public boolean enableLocalSync;
    @Column
    public boolean printServiceReceipt;

    @Column
    public boolean enableServiceProvider;

    /**
     * Shared by all instances; it holds the row found at the first lookup until
     * saveWithoutRelations clears it.
     */
    private static DBWalkIn sCurrentWalkInCache;

    /**
     * Queries by the session's current company id only when the cache is empty. A null result is
     * not remembered, so with no matching row every call queries again. Once a row is cached, it
     * is returned even if the session's company id later changes, until some DBWalkIn is saved.
     */
    public static DBWalkIn currentWalkIn() {
        if (sCurrentWalkInCache == null) {
            int currentCompanyId = UserSession.getInstance().getCurrentCompanyId();
            sCurrentWalkInCache = new Select().from(DBWalkIn.class).where("companyId == ?", currentCompanyId).executeSingle();
        }
        return sCurrentWalkInCache;
    }

    /**
     * True only for a service-type company with walk-in enabled and a stored walk-in row. The &&
     * chain stops early, so the walk-in query runs only after the company checks pass.
     */
    public static boolean isAvailableInCurrentCompany() {
        DBCompany currentCompany = DBCompany.currentCompany();
        return
                currentCompany != null &&
                currentCompany.enableWalkIn &&
                currentCompany.getBusinessType() == DBCompany.BusinessType.Service &&
                currentWalkIn() != null;
    }

    @Override
    public boolean saveWithoutRelations() {
        // Clearing the cache before the save makes the next currentWalkIn call read the updated
        // row from the database.
        sCurrentWalkInCache = null;
        return super.saveWithoutRelations();
    }

    /**
     * Color.parseColor throws on a null or malformed string. Any exception falls back to the
     * theme's secondary colour, so callers always get a usable colour int.
     */
    public int getSafeButtonColor() {
        int buttonColor;
        try {
            buttonColor = Color.parseColor(this.buttonColor);
        } catch (Exception exception) {
            buttonColor = ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_secondary_color);
        }
        return buttonColor;
    }

    /**
     * A null or empty title falls back to the localized tap-to-start text.
     */
    public String getTitleCheckInButton(){
         return (checkInButtonTitle == null || checkInButtonTitle.isEmpty()) ? LocalizationManager.getString(R.string.walkin_tap_to_start) : checkInButtonTitle;
    }

    public String getThankYouPageContent(){
        if (TextUtils.isEmpty(thankYouPageContent)) {
            return LocalizationManager.getString(R.string.walkin_no_final_page_content_specified);
        }
        return thankYouPageContent;
    }

    /**
     * Reads newGuestTitle from the newGuestButtonInfo JSON. A parseable object without that key
     * yields an empty string from optString, while text that is not a JSON object falls back to
     * the literal "New".
     */
    public String getNewGuestTitle(){
        String title;
        try {
            JSONObject jsonNewGuestButtonInfo = new JSONObject(newGuestButtonInfo);
            title = jsonNewGuestButtonInfo.optString("newGuestTitle");
        } catch (JSONException e) {
            e.printStackTrace();
            title = "New";
        }
        return title;
    }

    /**
     * Parses customFormField, an object keyed by WalkInCustomerFormField constant names whose
     * values hold customTitle, newGuest, repeatGuest and isMandatory. An empty object returns
     * before anything is saved, which leaves the previous form settings in place. A JSON parse
     * failure is only logged.
     */
    public void setupCustomFormField(){
        HashMap<WalkInCustomerFormField,FormFieldSettings> walkInCustomerFormFields = new HashMap<>();
        JSONObject jsonCustomFormField;
        try {
            jsonCustomFormField = new JSONObject(customFormField);
            if(jsonCustomFormField.length() == 0){
                return;
            }
            for (Iterator<String> it = jsonCustomFormField.keys(); it.hasNext(); ) {
                String fieldName = it.next();
                WalkInCustomerFormField field = WalkInCustomerFormField.findByName(fieldName);
                // Keys that match no enum constant are ignored rather than failing the whole
                // parse.
                if(field == null){
                     continue;
                }
                JSONObject propertiesField = jsonCustomFormField.optJSONObject(fieldName);
                String customTitle = propertiesField.optString("customTitle");
                // A missing or empty customTitle uses the enum's built-in English title, e.g.
                // "Zip" for zipCode.
                if(TextUtils.isEmpty(customTitle)) {
                    customTitle = field.getTitle();
                }
                // optBoolean returns false when a key is absent, so unspecified flags mean hidden
                // and optional.
                boolean isVisibilityNewGuest = propertiesField.optBoolean("newGuest");
                boolean isVisibilityRepeatGuest = propertiesField.optBoolean("repeatGuest");
                boolean isMandatory = propertiesField.optBoolean("isMandatory");
                walkInCustomerFormFields.put(field,new FormFieldSettings(customTitle,isVisibilityNewGuest,isVisibilityRepeatGuest,isMandatory));
            }
            // These entries are written after the loop, so they replace any parsed settings for
            // balance and reward, and both always end up hidden and optional. Their null form
            // field means no title is set for them.
            FormFieldSettings fieldSettings = new FormFieldSettings(null,false,false,false);
            walkInCustomerFormFields.put(WalkInCustomerFormField.balance,fieldSettings);
            walkInCustomerFormFields.put(WalkInCustomerFormField.reward,fieldSettings);
            saveFormFieldsParams(walkInCustomerFormFields);
        } catch (JSONException e) {
            LogManager.log("WalkInCustomerFormFields %s",e.getMessage());
        }
    }

    /**
     * ORs each field's bit into one mask per flag. Example: firstName is visible for new guests
     * and mandatory, and email is visible for both guest kinds. This gives a new-guest mask of
     * 1|16 = 17, a repeat-guest mask of 16 and a required mask of 1.
     */
    private void saveFormFieldsParams(HashMap<WalkInCustomerFormField,FormFieldSettings> formFieldSettings) {
        int visibilityFieldsNewGuest = 0;
        int visibilityFieldsRepeatGuest = 0;
        int requiredFields = 0;
        for (Map.Entry<WalkInCustomerFormField, FormFieldSettings> settingField : formFieldSettings.entrySet()) {
            WalkInCustomerFormField customerFormField = settingField.getKey();
            FormFieldSettings fieldSettings = settingField.getValue();
            int customerEditFragmentField = customerFormField.getCustomerEditFragmentField();
            DBFormFieldSettings.CustomerFormField formField = customerFormField.getCustomerFormField();
            if (fieldSettings.isVisibilityNewGuest()) {
                visibilityFieldsNewGuest |= customerEditFragmentField;
            }

            if (fieldSettings.isVisibilityRepeatGuest()) {
                visibilityFieldsRepeatGuest |= customerEditFragmentField;
            }

            if (fieldSettings.isMandatory()) {
                requiredFields |= customerEditFragmentField;
            }
            // Only fields mapped to a DBFormFieldSettings.CustomerFormField get a title; balance
            // and reward are skipped here.
            if(formField != null) {
                ICAppearanceManager.setFieldTitle(DBFormFieldSettings.WALK_IN_CUSTOMER_FORM, formField,fieldSettings.getTitle());
            }
        }
        ICAppearanceManager.setFormFieldsWalkIn(DBFormFieldSettings.WALK_IN_CUSTOMER_FORM, NEW_GUEST,
                DBFormFieldSettings.VISIBLE_FIELDS, visibilityFieldsNewGuest);
        ICAppearanceManager.setFormFieldsWalkIn(DBFormFieldSettings.WALK_IN_CUSTOMER_FORM, REPEAT_GUEST,
                        DBFormFieldSettings.VISIBLE_FIELDS, visibilityFieldsRepeatGuest);
        // The required mask is written once, with an empty string in place of a guest type, unlike
        // the visibility masks, which are written per guest type.
        ICAppearanceManager.setFormFieldsWalkIn(DBFormFieldSettings.WALK_IN_CUSTOMER_FORM, "",
                DBFormFieldSettings.REQUIRED_FIELDS, requiredFields);
    }

    /**
     * Each constant pairs a default title, a distinct power-of-two bit used in the form masks, and
     * the matching CustomerFormField, or null when there is none.
     */
    public enum WalkInCustomerFormField {
        firstName("First name", 1, DBFormFieldSettings.CustomerFormField.FirstName),
        lastName("Last name", 2, DBFormFieldSettings.CustomerFormField.LastName),
        email("Email", 16, DBFormFieldSettings.CustomerFormField.Email),
        cellPhone("Cell phone", 4, DBFormFieldSettings.CustomerFormField.CellPhone),
        workPhone("Work phone", 8, DBFormFieldSettings.CustomerFormField.WorkPhone),
        gender("Gender", 2048, DBFormFieldSettings.CustomerFormField.Gender),
        address1("Address 1", 4096, DBFormFieldSettings.CustomerFormField.Address),
        address2("Address 2", 8192, DBFormFieldSettings.CustomerFormField.Address2),
        city("City", 16384, DBFormFieldSettings.CustomerFormField.City),
        zipCode("Zip", 32768, DBFormFieldSettings.CustomerFormField.Zip),
        stateProvince("State", 131072, DBFormFieldSettings.CustomerFormField.State),
        country("Country", 65536, DBFormFieldSettings.CustomerFormField.Country),
        balance("Balance", 32, null),
        reward("Reward", 64, null),
        ;

        private int mCustomerEditFragmentField;
        private final String title;
        private DBFormFieldSettings.CustomerFormField mCustomerFormField;

        public int getCustomerEditFragmentField() {
            return mCustomerEditFragmentField;
        }

        public DBFormFieldSettings.CustomerFormField getCustomerFormField(){ return mCustomerFormField;}

        WalkInCustomerFormField(String title, int customerEditFragmentField,
                                DBFormFieldSettings.CustomerFormField customerFormField){
            this.title = title;
            mCustomerEditFragmentField = customerEditFragmentField;
            mCustomerFormField = customerFormField;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Matches the exact, case-sensitive constant name such as "zipCode", not the display
         * title; returns null when nothing matches.
         */
        public static WalkInCustomerFormField findByName(String name) {
            for (WalkInCustomerFormField field : WalkInCustomerFormField.values()) {
                if (field.name().equals(name)) {
                    return field;
                }
            }
            return null;
        }
    }

    /**
     * Inner holder for one field's parsed title, its visibility for each guest kind and its
     * mandatory flag.
     */
    private class FormFieldSettings {

        private boolean isVisibilityNewGuest;
        private boolean isVisibilityRepeatGuest;
        private boolean isMandatory;
        private String mTitle;

        boolean isMandatory() {
            return isMandatory;
        }

        public boolean isVisibilityNewGuest() {
            return isVisibilityNewGuest;
        }
        public boolean isVisibilityRepeatGuest() {
            return isVisibilityRepeatGuest;
        }
        public String getTitle() { return mTitle; }

        private FormFieldSettings(String title, boolean isVisibilityNewGuest, boolean isVisibilityRepeatGuest, boolean isMandatory) {
            mTitle = title;
            this.isVisibilityNewGuest = isVisibilityNewGuest;
            this.isVisibilityRepeatGuest = isVisibilityRepeatGuest;
            this.isMandatory = isMandatory;
        }
    }

    /**
     * Converts the stored seconds to milliseconds. Returns null when no timeout is stored or the
     * result is below MIN_TIMEOUT_VALUE. Example: 4 gives 4000, which is under 5000, so null; 30
     * gives 30000.
     */
    public Long getScreenTimeOut() {
        if (this.timeOut == null) {
            return null;
        }

        long timeOutInMilliseconds = this.timeOut * 1000;
        return timeOutInMilliseconds < MIN_TIMEOUT_VALUE ? null : timeOutInMilliseconds;
    }
}
