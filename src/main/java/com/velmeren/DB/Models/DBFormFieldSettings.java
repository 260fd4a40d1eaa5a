/*
 * Models the stored settings for one form field: whether it is shown or mandatory, its order,
 * section, input type and a JSON additionalSettings string. The nested enums map built-in
 * customer, employee and product fields to their descriptor ids, and customer fields also carry
 * bit masks and input types. The static queries use those ids to find either a built-in field's
 * row or the custom rows that match none of them. The additionalSettings JSON drives the expiry
 * flag, option labels and a visibility condition tied to another field's value. That other field
 * is looked up through a static cache that lasts until resetCustomFieldCache clears it.
 */
package com.velmeren.DB.Models;

import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.annotations.SerializedName;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@Table(id = "_id", name = "DBFormFieldSettings")
public class DBFormFieldSettings extends SyncableEntity {
    /**
     * Static cache keyed by descriptor id and shared by every instance; getCustomField fills it
     * lazily and resetCustomFieldCache drops it.
     */
    private static Map<Integer, DBFormFieldSettings> fieldCache;

    public static final String VISIBLE_FIELDS = "visibility_fields";
    public static final String REQUIRED_FIELDS = "required_fields";

    public static final int CUSTOMER_FORM = 0;
    public static final int EMPLOYEE_FORM = 1;
    public static final int PRODUCT_FORM = 2;
    public static final int SUB_CONTACT_FORM = 3;
    public static final int WALK_IN_CUSTOMER_FORM = 4;

    public static final int NAMES = 3;
    public static final int NAMES_BALANCE_REWARD = 99;

    // Mask covering all fields
    public static final int ALL_FIELDS = 0x7FFFFFFF;

    public static final int INPUT_TYPE_ALL = 0;
    public static final int INPUT_TYPE_TEXT = 1;
    public static final int INPUT_TYPE_SWITCH = 2;
    public static final int INPUT_TYPE_OPTION = 3;
    public static final int INPUT_TYPE_DATE = 4;
    public static final int INPUT_TYPE_NUMERIC_TEXT_BOX = 6;
    public static final int INPUT_TYPE_MAPPING_LIST = 7;
    public static final int INPUT_TYPE_RANGE_LIST = 8;
    public static final int INPUT_TYPE_PHONE = 111;
    public static final int INPUT_TYPE_ADDRESS = 112;

    /**
     * Input types other than INPUT_TYPE_ALL, which is a query wildcard in getVisibleCustomerFields
     * rather than a real field type.
     */
    public static final Set<Integer> KNOWN_INPUT_TYPES = new HashSet<>(Arrays.asList(
            INPUT_TYPE_TEXT,
            INPUT_TYPE_SWITCH,
            INPUT_TYPE_OPTION,
            INPUT_TYPE_DATE,
            INPUT_TYPE_NUMERIC_TEXT_BOX,
            INPUT_TYPE_MAPPING_LIST,
            INPUT_TYPE_RANGE_LIST,
            INPUT_TYPE_PHONE,
            INPUT_TYPE_ADDRESS
    ));

    /**
     * Source-only marker for int parameters that hold one of the INPUT_TYPE_ constants; it has no
     * effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface InputType {}

    /**
     * Built-in customer form fields; the last four constants take -1 as mask and input type and 0
     * as sub-contact descriptor id.
     */
    public enum CustomerFormField {
        FirstName(1, 0x01, 0x12D, INPUT_TYPE_TEXT),
        LastName(2, 0x02, 0x12E, INPUT_TYPE_TEXT),
        CustomerCode(3, 0x40000, 0x12F, INPUT_TYPE_TEXT),
        DateOfBirth(4, 0x400, 0x130, INPUT_TYPE_DATE),
        Gender(5, 0x800, 0x131, INPUT_TYPE_OPTION),
        LeadSource(6, 0x80, 0x132, INPUT_TYPE_OPTION),
        WorkPhone(7, 0x08, 0x133, INPUT_TYPE_PHONE),
        CellPhone(8, 0x04, 0x134, INPUT_TYPE_PHONE),
        Email(9, 0x10, 0x135, INPUT_TYPE_TEXT),
        Address(10, 0x1000, 0x136, INPUT_TYPE_ADDRESS),
        Address2(11, 0x2000, 0x137, INPUT_TYPE_TEXT),
        City(12, 0x4000, 0x138, INPUT_TYPE_TEXT),
        Zip(13, 0x8000, 0x139, INPUT_TYPE_TEXT),
        Country(14, 0x10000, 0x13A, INPUT_TYPE_OPTION),
        State(15, 0x20000, 0x13B, INPUT_TYPE_OPTION),
        ContactPreference(16, 0x100, 0x13C, INPUT_TYPE_OPTION),
        PreferredProvider(17, 0x200, 0x13D, INPUT_TYPE_OPTION),
        Receipts(18, -1, 0x00, -1),
        Notes(19, -1, 0x00, -1),
        Appointments(20, -1, 0x00, -1),
        SubContacts(21, -1, 0x00, -1),
        PriceList(220, -1, 0x00, -1);

        private final int customerFieldSettingsDescriptorId;
        private final int subContactFieldSettingsDescriptorId;
        private final int fieldBitMask;
        private final int inputType;

        /**
         * Sub-contact forms use their own descriptor range, so for example CellPhone resolves to
         * 0x134 on SUB_CONTACT_FORM and to 8 on every other form type.
         */
        public int getDescriptorId(int customerFormType) {
            return customerFormType == SUB_CONTACT_FORM ? subContactFieldSettingsDescriptorId : customerFieldSettingsDescriptorId;
        }

        public int getBitMask() {
            return fieldBitMask;
        }

        public int getInputType() {
            return inputType;
        }

        /**
         * The argument order (customer id, bit mask, sub-contact id, input type) differs from the
         * field order, so new constants must follow this signature.
         */
        CustomerFormField(int customerFieldSettingsDescriptorId, int fieldBitMask, int subContactFieldSettingsDescriptorId, @InputType int inputType) {
            this.customerFieldSettingsDescriptorId = customerFieldSettingsDescriptorId;
            this.subContactFieldSettingsDescriptorId = subContactFieldSettingsDescriptorId;
            this.fieldBitMask = fieldBitMask;
            this.inputType = inputType;
        }

        /**
         * Linear scan in declaration order that returns the first match or null; a sub-contact
         * lookup of 0 therefore yields Receipts, the first constant with that id.
         */
        public static CustomerFormField fromDescriptorId(int descriptorId, int customerFormType) {
            CustomerFormField[] fields = CustomerFormField.values();

            for (CustomerFormField field : fields) {
                if (field.getDescriptorId(customerFormType) == descriptorId) {
                    return field;
                }
            }

            return null;
        }

        /**
         * First constant whose mask equals the argument exactly, so combined masks return null and
         * -1 resolves to Receipts.
         */
        public static CustomerFormField fromBitMask(int bitMask) {
            CustomerFormField[] fields = CustomerFormField.values();

            for (CustomerFormField field : fields) {
                if (field.getBitMask() == bitMask) {
                    return field;
                }
            }

            return null;
        }
    }

    /**
     * Descriptor ids for employee form fields, with gaps left in the numbering at 118 and 119.
     */
    public enum EmployeeFieldsName {
        FirstName(101),
        LastName(102),
        EmployeeCode(103),
        DateOfBirth(104),
        TitlePosition(105),
        PayRate(106),
        WorkPhone(107),
        CellPhone(108),
        Email(109),
        Address(110),
        Address2(111),
        City(112),
        Zip(113),
        Country(114),
        State(115),
        PinCode(116),
        Password(117),

        AssignedLocations(120),
        AccessPermission(121),

        BookingGroup(122);

        private int fieldSettingsDescriptorId;
        public int getDescriptorId() { return  fieldSettingsDescriptorId; }

        EmployeeFieldsName(int descriptorId) {
            fieldSettingsDescriptorId = descriptorId;
        }
    }

    /**
     * Descriptor ids for product form fields, numbered from 201.
     */
    public enum ProductFieldsName {
        Name(201),
        SKU(202),
        Code(203),
        Category(204),
        Vendor(205),
        TaxCategory(206),
        AllowPriceOverride(207),
        RentalOrMembership(208),
        PayByMembership(209),
        ShortDescription(210),
        Description(211),
        Keywords(212),
        Tags(213),
        BinAisleNumber(214),
        NotForSale(215),
        AllowNegativeQuantityInStorePickup(216),
        IsCustomerFavorite(217),
        NeedsPreparation(218),
        SellOnline(219);

        private int fieldSettingsDescriptorId;
        public int getDescriptorId() { return  fieldSettingsDescriptorId; }

        ProductFieldsName(int descriptorId) {
            fieldSettingsDescriptorId = descriptorId;
        }
    }

    public static final String IS_EXPIRABLE = "IsExpirable";

    @Column
    public Integer companyId;

    @Column
    public Integer fieldSettingDescriptorId;

    @Column
    public String name;

    @Column
    public Integer entity;

    @Column
    public Integer inputType;

    @Column
    public boolean show;

    @Column
    public boolean isMandatory;

    @Column
    public Integer displayOrder;

    @Column
    public String section;

    @Column
    public String additionalSettings;

    /**
     * Only date fields can be expirable; the flag is read from the IsExpirable key, and malformed
     * JSON is logged and treated as false.
     */
    public boolean isExpirable() {
        if (additionalSettings != null && inputType != null && inputType == INPUT_TYPE_DATE){
            try {
                JSONObject jsonObject = new JSONObject(additionalSettings);
                return jsonObject.optBoolean(IS_EXPIRABLE, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private boolean mIsVisible;

    public boolean isVisible() {
        return mIsVisible;
    }
    public void setVisible(boolean isVisible) {
        mIsVisible = isVisible;
    }

    /**
     * Because containsKey is checked rather than a null value, a missing row is cached as null and
     * is not queried again until the cache is reset.
     */
    private DBFormFieldSettings getCustomField(Integer formFieldDescriptorId) {
        if (fieldCache == null) {
            fieldCache = new HashMap<>();
        }

        if (!fieldCache.containsKey(formFieldDescriptorId)) {
            DBFormFieldSettings customField = new Select()
                    .from(DBFormFieldSettings.class)
                    .where("fieldSettingDescriptorId = ?", formFieldDescriptorId)
                    .executeSingle();

            fieldCache.put(formFieldDescriptorId, customField);
        }

        return fieldCache.get(formFieldDescriptorId);
    }

    public static void resetCustomFieldCache() {
        fieldCache = null;
    }

    /**
     * Hidden if show is off, and shown when no complete condition exists. Otherwise it compares
     * the form's current value for the controlling field with the condition's value. For example,
     * condition {Id:5, Value:"1"} with customFields {5:"True"} and field 5 a switch gives "1", so
     * the field is visible.
     */
    public boolean isVisible(final Map<Integer, String> customFields) {
        if (!show) {
            return false;
        }

        VisibilityCondition visibilityCondition = getVisibilityCondition();
        if (visibilityCondition == null || visibilityCondition.id == null || visibilityCondition.value == null) {
            return true;
        }

        // A condition exists but no values are available to test it, so the field stays hidden.
        if (customFields == null || customFields.isEmpty()) {
            return false;
        }

        String customFieldValue = customFields.get(visibilityCondition.id);
        DBFormFieldSettings customField = getCustomField(visibilityCondition.id);

        if (customFieldValue == null || customField == null || customField.inputType == null) {
            return false;
        }

        // Switch values arrive as true/false text while conditions store "1"/"0", so the value is
        // normalized before the string comparison.
        if (customField.inputType == INPUT_TYPE_SWITCH) {
            customFieldValue = Boolean.TRUE.toString().equalsIgnoreCase(customFieldValue) ? "1" : "0";
        }

        return customFieldValue.equals(visibilityCondition.value);
    }

    public VisibilityCondition getVisibilityCondition() {
        return VisibilityCondition.fromJson(additionalSettings);
    }

    /**
     * Parses the Values object of additionalSettings into an id-to-label map sorted by label,
     * ignoring case. For example, {"2":"beta","1":"Alpha","x":"c"} becomes {1:Alpha, 2:beta}. It
     * returns null when there are no settings, no Values object or invalid JSON.
     */
    public Map<Integer, String> getListValues() {
        if (additionalSettings == null) return null;
        try {
            JSONObject json = new JSONObject(additionalSettings);
            JSONObject values = json.optJSONObject("Values");
            if (values == null) return null;

            Iterator<String> keys = values.keys();
            List<Pair<Integer, String>> list = new ArrayList<>();
            while(keys.hasNext()) {
                try {
                    String key = keys.next();
                    String value = values.optString(key);
                    // A non-numeric key throws here, and only that entry is logged and skipped.
                    Integer intKey = Integer.valueOf(key);
                    if (value != null) {
                        Pair<Integer, String> pair = new Pair<>(intKey, value);
                        list.add(pair);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            Collections.sort(list, new Comparator<Pair<Integer, String>>() {
                @Override
                public int compare(Pair<Integer, String> lhs, Pair<Integer, String> rhs) {
                    return lhs.second.compareToIgnoreCase(rhs.second);
                }
            });
            // LinkedHashMap keeps the sorted label order for callers that iterate the options.
            Map<Integer, String> result = new LinkedHashMap<>();
            for (Pair<Integer, String> pair : list) {
                result.put(pair.first, pair.second);
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Resolves a stored option id string to its display label, rendering any HTML in the label as
     * plain text. It returns null for empty or non-numeric input or an unknown id.
     */
    public String getOptionValueLabel(String value) {
        if (TextUtils.isEmpty(value)) return null;

        Map<Integer, String> values = getListValues();
        if (values == null) return null;
        try {
            String label = values.get(Integer.valueOf(value));
            if (!TextUtils.isEmpty(label)) {
                return String.valueOf(Html.fromHtml(label));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Looks up the live row for a built-in customer field on the given form type.
     */
    public static DBFormFieldSettings findCustomerFieldByDescriptorId(CustomerFormField field, int formType) {
        int descriptorId = field.getDescriptorId(formType);

        List<DBFormFieldSettings> matches = new Select()
        .from(DBFormFieldSettings.class)
        .where("isDeleted = 0")
        .and("entity = ?", formType)
        .and("fieldSettingDescriptorId = ?", descriptorId)
        .execute();

        if (matches.isEmpty()) {
            return null;
        } else if (matches.size() > 1) {
            for (DBFormFieldSettings customField : matches) {
                // prefer a field that has a company ID
                if (customField.companyId != null) {
                    return customField;
                }
            }
        }

        // select the first customer field with the same descriptor ID
        return matches.get(0);
    }

    public static List<DBFormFieldSettings> getVisibleCustomerFields(int customerFormType) {
        return getVisibleCustomerFields(customerFormType, INPUT_TYPE_ALL);
    }

    /**
     * Returns custom fields only, because every built-in descriptor id for this form type is
     * excluded. Results can be narrowed to one input type and are ordered by name.
     */
    public static List<DBFormFieldSettings> getVisibleCustomerFields(final int customerFormType, @InputType int inputType) {
        String knownDescriptorIds = ListHelper.join(Arrays.asList(CustomerFormField.values()), new ListHelper.ItemDelegate() {
            @Override
            public Object getItem(Object innerItem) {
                return ((CustomerFormField)innerItem).getDescriptorId(customerFormType);
            }
        });

        // The joined id list is placed directly into the SQL text; only the entity and inputType
        // values are bound as parameters.
        String whereClause = String.format("isDeleted = 0 AND show = 1 and fieldSettingDescriptorId not in (%s)", knownDescriptorIds);

        From select = new Select()
            .from(DBFormFieldSettings.class)
            .where(whereClause)
            .and("entity = ?", customerFormType);
        // INPUT_TYPE_ALL skips the input type filter entirely.
        if (inputType != INPUT_TYPE_ALL) {
            select.and("inputType = ?", inputType);
        }
        return select
            .orderBy("name")
            .execute();
    }

    public static String getSubContactsTitle() {
        return getSubContactsTitle(true);
    }

    /**
     * Returns formatted title based on the SubContacts field setting name
     */
    public static String getSubContactsTitle(boolean isAddMode) {
        // Always looks up the customer-form SubContacts descriptor, without filtering by entity,
        // and takes a single row.
        DBFormFieldSettings subContactsFieldSettings = new Select()
                .from(DBFormFieldSettings.class)
                .where("isDeleted = 0 AND fieldSettingDescriptorId = ?", CustomerFormField.SubContacts.getDescriptorId(CUSTOMER_FORM))
                .executeSingle();

        // Falls back to the localized default when no row exists or its name is empty; the name is
        // lowercased before it is inserted into the add or edit title.
        String subContactsName = subContactsFieldSettings != null && !TextUtils.isEmpty(subContactsFieldSettings.name)
                ? subContactsFieldSettings.name
                : LocalizationManager.getString(R.string.sub_contact);
        return  LocalizationManager.getString(isAddMode ? R.string.add_sub_contact_title : R.string.edit_sub_contact_title,
                subContactsName.toLowerCase());
    }

    /**
     * Rule stored under VisibilityCondition in additionalSettings: the field is shown only when
     * the field with descriptor Id has the given Value.
     */
    public static class VisibilityCondition implements Serializable {
        @SerializedName("Id")
        public Integer id;

        @SerializedName("Value")
        public String value;

        public static VisibilityCondition fromJson(String json) {
            if (TextUtils.isEmpty(json)) return null;
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONObject visibilityCondition = jsonObject.optJSONObject("VisibilityCondition");
                if (visibilityCondition == null || visibilityCondition.length() == 0) {
                    return null;
                }
                return JsonParser.fromJson(visibilityCondition.toString(), VisibilityCondition.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
