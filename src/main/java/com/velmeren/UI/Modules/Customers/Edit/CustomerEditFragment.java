/*
 * Builds and runs an Android form for editing a DBCustomer. onCreateView turns per-field settings
 * into form items grouped by section title; for form type 4, bit flags decide the items instead.
 * renderView lays those items out, onViewCreated loads option lists and validators and copies the
 * customer into the items, and formToModel copies the values back. Value changes go through
 * onFormItemValueChanged, which reloads states when the country changes, stores custom field
 * values as strings and re-renders conditional custom fields. It also checks the customer code
 * against local and remote records. validate runs the item checks, then the duplicate-code check,
 * and reports through a callback.
 */
package com.velmeren.UI.Modules.Customers.Edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCountry;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerType;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBGroup;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CustomerSearchExactTask;
import com.velmeren.Syncronization.Specific.CustomerSearchSyncManager;
import com.velmeren.UI.Shared.Components.CustomerInfoSection;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Forms.DateFormItem;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.PhoneInputFormItem;
import com.velmeren.UI.Shared.Forms.Specific.AddressAutocompleteFormItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.UI.Shared.Forms.TitleValueFormItem;
import com.velmeren.UI.Shared.Forms.Validation.EmailValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.UI.Shared.Forms.Validation.PhoneLengthValidator;
import com.velmeren.UI.Shared.Forms.Validation.PhoneNumberValidator;
import com.velmeren.UI.Shared.Forms.Validation.StringLengthValidator;
import com.velmeren.UI.Shared.Forms.Validation.Validator;
import com.velmeren.UI.Shared.Forms.Validation.ZipCodeValidator;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.AssetManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerEditFragment extends FormFragment implements AddressAutocompleteFormItem.EventListener {
    /**
     * Layout inflated by onCreateView; it must contain the scroll_view, mainContentLayout and form
     * ids that onCreateView looks up.
     */
    private int mLayoutResource = R.layout.fragment_customer_edit;
    /**
     * When non-null, each bit decides whether the item paired with that bit is shown, and the
     * stored field settings are ignored. It stays null until setVisibilityFieldFlags is called.
     */
    public Integer mVisibilityFieldFlags;

    /**
     * When non-null, each bit decides whether the item paired with that bit is required, and the
     * stored field settings are ignored. It stays null until setRequiredFieldFlags is called.
     */
    public Integer mRequiredFieldFlags;

    /**
     * Field that focusOnField gives the keyboard to. Only CellPhone is handled; any other non-null
     * value leaves focus where it is, and null focuses the first-name item.
     */
    DBFormFieldSettings.CustomerFormField mFieldToFocus;

    /**
     * Static, so turning it off mutes change handling in every instance of this fragment.
     * initFields turns it off while items are built and back on at the end, so setters called
     * during construction do not run onFormItemValueChanged logic.
     */
    private static boolean shouldProcessFormEvents = true;

    /**
     * Passed to every settings lookup. The value 4 switches shouldSkipField, titles, section
     * mapping and renderView to the flag-driven path, where stored settings do not decide which
     * standard fields appear.
     */
    private int mModelFormType = 0;

    public static void setShouldProcessFormEvents(boolean shouldProcessFormEvents) {
        CustomerEditFragment.shouldProcessFormEvents = shouldProcessFormEvents;
    }

    public void setModelFormType(int modelFormType) {
        mModelFormType = modelFormType;
    }

    private ScrollView mScrollView;
    private LinearLayout mContentLayout;

    /**
     * Latest custom field values keyed by settings descriptor id. setupCustomFields seeds it from
     * the customer, and invalidateCustomFields merges in edits so conditional visibility is worked
     * out from current input.
     */
    private Map<Integer, String> mCurrentCustomFieldsValues = new HashMap<>();
    /**
     * Custom fields that actually got a form item. getCustomFieldsValues reads values from it and
     * validateCustomFields checks it; fields skipped in setupCustomFields are never added.
     */
    private List<CustomFieldItem> mCurrentCustomFields = new ArrayList<>();
    /**
     * Section title mapped to the items placed in that section. setupSectionMap fills it during
     * initFields and renderView reads it. Empty titles are stored under the localized "general"
     * title.
     */
    private Map<String, List<FormFieldItem>> mSectionsMap = new HashMap<>();

    private TextInputFormItem mFirstNameItem;
    private TextInputFormItem mLastNameItem;
    private TextInputFormItem mCustomerCodeItem;

    private TextInputFormItem mEmailItem;
    private PhoneInputFormItem mCellPhoneItem;
    private PhoneInputFormItem mWorkPhoneItem;

    private DateFormItem mBirthdayItem;
    private OptionFormItem mGenderItem;
    private OptionFormItem mContactPreferenceItem;
    private OptionFormItem mLeadSourceItem;
    private OptionFormItem mCustomerTypeItem;

    private OptionFormItem mPreferredSalespersonItem;
    private AddressAutocompleteFormItem mAddress1Item;
    private TextInputFormItem mAddress2Item;

    private TextInputFormItem mCityItem;
    private OptionFormItem mStateItem;
    private TextInputFormItem mZipItem;
    private OptionFormItem mCountryItem;
    private boolean mShowCustomFields = true;

    private DBCustomer mCustomer;
    /**
     * Record found with the same customer code, or null. Together with mLastValidatedCustomerCode
     * it caches the result of the last duplicate check, so re-entering the same code skips the
     * lookup.
     */
    private DBCustomer mCustomerCodeDuplicate;

    /**
     * Remote search in flight for a customer code, or null. It is aborted and replaced when
     * another code is checked, so a callback only ever belongs to the latest search started.
     */
    private CustomerSearchSyncManager mCustomerSearchSyncManager;

    /**
     * Non-null while a duplicate-code dialog is open. showCustomerCodeDuplicateError refuses to
     * open a second one, and the dismiss listener clears the field again.
     */
    private AlertDialog mDuplicateErrorDialog;
    private String mLastValidatedCustomerCode;

    /**
     * Used only by invalidateCustomFields, which cancels all pending messages on it before posting
     * a new render. This makes rapid edits collapse into a single renderView call.
     */
    private final Handler mRecreateCustomFieldsHandler = new Handler();

    /**
     * Converts a single-bit flag to its field through fromBitMask and returns null when no field
     * matches. Callers treat null settings as "not shown" and "not required".
     */
    private DBFormFieldSettings getFieldSettings(int fieldFlag) {
        DBFormFieldSettings.CustomerFormField field = DBFormFieldSettings.CustomerFormField.fromBitMask(fieldFlag);
        if(field == null) {
            return null;
        }

        return getFieldSettings(field);
    }

    private DBFormFieldSettings getFieldSettings(DBFormFieldSettings.CustomerFormField field) {
        return DBFormFieldSettings.findCustomerFieldByDescriptorId(field, mModelFormType);
    }

    public DBGroup getSelectedLeadSource() {
        return mLeadSourceItem == null ? null : (DBGroup)mLeadSourceItem.getValue();
    }

    /**
     * Stores the flag as the view tag, which showFieldProgress and validateRequiredFields read
     * back later. It then hides or shows the item, from explicit flags if they are set and
     * otherwise from the stored settings.
     */
    private void showFieldForFlag(FormItem formItem, int fieldFlag) {
        if(formItem == null) {
            return;
        }

        formItem.setTag(fieldFlag);

        Integer visibilityFlags = getVisibilityFieldFlags();
        if(visibilityFlags != null) {
            // An item is shown when its bit is set. For example, flags 0x7FFFFFFF and field flag
            // 4096 give a non-zero result, so the item is not hidden.
            formItem.setHidden((visibilityFlags & fieldFlag) == 0);
        } else {
            DBFormFieldSettings settings = getFieldSettings(fieldFlag);
            // Missing settings hide the item, the same as settings with show turned off.
            formItem.setHidden(settings == null || !settings.show);
        }

        // store credit (32) and loyalty program (64) fields
        if(fieldFlag == 32 || fieldFlag == 64) {
            boolean isStoreCreditPermManaged = DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.EDIT_CREDIT_BALANCE_REWARD);
            boolean isCustomerLinked = getCustomer() != null && getCustomer().hasParent();

            // For flags 32 and 64 the decision made above is replaced. Both items hide when the
            // current user lacks the credit-balance permission or when the customer has a parent.
            if(!isStoreCreditPermManaged || isCustomerLinked) {
                formItem.setHidden(true);
                return;
            }

            DBCompany company = DBCompany.currentCompany();
            if(fieldFlag == 32) {
                // The store credit item shows when there is no current company or when the company
                // enables store credit. The visibility flags no longer matter at this point.
                formItem.setHidden(company != null && !company.storeCreditEnabled);
            }

            if(fieldFlag == 64) {
                // The loyalty item shows only when DBLoyaltyProgram.isBuiltIn returns true.
                formItem.setHidden(!DBLoyaltyProgram.isBuiltIn());
            }
        }
    }

    /**
     * Zero or negative input means "show everything". Integer.MAX_VALUE has every bit set except
     * the sign bit, so input -1 becomes 0x7FFFFFFF and every positive flag tests as visible.
     * invalidateView re-applies the flags at once if the view exists.
     */
    public void setVisibilityFieldFlags(int fieldFlags) {
        mVisibilityFieldFlags = fieldFlags <= 0 ? Integer.MAX_VALUE : fieldFlags;
        invalidateView();
    }

    public void setRequiredFieldFlags(int requiredFieldFlags) {
        // Zero or negative input falls back to 3, which is bits 1 and 2; invalidateView and
        // setValidators pair these with the first-name and last-name items. Nothing is re-applied
        // here, because setupForm reads the flags when it builds the validators.
        mRequiredFieldFlags = requiredFieldFlags <= 0 ? 3 : requiredFieldFlags;
    }

    private Integer getRequiredFieldFlags() {
        return mRequiredFieldFlags;
    }

    /**
     * Explicit required flags win. Otherwise a field is required only when its settings exist,
     * show the field and mark it mandatory, so a hidden mandatory field is never required.
     */
    private boolean isRequiredField(int fieldFlag) {
        Integer mandatoryFieldFlags = getRequiredFieldFlags();
        if(mandatoryFieldFlags != null) {
            return (mandatoryFieldFlags & fieldFlag) != 0;
        }

        DBFormFieldSettings settings = getFieldSettings(fieldFlag);
        return settings != null && settings.show && settings.isMandatory;
    }

    private Integer getVisibilityFieldFlags() {
        return mVisibilityFieldFlags;
    }

    public int getLayoutResource() {
        return mLayoutResource;
    }

    public DBFormFieldSettings.CustomerFormField getFieldToFocus() {
        return mFieldToFocus;
    }

    public void setFieldToFocus(DBFormFieldSettings.CustomerFormField fieldToFocus) {
        this.mFieldToFocus = fieldToFocus;
    }

    /**
     * Adds or removes a progress spinner inside the item tagged with fieldFlag, and does nothing
     * if the spinner is already in the wanted state. findViewWithTag boxes the int and matches the
     * Integer tag by equals, so the item must first have passed through showFieldForFlag.
     */
    private void showFieldProgress(int fieldFlag, boolean inProgress) {
        View view = getView();
        if (view == null) {
            return;
        }
        FormItem groupItem = view.findViewWithTag(fieldFlag);
        if (groupItem == null) {
            return;
        }
        ProgressBar progressBar = groupItem.findViewById(R.id.progress_bar);
        if(inProgress) {
            if(progressBar != null) {
                return;
            }
            LayoutInflater.from(view.getContext()).inflate(R.layout.form_item_progress, groupItem);
        } else {
            if(progressBar == null) {
                return;
            }
            groupItem.removeView(progressBar);
        }
    }

    public DBCustomer getCustomer() {
        return mCustomer;
    }

    public void setCustomer(DBCustomer model) {
        // If the view does not exist yet, only the reference is kept, and onViewCreated copies the
        // customer into the form later.
        mCustomer = model;
        if(getView() != null) {
            modelToForm(model);
        }

        LogManager.log( "Edit customer: %s", model);
    }

    public void setShowCustomFields(boolean shouldShow) {
        mShowCustomFields = shouldShow;
    }

    public boolean isShowCustomFields() {
        return mShowCustomFields;
    }

    public void resetToInitialState() {
        // Scrolls the fragment's root view back to the top; field values are left unchanged.
        if(getView() != null) {
            getView().scrollTo(0, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false );

        mScrollView = view.findViewById(R.id.scroll_view);
        mContentLayout = view.findViewById(R.id.mainContentLayout);
        setForm(view.findViewById(R.id.form));

        // The fragment object can outlive its view. Clearing here keeps a re-created view from
        // listing each item twice.
        mSectionsMap.clear();
        mCurrentCustomFields.clear();
        // initFields must run before renderView, which lays out mSectionsMap. The address listener
        // is attached after initFields because that is where mAddress1Item gets assigned.
        initFields();

        renderView();

        if(mAddress1Item != null) {
            mAddress1Item.setAddressAutocompleteListener(this);
        }

        focusOnField();

        return view;
    }

    /**
     * For form type 4 a field is kept only when its bit is set in the visibility flags, and null
     * flags skip every field. Other types skip fields with an unknown input type or with settings
     * that are missing or not shown.
     */
    private boolean shouldSkipField(int formType, Integer visibilityFlags, DBFormFieldSettings.CustomerFormField field, DBFormFieldSettings fieldSetting) {
        if(formType == 4) {
            return visibilityFlags == null || (visibilityFlags & field.getBitMask()) == 0;
        } else {
            return !DBFormFieldSettings.KNOWN_INPUT_TYPES.contains(field.getInputType()) || fieldSetting == null || !fieldSetting.show;
        }
    }

    /**
     * Creates an item for each standard field that passes shouldSkipField and records it in
     * mSectionsMap, then adds the customer type item and the custom fields. Change handling is
     * muted for the whole build.
     */
    private void initFields() {
        setShouldProcessFormEvents(false);

        for(DBFormFieldSettings.CustomerFormField field : DBFormFieldSettings.CustomerFormField.values()) {
            DBFormFieldSettings settings = getFieldSettings(field);
            Integer visibilityFlags = getVisibilityFieldFlags();

            if(shouldSkipField(mModelFormType, visibilityFlags, field, settings)) {
                continue;
            }

            // A field whose input type createFormItem does not recognise gives null and is left
            // out.
            TitleValueFormItem formItem = createFormItem(field.getInputType(), field, getFormItemTitle(field));

            if(formItem == null) {
                continue;
            }

            if(mModelFormType == 4) {
                setupSectionMap(new FormFieldItem(formItem, null), null);
            } else {
                // settings cannot be null here, because shouldSkipField already skipped non-type-4
                // fields without settings.
                setupSectionMap(new FormFieldItem(formItem, settings.displayOrder), settings.section);
            }

            // Each cast relies on the field's input type producing that item class in
            // createFormItem.
            switch (field) {
                case FirstName:
                    mFirstNameItem = (TextInputFormItem) formItem;
                    mFirstNameItem.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                    break;
                case LastName:
                    mLastNameItem = (TextInputFormItem) formItem;
                    mLastNameItem.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                    break;
                case CustomerCode:
                    mCustomerCodeItem = (TextInputFormItem) formItem;
                    break;
                case CellPhone:
                    mCellPhoneItem = (PhoneInputFormItem) formItem;
                    break;
                case WorkPhone:
                    mWorkPhoneItem = (PhoneInputFormItem) formItem;
                    break;
                case Email:
                    mEmailItem = (TextInputFormItem) formItem;
                    mEmailItem.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    break;
                case ContactPreference:
                    mContactPreferenceItem = (OptionFormItem) formItem;
                    break;
                case PreferredProvider:
                    mPreferredSalespersonItem = (OptionFormItem) formItem;
                    break;
                case DateOfBirth:
                    mBirthdayItem = (DateFormItem) formItem;
                    break;
                case Gender:
                    mGenderItem = (OptionFormItem) formItem;
                    break;
                case LeadSource:
                    mLeadSourceItem = (OptionFormItem) formItem;
                    break;
                case Address:
                    mAddress1Item = (AddressAutocompleteFormItem) formItem;
                    break;
                case Address2:
                    mAddress2Item = (TextInputFormItem) formItem;
                    break;
                case City:
                    mCityItem = (TextInputFormItem) formItem;
                    break;
                case Zip:
                    mZipItem = (TextInputFormItem) formItem;
                    break;
                case Country:
                    mCountryItem = (OptionFormItem) formItem;
                    break;
                case State:
                    mStateItem = (OptionFormItem) formItem;
                    break;
            }

        }

        // The customer type item is always created. Its null display order becomes
        // Integer.MAX_VALUE, so it sorts after the ordered items of the general section.
        mCustomerTypeItem = (OptionFormItem) addFormItem(3, null, null, LocalizationManager.getString(R.string.customer_type));

        setupCustomFields();

        setShouldProcessFormEvents(true);
    }

    /**
     * Creates an item that belongs to no CustomerFormField and places it in a section. It returns
     * null, and records nothing, when the type is not recognised.
     */
    private TitleValueFormItem addFormItem(int formItemType, Integer displayOrder, String sectionTitle, String itemTitle) {
        TitleValueFormItem listFormItem = createFormItem(formItemType, null, itemTitle);
        if(listFormItem == null) {
            return null;
        }

        listFormItem.setListener(getForm());
        setupSectionMap(new FormFieldItem(listFormItem, displayOrder), sectionTitle);

        return listFormItem;
    }

    private void setupSectionMap(FormFieldItem formFieldItem, String sectionTitle) {
        // Both null and empty titles fall into the localized "general" section.
        if(TextUtils.isEmpty(sectionTitle)) {
            sectionTitle = LocalizationManager.getString(R.string.general);
        }

        List<FormFieldItem> fields;

        if (mSectionsMap.containsKey(sectionTitle)) {
            fields = mSectionsMap.get(sectionTitle);
        } else {
            fields = new ArrayList<>();
            mSectionsMap.put(sectionTitle, fields);
        }

        if(fields != null) {
            fields.add(formFieldItem);
        }
    }

    /**
     * Creates items for visible custom fields, fills them from the customer's stored values and
     * places them by section and display order. getCustomer() must be non-null here, because its
     * values are read directly.
     */
    private void setupCustomFields() {
        if(!isShowCustomFields()) {
            return;
        }

        List<DBFormFieldSettings> customFields = DBFormFieldSettings.getVisibleCustomerFields(mModelFormType);

        mCurrentCustomFieldsValues = getCustomer().getCustomFieldsValues();

        for(DBFormFieldSettings field : customFields) {
            if(field.inputType == null) {
                continue;
            }

            // Visibility is worked out from the stored values, so a field that depends on another
            // field's answer starts hidden or shown to match that answer.
            field.setVisible(field.isVisible(mCurrentCustomFieldsValues));

            // An input type 3 field with no list values gets no item and is never added to
            // mCurrentCustomFields.
            if(field.inputType == 3) {
                Map<Integer, String> values = field.getListValues();

                if(values == null || values.isEmpty()) {
                    continue;
                }
            }

            CustomFieldItem customFieldItem = new CustomFieldItem(field);
            if(!DBFormFieldSettings.KNOWN_INPUT_TYPES.contains(field.inputType)) {
                continue;
            }

            mCurrentCustomFields.add(customFieldItem);

            // The title carries an HTML font tag for a red asterisk on mandatory fields, joined by
            // a non-breaking space so it does not wrap away from the name.
            String title = field.name + (field.isMandatory ? "\u00a0<font color='#FF0000'>*</font>" : "");
            TitleValueFormItem formItem = createFormItem(field.inputType, customFieldItem, title);

            if(formItem == null) {
                continue;
            }

            // A missing value gives null, which initCustomFieldValue treats as empty for each
            // input type.
            String value = mCurrentCustomFieldsValues.get(customFieldItem.formFieldSettings.fieldSettingDescriptorId);

            customFieldItem.setValue(value);

            initCustomFieldValue(field, formItem, value);

            setupSectionMap(new FormFieldItem(formItem, field.displayOrder), field.section);
        }
    }

    /**
     * Form type 4 titles come from ICAppearanceManager and the required flags; other types use the
     * name and mandatory mark from the stored settings.
     */
    private String getFormItemTitle(DBFormFieldSettings.CustomerFormField field) {
        if(mModelFormType == 4) {
            return getWalkInCustomerTitle(field);
        } else {
            return getCustomerTitle(field);
        }
    }

    private String getWalkInCustomerTitle(DBFormFieldSettings.CustomerFormField field) {
        String title = ICAppearanceManager.getFieldTitle(mModelFormType, field);
        boolean isRequired = isRequiredField(field.getBitMask());
        return isRequired ? title + "\u00a0<font color='#FF0000'>*</font>" : title;
    }

    private String getCustomerTitle(DBFormFieldSettings.CustomerFormField field) {
        DBFormFieldSettings settings = getFieldSettings(field);
        if(settings != null) {
            return settings.isMandatory ? settings.name + "\u00a0<font color='#FF0000'>*</font>" : settings.name;
        }

        // Without settings, the enum constant name is used as the title.
        return field.name();
    }

    /**
     * Builds the item class for an input type and sets its tag, title, listener and title color.
     * An unrecognised type returns null, and every caller skips null. Option items always show an
     * empty row labelled with the localized "none".
     */
    public TitleValueFormItem createFormItem(int itemType, Object itemTag, String title) {

        Activity activity = getActivity();

        TitleValueFormItem formItem = null;

        switch (itemType) {
            case DBFormFieldSettings.INPUT_TYPE_TEXT:
                formItem = new TextInputFormItem(activity, null);
                ((TextInputFormItem) formItem).getEditText().setBackground(ContextCompat.getDrawable(activity, R.drawable.abc_edit_text_material));
                break;
            case DBFormFieldSettings.INPUT_TYPE_SWITCH:
                formItem = new SwitchFormItem(activity, null);
                break;
            case DBFormFieldSettings.INPUT_TYPE_OPTION:
                formItem = new OptionFormItem(activity, null);
                ((OptionFormItem) formItem).setFragmentManager(getFragmentManager());
                ((OptionFormItem) formItem).setAlwaysShowEmptyValue(true);
                ((OptionFormItem) formItem).setEmptyValueText(LocalizationManager.getString(R.string.none));
                break;
            case DBFormFieldSettings.INPUT_TYPE_DATE:
                formItem = new DateFormItem(activity, null);
                ((DateFormItem) formItem).setShowHours(false);
                break;
            case DBFormFieldSettings.INPUT_TYPE_NUMERIC_TEXT_BOX:
                formItem = new NumberInputFormItem(activity, null);
                ((NumberInputFormItem) formItem).setFragmentManager(getFragmentManager());
                ((NumberInputFormItem) formItem).setNumpadShowPlusMinus(false);
                break;
            case DBFormFieldSettings.INPUT_TYPE_MAPPING_LIST:
            case DBFormFieldSettings.INPUT_TYPE_RANGE_LIST:
                formItem = new TextViewFormItem(activity, null);
                break;
            case DBFormFieldSettings.INPUT_TYPE_PHONE:
                formItem = new PhoneInputFormItem(activity, null);
                ((TextInputFormItem)formItem).getEditText().setBackground(ContextCompat.getDrawable(activity, R.drawable.abc_edit_text_material));
                break;
            case DBFormFieldSettings.INPUT_TYPE_ADDRESS:
                formItem = new AddressAutocompleteFormItem(activity, null);
                ((TextInputFormItem)formItem).getEditText().setBackground(ContextCompat.getDrawable(activity, R.drawable.abc_edit_text_material));
                break;
        }

        if(formItem != null) {
            // A null tag leaves any existing tag alone. Standard fields get their Integer flag tag
            // later in showFieldForFlag.
            if(itemTag != null) {
                formItem.setTag(itemTag);
            }
            if(title != null) {
                formItem.setTitle(title);
            }
            formItem.setListener(getForm());
            formItem.setTitleColor(getResources().getColor(R.color.text_title_light));
        }
        return formItem;
    }

    /**
     * Rebuilds mContentLayout from mSectionsMap. For types other than 4, each section with a
     * visible item becomes a CustomerInfoSection holding its items in display order, and sections
     * are sorted by their smallest display order. It returns early before the view exists or when
     * there is nothing to show.
     */
    private void renderView() {
        if(mContentLayout == null || mSectionsMap.isEmpty())
            return;

        mContentLayout.removeAllViews();

        if(mModelFormType == 4) {
            // Type 4 adds standard fields to the default section, but custom fields may carry
            // section titles, so every map value is used and no section views are created.
            for (List<FormFieldItem> formFieldItemList : mSectionsMap.values()) {
                for (FormFieldItem formFieldItem : formFieldItemList ) {
                    mContentLayout.addView(formFieldItem.getFormItem());
                }
            }

        } else {
            List<String> sectionTitles = new ArrayList<>(mSectionsMap.size());
            sectionTitles.addAll(mSectionsMap.keySet());
            Map<CustomerInfoSection, Integer> sortedOrder = new HashMap<>();

            for (String sectionTitle : sectionTitles) {
                List<FormFieldItem> formFieldItemList = mSectionsMap.get(sectionTitle);

                if (formFieldItemList != null && hasVisibleItems(formFieldItemList)) {
                    CustomerInfoSection sectionView = (CustomerInfoSection) LayoutInflater.from(getActivity()).inflate(R.layout.customer_info_section, mContentLayout, false);
                    sectionView.setTitle(sectionTitle);
                    sectionView.setTag(sectionTitle);

                    // Items are sorted in place, so mSectionsMap keeps this order for later
                    // renders.
                    Collections.sort(formFieldItemList, new Comparator<FormFieldItem>() {
                        public int compare(FormFieldItem f1, FormFieldItem f2) {
                            return f1.getDisplayOrder().compareTo(f2.getDisplayOrder());
                        }
                    });

                    // After sorting, the first item holds the smallest order. For items 5, 2 and
                    // null the sorted order is 2, 5, Integer.MAX_VALUE, and the section ranks by
                    // 2.
                    sortedOrder.put(sectionView, formFieldItemList.get(0).getDisplayOrder());

                    for (FormFieldItem formFieldItem : formFieldItemList) {
                        Object tag = formFieldItem.getFormItem().getTag();
                        // Custom fields hidden by their conditions are left out. Standard items
                        // are always added and keep their own hidden state.
                        if (!(tag instanceof CustomFieldItem) || ((CustomFieldItem) tag).formFieldSettings.isVisible()) {
                            // renderView runs again and again with the same item views. A view
                            // with a parent cannot be added to another one in Android, so the item
                            // is detached from the previous section first.
                            if (formFieldItem.getFormItem().getParent() != null) {
                                ((ViewGroup) formFieldItem.getFormItem().getParent()).removeView(formFieldItem.getFormItem());
                            }
                            sectionView.addItem(formFieldItem.getFormItem());
                        }
                    }
                }
            }

            // Sort sections
            List<Map.Entry<CustomerInfoSection,Integer>> list = new ArrayList<>(sortedOrder.entrySet());
            // Sections with equal smallest orders end in the order they came from the HashMap,
            // which is not fixed.
            Collections.sort(list, new Comparator<Map.Entry<CustomerInfoSection, Integer>>() {
                public int compare(Map.Entry<CustomerInfoSection, Integer> o1, Map.Entry<CustomerInfoSection, Integer> o2) {
                    return (o1.getValue()).compareTo(o2.getValue());
                }
            });

            // Add sections to the content layout
            for (Map.Entry<CustomerInfoSection,Integer> entry : list) {
                CustomerInfoSection view = entry.getKey();
                mContentLayout.addView(view);
            }
        }
    }

    /**
     * A section counts as visible when any item is not GONE, or when any custom field item is
     * visible by its conditions even though its view is GONE.
     */
    private boolean hasVisibleItems(List<FormFieldItem> formFieldItemList) {
        for(FormFieldItem formFieldItem : formFieldItemList) {
            TitleValueFormItem formItem = formFieldItem.getFormItem();
            if(formItem.getVisibility() != View.GONE) {
                return true;
            }

            if(formItem.getTag() instanceof CustomFieldItem) {
                if(((CustomFieldItem) formItem.getTag()).formFieldSettings.isVisible()) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Pairs a custom field's settings with its current value in the string form that is sent to
     * the model. Equality uses only the descriptor id, which lets findViewWithTag in
     * validateCustomFields match the item's tag by equals.
     */
    private static class CustomFieldItem {
        public final DBFormFieldSettings formFieldSettings;
        private CustomFieldItem(DBFormFieldSettings formFieldSettings) {
            this.formFieldSettings = formFieldSettings;
        }

        private String mValue;

        public String getValue() {
            return mValue;
        }

        public Integer getInputType() {
            return formFieldSettings.inputType;
        }

        public void setValue(String value) {
            mValue = value;
        }


        @Override
        public boolean equals(Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;
            CustomFieldItem that = (CustomFieldItem) o;
            return Objects.equals(formFieldSettings.fieldSettingDescriptorId, that.formFieldSettings.fieldSettingDescriptorId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(formFieldSettings.fieldSettingDescriptorId);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // setupForm loads the option lists before modelToForm runs, so the values it sets
        // (country, gender, salesperson, contact preference) can find their options.
        super.onViewCreated(view, savedInstanceState);
        setupForm();
        modelToForm(mCustomer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies flag and settings visibility and re-renders each time the fragment returns,
        // then restores keyboard focus.
        invalidateView();
        focusOnField();
    }

    private void focusOnField() {
        if (getFieldToFocus() != null) {
            switch (getFieldToFocus()) {
                case CellPhone:
                    if (mCellPhoneItem != null) {
                        mCellPhoneItem.setActivated(true);
                        mCellPhoneItem.focusAndShowKeyboard();
                    }
                    break;
            }
        } else if (mFirstNameItem != null) {
            mFirstNameItem.setActivated(true);
            mFirstNameItem.focusAndShowKeyboard();
        }
    }

    /**
     * Installs validators, dropdown styling for lead source and customer type, and option lists
     * for the salesperson, country, gender and contact preference items. The salesperson title
     * changes when the company has booking enabled.
     */
    private void setupForm() {
        DBCompany currentCompany = DBCompany.currentCompany();
        boolean bookingEnabled = currentCompany != null && currentCompany.bookingEnabled;

        int preferredProviderTitle = bookingEnabled ? R.string.preferred_service_provider : R.string.preferred_salesperson;

        setValidators();

        if(mLeadSourceItem != null) {
            mLeadSourceItem.setDropDownItemDrawListener(new OptionFormItem.DropDownItemDrawListener() {
                @Override
                public void onDropDownItemDraw(View view, int position) {
                    TextView nameTextView = view.findViewById(android.R.id.text1);
                    // Row 0 is the empty row that createFormItem asks for, so option models are
                    // read at position - 1.
                    if (position == 0) {
                        return;
                    }

                    DBGroup group = (DBGroup) mLeadSourceItem.getOptionModels().get(position - 1);

                    boolean isCurrentCompanyGroup = group.isCurrentCompanyGroup();
                    int textColor = getResources().getColor(isCurrentCompanyGroup ? R.color.ic_theme_default_text_color : R.color.ic_theme_hint_text_color);

                    // Groups from another company are drawn in the hint color and get a shared
                    // marker after the name.
                    if (!isCurrentCompanyGroup) {
                        nameTextView.setText(String.format("%s (%s)", group, LocaleHelper.CUSTOMER_SHARED));
                    }
                    nameTextView.setTextColor(textColor);
                }
            });
        }

        if(mCustomerTypeItem != null) {
            mCustomerTypeItem.setDropDownItemDrawListener(new OptionFormItem.DropDownItemDrawListener() {
                @Override
                public void onDropDownItemDraw(View view, int position) {
                    if(position == 0)
                        return;

                    TextView nameTextView = view.findViewById(android.R.id.text1);
                    DBCustomerType customerType = (DBCustomerType) mCustomerTypeItem.getOptionModels().get(position - 1);
                    boolean isCurrentCompanyGroup = customerType.isCurrentCompanyCustomerType();
                    int textColor =  getResources().getColor(isCurrentCompanyGroup ? R.color.ic_theme_default_text_color : R.color.ic_theme_hint_text_color);
                    nameTextView.setTextColor(textColor);
                }
            });
        }

        if(mPreferredSalespersonItem != null) {
            mPreferredSalespersonItem.setTitle(LocalizationManager.getString(preferredProviderTitle));
            mPreferredSalespersonItem.setOptionsModels(DBEmployee.getSalesPersons());
        }
        if(mCountryItem != null) {
            mCountryItem.setOptionsModels(DBCountry.getCountries());
        }
        if(mGenderItem != null) {
            // Gender is the only option item here that drops the empty row. Its options are every
            // DBCustomer.Gender value.
            mGenderItem.setAlwaysShowEmptyValue(false);
            mGenderItem.setOptionsModels(new ArrayList<>(Arrays.asList(DBCustomer.Gender.values())));
        }
        setupContactPreferences();
    }

    /**
     * Merges the current custom values, recomputes each visible field's conditional visibility,
     * then schedules renderView 500 ms later. Each call cancels the previous pending render, so
     * typing produces one render after the last change.
     */
    private void invalidateCustomFields() {
        List<DBFormFieldSettings> customFields = DBFormFieldSettings.getVisibleCustomerFields(mModelFormType);
        mCurrentCustomFieldsValues.putAll(getCustomFieldsValues());

        for(DBFormFieldSettings field : customFields) {
            field.setVisible(field.isVisible(mCurrentCustomFieldsValues));
        }

        mRecreateCustomFieldsHandler.removeCallbacksAndMessages(null);
        mRecreateCustomFieldsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The render may arrive after the view is destroyed or the fragment is paused; it
                // is skipped then, and onResume renders again anyway.
                if (getView() == null || !isResumed()) {
                    return;
                }
                renderView();
            }
        }, 500);
    }

    /**
     * Builds validators for the standard items from their required flags and length limits. Items
     * with a limit get a StringLengthValidator (required or not); items without one get a
     * NonEmptyObjectValidator only when required. Missing items are skipped by setItemValidator.
     */
    private void setValidators() {
        List<CustomerFormItemInfo> formItemsInfos = new ArrayList<>();

        formItemsInfos.add(new CustomerFormItemInfo(mFirstNameItem, 1, 60));
        formItemsInfos.add(new CustomerFormItemInfo(mLastNameItem, 2, 60));
        formItemsInfos.add(new CustomerFormItemInfo(mCustomerCodeItem, 262144, 16));
        formItemsInfos.add(new CustomerFormItemInfo(mEmailItem, 16, 35));
        formItemsInfos.add(new CustomerFormItemInfo(mAddress1Item, 4096, 25));
        formItemsInfos.add(new CustomerFormItemInfo(mAddress2Item, 8192, 10));
        formItemsInfos.add(new CustomerFormItemInfo(mCityItem, 16384, 20));
        formItemsInfos.add(new CustomerFormItemInfo(mCountryItem, 65536));
        formItemsInfos.add(new CustomerFormItemInfo(mBirthdayItem, 1024));
        formItemsInfos.add(new CustomerFormItemInfo(mGenderItem, 2048));
        formItemsInfos.add(new CustomerFormItemInfo(mLeadSourceItem, 128));
        formItemsInfos.add(new CustomerFormItemInfo(mPreferredSalespersonItem, 512));
        formItemsInfos.add(new CustomerFormItemInfo(mContactPreferenceItem, 256));

        for (int i = 0; i < formItemsInfos.size(); i++) {
            CustomerFormItemInfo formItemInfo = formItemsInfos.get(i);
            boolean isRequired = isRequiredField(formItemInfo.getMask());
            if (formItemInfo.getMinLength() == null && formItemInfo.getMaxLength() == null) {
                if (isRequired) {
                    setItemValidator(formItemInfo.getFormItem(), new NonEmptyObjectValidator());
                }
            } else {
                setItemValidator(formItemInfo.getFormItem(), new StringLengthValidator(isRequired, formItemInfo.getMinLength(), formItemInfo.getMaxLength()));
            }

            // The email check is appended after setItemValidator has reset the list, so it sits
            // beside the length validator. Its false argument is passed to EmailValidator
            // unchanged.
            if(formItemInfo.getMask() == 16 && mEmailItem != null) {
                mEmailItem.addValidator(new EmailValidator(false));
            }
        }

        // Bit 8 is the work-phone flag in invalidateView, so it decides whether the work phone is
        // required. The cell phone validator is chosen later in validateItemValues, because it
        // depends on the selected country.
        boolean isPhoneRequired = isRequiredField(8);

        boolean isZipRequired = isRequiredField(32768);

        setItemValidator(mWorkPhoneItem, new PhoneLengthValidator(isPhoneRequired, 0, 15));
        // Customer type must always be chosen, whatever the required flags say.
        setItemValidator(mCustomerTypeItem, new NonEmptyObjectValidator());
        setItemValidator(mZipItem, new ZipCodeValidator(isZipRequired));
    }

    /**
     * Replaces all existing validators on the item with the one given; a null item is ignored.
     */
    private <T> void setItemValidator(FormItem<T> formItem, Validator<T> validator) {
        if(formItem == null) {
            return;
        }

        formItem.resetValidators();
        formItem.addValidator(validator);
    }

    /**
     * Fills contact preference options from the contact_preferences.json asset. A missing item or
     * an unreadable asset leaves the options as they are.
     */
    private void setupContactPreferences() {
        if(mContactPreferenceItem == null) {
            return;
        }

        JSONArray values = AssetManager.loadJSONArray("contact_preferences.json");
        if(values == null) {
            return;
        }

        List<ContactPreference> contactPreferences = new ArrayList<>();
        for(int i = 0; i < values.length(); i++) {
            // optJSONObject returns null for entries that are not objects, which gives a
            // preference with id 0 and an empty name.
            ContactPreference preference = new ContactPreference(values.optJSONObject(i));
            contactPreferences.add(preference);
        }

        mContactPreferenceItem.setOptionsModels(contactPreferences);
    }

    private void loadContactPreference(DBCustomer model) {
        // The Integer id is unboxed for the comparison, and the first preference with a matching
        // id is selected. An unknown id leaves the selection unchanged.
        if(model.contactPreferenceId != null && mContactPreferenceItem != null) {
            for(Object option : mContactPreferenceItem.getOptionModels()) {
                ContactPreference preference = (ContactPreference) option;
                if(model.contactPreferenceId == preference.id) {
                    mContactPreferenceItem.setValue(preference);
                    break;
                }
            }
        }
    }

    /**
     * Copies the customer into each existing item and skips items that were not created. State is
     * filled after the states are reloaded, and lead source and customer type rebuild their option
     * lists around the customer's own values.
     */
    private void modelToForm(final DBCustomer model) {
        if(model == null) {
            return;
        }

        // The birthday picker opens 25 years back at midnight. If today is 10 March 2024, it opens
        // on 10 March 1999.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -25);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);

        loadContactPreference(model);
        if(mGenderItem != null) {
            mGenderItem.setValue(model.getGender());
        }
        if(mBirthdayItem != null) {
            mBirthdayItem.setDefaultDate(c.getTime());
        }
        setItemValue(mFirstNameItem, model.firstName);
        setItemValue(mLastNameItem, model.lastName);
        setItemValue(mCustomerCodeItem, model.customerCode);
        setItemValue(mCellPhoneItem, model.cellPhone);
        setItemValue(mWorkPhoneItem, model.phone);
        setItemValue(mEmailItem, model.email);
        setItemValue(mPreferredSalespersonItem, model.getPreferredServiceProvider());
        setItemValue(mBirthdayItem, model.dateOfBirth);
        setItemValue(mAddress1Item, model.address);
        setItemValue(mAddress2Item, model.address2);
        setItemValue(mCityItem, model.city);
        setItemValue(mZipItem, model.zipPostal);
        setItemValue(mCountryItem, model.getCountry());

        // refillStates clears the state item, so the states for the new country are loaded first
        // and the customer's state is set afterwards. The post runs this on a later pass of the
        // current thread's message queue, after modelToForm has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                refillStates();
                setItemValue(mStateItem, model.getState());
            }
        });

        setLeadSourceFromCustomer(model);

        setCustomerTypeFromCustomer(model);
    }

    /**
     * Offers the current company's lead sources. A customer source from another company is
     * replaced by a same-named current-company group when one exists, and is appended to the
     * options otherwise, so it can still be selected and shown.
     */
    private void setLeadSourceFromCustomer(final DBCustomer model) {
        if(mLeadSourceItem == null) {
            return;
        }

        List<DBGroup> leadSources = DBGroup.getCompanyGroups();

        DBGroup leadSourceOfCustomer = model.getLeadSource();

        if(leadSourceOfCustomer != null && !leadSourceOfCustomer.isCurrentCompanyGroup()) {

            final String groupName = leadSourceOfCustomer.name;
            DBGroup existingGroup = ListHelper.firstOrDefault(leadSources, new ListHelper.ItemDelegate<DBGroup, Boolean>() {
                @Override
                public Boolean getItem(DBGroup item) {
                    return item.name != null && item.name.equals(groupName);
                }
            });

            if (existingGroup == null) {
                leadSources.add(leadSourceOfCustomer);
            } else {
                leadSourceOfCustomer = existingGroup;
            }
        }

        mLeadSourceItem.setOptionsModels(leadSources);
        setItemValue(mLeadSourceItem, leadSourceOfCustomer);
    }

    /**
     * Works like setLeadSourceFromCustomer for customer types. The item is hidden when no type is
     * available, and renderView runs because that can change whether the section shows.
     */
    private void setCustomerTypeFromCustomer(final DBCustomer model) {
        if (mCustomerTypeItem == null)
            return;

        List<DBCustomerType> customerTypes = DBCustomerType.getCompanyCustomerTypes();
        DBCustomerType customerTypeOfCustomer = model.getCustomerType();

        if (customerTypeOfCustomer != null && !customerTypeOfCustomer.isCurrentCompanyCustomerType()) {

            final String customerTypeName = customerTypeOfCustomer.name;
            DBCustomerType existingCustomerType = ListHelper.firstOrDefault(customerTypes, new ListHelper.ItemDelegate<DBCustomerType, Boolean>() {
                @Override
                public Boolean getItem(DBCustomerType item) {
                    return Objects.equals(item.name, customerTypeName);
                }
            });

            if (existingCustomerType == null) {
                customerTypes.add(customerTypeOfCustomer);
            } else {
                customerTypeOfCustomer = existingCustomerType;
            }
        }

        mCustomerTypeItem.setVisibility(customerTypes.isEmpty() ? View.GONE : View.VISIBLE);

        mCustomerTypeItem.setOptionsModels(customerTypes);

        DBCustomerType defaultCustomerType = ListHelper.firstOrDefault(customerTypes, new ListHelper.ItemDelegate<DBCustomerType, Boolean>() {
            @Override
            public Boolean getItem(DBCustomerType item) {
                return item.isDefaultType;
            }
        });

        // Unsaved customers start with the first type flagged as default, or null if none is.
        // Saved customers keep their own type.
        customerTypeOfCustomer = model.isSaved() ? customerTypeOfCustomer : defaultCustomerType;

        setItemValue(mCustomerTypeItem, customerTypeOfCustomer);

        renderView();
    }

    private <T> void setItemValue(FormItem<T> item, T value) {
        if(item == null) {
            return;
        }
        item.setValue(value);
    }

    /**
     * Writes the item values back into mCustomer and returns the same object. mCustomer must be
     * non-null. An item that was not created writes null into its field.
     */
    public DBCustomer formToModel() {

        ContactPreference contactPreference = (ContactPreference) getItemValue(mContactPreferenceItem);
        DBCustomer.Gender gender = (DBCustomer.Gender) getItemValue(mGenderItem);
        Date birthday = getItemValue(mBirthdayItem);

        mCustomer.firstName = getItemValue(mFirstNameItem);
        mCustomer.lastName = getItemValue(mLastNameItem);
        mCustomer.customerCode = getItemValue(mCustomerCodeItem);
        // Phone numbers are stored as numeric strings produced by getNumericString.
        mCustomer.cellPhone = LocalizationManager.getNumericString(getItemValue(mCellPhoneItem));
        mCustomer.phone = LocalizationManager.getNumericString(getItemValue(mWorkPhoneItem));
        mCustomer.email = getItemValue(mEmailItem);
        mCustomer.contactPreferenceId = contactPreference != null ?  contactPreference.id : null;
        mCustomer.setPreferredServiceProvider((DBEmployee) getItemValue(mPreferredSalespersonItem));
        // The picker's Date is converted to java.sql.Date for the model.
        mCustomer.dateOfBirth = birthday == null ? null : new java.sql.Date(birthday.getTime());
        mCustomer.gender = gender != null ? gender.getId() : null;
        mCustomer.address = getItemValue(mAddress1Item);
        mCustomer.address2 = getItemValue(mAddress2Item);
        mCustomer.city = getItemValue(mCityItem);
        mCustomer.zipPostal = getItemValue(mZipItem);
        mCustomer.setCountry((DBCountry) getItemValue(mCountryItem));
        mCustomer.setState((DBStateProvince) getItemValue(mStateItem));

        DBGroup oldLeadSource = mCustomer.getLeadSource();
        DBGroup newLeadSource = (DBGroup) getItemValue(mLeadSourceItem);

        String oldLeadSourceName = oldLeadSource == null ? null : oldLeadSource.name;
        String newLeadSourceName = newLeadSource == null ? null : newLeadSource.name;

        // Lead source and customer type change only when the name differs. This keeps the
        // customer's original group when setLeadSourceFromCustomer swapped in a same-named one for
        // display.
        if(!Objects.equals(newLeadSourceName, oldLeadSourceName)) {
            mCustomer.setLeadSource(newLeadSource);
        }

        DBCustomerType newCustomerType = (DBCustomerType) getItemValue(mCustomerTypeItem);
        DBCustomerType oldCustomerType = mCustomer.getCustomerType();

        String oldCustomerTypeName = oldCustomerType != null ? oldCustomerType.name : null;
        String newCustomerTypeName = newCustomerType != null ? newCustomerType.name : null;

        if (!Objects.equals(newCustomerTypeName, oldCustomerTypeName)) {
            mCustomer.setCustomerType(newCustomerType);
        }

        mCustomer.updateFullName();

        mCustomer.setCustomFieldsValues(getCustomFieldsValues());

        return mCustomer;
    }

    /**
     * Maps descriptor id to current value for each custom field that has an item; values that were
     * never set stay null.
     */
    private Map<Integer, String> getCustomFieldsValues() {
        Map<Integer, String> fieldValues = new HashMap<>();

        for(CustomFieldItem customFieldPair : mCurrentCustomFields) {
            fieldValues.put(customFieldPair.formFieldSettings.fieldSettingDescriptorId, customFieldPair.getValue());
        }

        return fieldValues;
    }

    private <T> T getItemValue(FormItem<T> item) {
        return item == null ? null : item.getValue();
    }

    /**
     * Re-applies visibility to each standard item, pairing each with its bit flag, and re-renders.
     * It does nothing before the view exists.
     */
    public void invalidateView() {
        if(getView() == null) {
            return;
        }

        showFieldForFlag(mFirstNameItem, 1);
        showFieldForFlag(mLastNameItem, 2);
        showFieldForFlag(mCustomerCodeItem, 262144);
        showFieldForFlag(mCellPhoneItem, 4);
        showFieldForFlag(mWorkPhoneItem, 8);
        showFieldForFlag(mEmailItem, 16);
        showFieldForFlag(mLeadSourceItem, 128);
        showFieldForFlag(mContactPreferenceItem, 256);
        showFieldForFlag(mPreferredSalespersonItem, 512);
        showFieldForFlag(mBirthdayItem, 1024);
        showFieldForFlag(mGenderItem, 2048);
        showFieldForFlag(mAddress1Item, 4096);
        showFieldForFlag(mAddress2Item, 8192);
        showFieldForFlag(mCityItem, 16384);
        showFieldForFlag(mZipItem, 32768);
        showFieldForFlag(mCountryItem, 65536);
        showFieldForFlag(mStateItem, 131072);

        renderView();
    }

    /**
     * Puts a stored string value into a custom field item, converting it to that item's value
     * type.
     */
    private void initCustomFieldValue(DBFormFieldSettings settings, TitleValueFormItem formItem, String value) {
        switch (settings.inputType) {
            case DBFormFieldSettings.INPUT_TYPE_TEXT:
                ((TextInputFormItem)formItem).setValue(value);
                break;
            case DBFormFieldSettings.INPUT_TYPE_SWITCH:
                // Only text that Boolean.parseBoolean accepts as true turns the switch on; null
                // and anything else leave it off.
                boolean boolValue = value != null && Boolean.parseBoolean(value);
                ((SwitchFormItem)formItem).setValue(boolValue);
                break;
            case DBFormFieldSettings.INPUT_TYPE_OPTION:
                // Option labels are HTML-decoded inside the settings map. The selected label is
                // then found through getOptionValueLabel and set after the options are loaded.
                Map<Integer, String> options = settings.getListValues();
                for(Map.Entry<Integer, String> entry : options.entrySet()) {
                    options.put(entry.getKey(), String.valueOf(Html.fromHtml(entry.getValue())));
                }

                String optionValue = settings.getOptionValueLabel(value);

                ((OptionFormItem)formItem).setValue(null);
                ((OptionFormItem)formItem).setOptionsModels(new ArrayList<>(options.values()));
                ((OptionFormItem) formItem).setAlwaysShowEmptyValue(!settings.isMandatory);
                ((OptionFormItem)formItem).setValue(optionValue);
                break;
            case DBFormFieldSettings.INPUT_TYPE_DATE:
                DateFormItem dateFormItem = (DateFormItem)formItem;
                Date date = SyncableEntity.parseDate(value);
                // Dates are cut to the start of the day; an unparsable value gives null.
                dateFormItem.setValue(date != null ? DateUtil.beginningOfDay(date) : date);
                break;
            case DBFormFieldSettings.INPUT_TYPE_NUMERIC_TEXT_BOX:
                ((NumberInputFormItem)formItem).setValue(TextUtils.isEmpty(value) ? 0 : convertToDouble(value));
                break;
            case DBFormFieldSettings.INPUT_TYPE_MAPPING_LIST:
            case DBFormFieldSettings.INPUT_TYPE_RANGE_LIST:
                ((TextViewFormItem)formItem).setValue(settings.getOptionValueLabel(value));
                break;
            case DBFormFieldSettings.INPUT_TYPE_PHONE:
            case DBFormFieldSettings.INPUT_TYPE_ADDRESS:
                ((TextInputFormItem)formItem).setValue(value);
                break;
        }
    }

    /**
     * Drops every character except digits and dots, then parses the rest, returning 0 when parsing
     * fails. "$1,234.50" becomes 1234.5, "-5" becomes 5, and "" or "1.2.3" give 0.
     */
    public Double convertToDouble(String value) {
        value = value.replaceAll("[^0-9.]", "");

        double result = 0;
        try {
            result = Double.parseDouble(value);
        } catch (NumberFormatException e) {
            //ignore
        }
        return result;
    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object value) {
        super.onFormItemValueChanged(item, value);

        if(!shouldProcessFormEvents) {
            return;
        }

        if (item == mCountryItem) {
            refillStates();
        }

        if (item.getTag() instanceof CustomFieldItem) {
            CustomFieldItem tagField = (CustomFieldItem) item.getTag();
            DBFormFieldSettings settings = tagField.formFieldSettings;
            Map<Integer, String> options = settings.getListValues();

            switch (settings.inputType) {
                case DBFormFieldSettings.INPUT_TYPE_TEXT:
                    tagField.setValue(value == null ? "" : (String) value);
                    break;
                case DBFormFieldSettings.INPUT_TYPE_SWITCH:
                    // Switches are stored as "True" or "False". validateCustomFields treats
                    // "False" as empty, so a mandatory switch must be on.
                    tagField.setValue((boolean) value ? "True" : "False");
                    break;
                case DBFormFieldSettings.INPUT_TYPE_OPTION:
                    if(value == null) {
                        // Clearing an option stores "-1", which validateCustomFields treats as no
                        // selection.
                        tagField.setValue(String.valueOf(-1));
                        return;
                    }
                    // The label is matched back to its key by decoding each option the same way
                    // initCustomFieldValue did. A label with no match leaves the previous value.
                    for(Integer entry : options.keySet()) {
                        if(String.valueOf(Html.fromHtml(options.get(entry))).equals(value)) {
                            tagField.setValue(entry.toString());
                            break;
                        }
                    }
                    break;
                case DBFormFieldSettings.INPUT_TYPE_DATE:
                    // Dates are stored in the format given by SyncableEntity.sSendDateFormatter.
                    tagField.setValue(SyncableEntity.sSendDateFormatter.format(value));
                    break;
                case DBFormFieldSettings.INPUT_TYPE_NUMERIC_TEXT_BOX:
                    tagField.setValue(String.valueOf(value));
                    break;
                case DBFormFieldSettings.INPUT_TYPE_MAPPING_LIST:
                case DBFormFieldSettings.INPUT_TYPE_RANGE_LIST:
                case DBFormFieldSettings.INPUT_TYPE_PHONE:
                case DBFormFieldSettings.INPUT_TYPE_ADDRESS:
                    tagField.setValue(value == null ? "" : (String) value);
                    break;
            }

            invalidateCustomFields();
        }

        if( item == mCustomerCodeItem) {
            String customerCode = (String) value;
            validateCustomerCodeForDuplicates(customerCode, null);
        }

        if(item == mCustomerTypeItem) {
            DBCustomerType customerType = (DBCustomerType) mCustomerTypeItem.getValue();
            if(customerType != null) {
                DBCustomer customer = getCustomer();
                DBCompany company = DBCompany.currentCompany();

                // When the company enables pay-later, choosing a type copies that type's default
                // pay-later state onto the customer straight away, before formToModel runs.
                if (customer != null && company != null && company.payLaterEnabled) {
                    customer.isPayLaterEnabled = customerType.defaultPayLaterState;
                }
            }
        }
    }

    /**
     * Checks whether another customer already uses customerCode. It looks first in the local
     * database and then in a remote exact search, shows an error dialog on a match, and reports
     * the outcome to callback when one is given. An empty code, or one equal to the customer's
     * saved code, passes at once.
     */
    private void validateCustomerCodeForDuplicates(final String customerCode, final Callback callback) {
        if (!TextUtils.isEmpty(customerCode) && !Objects.equals(getCustomer().customerCode, customerCode)) {
            // Repeating the last checked code reuses the cached result, with no query or search.
            if (Objects.equals(mLastValidatedCustomerCode, customerCode)) {
                if (mCustomerCodeDuplicate != null) {
                    showCustomerCodeDuplicateError();
                    if (callback != null) {
                        callback.onError(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
                return;
            }

            // Aborting the older search means only the latest code can set the cache and the
            // dialog.
            if (mCustomerSearchSyncManager != null) {
                mCustomerSearchSyncManager.abort();
                mCustomerSearchSyncManager = null;
            }

            final DBCustomer customer = getCustomer();

            // Looks for a non-deleted record with this code whose mobileId differs from the
            // customer being edited.
            mCustomerCodeDuplicate = new Select()
                    .from(DBCustomer.class)
                    .where("isDeleted = 0")
                    .and(String.format("%s != ?", "mobileId"), customer.mobileId)
                    .and("customerCode = ?", customerCode)
                    .executeSingle();

            if (mCustomerCodeDuplicate != null) {
                mLastValidatedCustomerCode = customerCode;
                showCustomerCodeDuplicateError();
                if (callback != null) {
                    callback.onError(null);
                }
                return;
            }

            Callback searchCustomerCodeCallback = new Callback() {
                @Override
                public void onSuccess(Object result) {
                    mCustomerSearchSyncManager = null;
                    mLastValidatedCustomerCode = customerCode;
                    showFieldProgress(262144, false);
                    List<DBCustomer> customers = (List<DBCustomer>)result;
                    if (customers != null) {
                        mCustomerCodeDuplicate = ListHelper.firstOrDefault(customers, new ListHelper.ItemDelegate<DBCustomer, Boolean>() {
                            @Override
                            public Boolean getItem(DBCustomer item) {
                                return !item.mobileId.equals(customer.mobileId) && Objects.equals(item.customerCode, customerCode);
                            }
                        });
                        if (mCustomerCodeDuplicate != null) {
                            showCustomerCodeDuplicateError();
                            if (callback != null) {
                                callback.onError(null);
                            }
                            return;
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }

                @Override
                public void onError(Exception e) {
                    ICAlertDialog.toastError(String.format("Error during validation %s.\n%s",
                            mCustomerCodeItem == null ? "customer code" : mCustomerCodeItem.getTitle(),
                            e == null ? "" : e.getMessage()
                    ));
                    mCustomerCodeDuplicate = null;
                    mCustomerSearchSyncManager = null;
                    showFieldProgress(262144, false);
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }

                @Override
                public void onProgress(Object progressInfo) {
                    showFieldProgress(262144, true);
                }
            };
            mCustomerSearchSyncManager = CustomerSearchSyncManager.performExactCustomerSearch(
                    CustomerSearchExactTask.prepareParams(customerCode, null, null, null),
                    searchCustomerCodeCallback);
        } else {
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
    }

    /**
     * Opens an error dialog naming the conflicting customer's name, code and formatted cell phone,
     * and marks the code item as failed. Nothing happens while a dialog is already open, and
     * nothing happens when there is no duplicate or no code item.
     */
    private void showCustomerCodeDuplicateError() {
        if (mCustomerCodeDuplicate != null && mCustomerCodeItem != null && mDuplicateErrorDialog == null) {
            String customerCode = mCustomerCodeDuplicate.customerCode;
            String fullName = mCustomerCodeDuplicate.fullName;
            String cellPhone = mCustomerCodeDuplicate.cellPhone == null ? null : LocalizationManager.formatPhoneNumber(mCustomerCodeDuplicate.cellPhone);
            String message = LocalizationManager.getString(R.string.error_customer_code_duplicate, mCustomerCodeItem.getTitle(), fullName, customerCode, cellPhone);
            mDuplicateErrorDialog = ICAlertDialog.error(message);
            mDuplicateErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mDuplicateErrorDialog = null;
                }
            });
            mCustomerCodeItem.showFailedValidationState();
            mCustomerCodeItem.getParent().requestChildFocus(mCellPhoneItem, mCustomerCodeItem);
        }
    }

    @Override
    protected void willMoveToParent(NavigationFragment parent) {
        super.willMoveToParent(parent);

        // A null parent means the fragment is leaving navigation, so the keyboard is hidden.
        if(parent == null) {
            hideKeyboard();
        }
    }

    /**
     * Clears the state, loads the states of the selected country, hides the item when there are
     * none, and otherwise applies normal visibility. When the state is required, a non-empty
     * validator is added.
     */
    private void refillStates() {

        if(mStateItem == null) {
            return;
        }

        DBCountry selectedCountry = (DBCountry) getItemValue(mCountryItem);

        mStateItem.setValue(null);
        mStateItem.setOptionsModels(DBStateProvince.getStatesWithCountry(selectedCountry));

        if(mStateItem.getOptionModels().size() == 0) {
            mStateItem.setHidden(true);
        } else {
            showFieldForFlag(mStateItem, 131072);
        }

        if(isRequiredField(131072)) {
            mStateItem.addValidator(new NonEmptyObjectValidator());
        }
    }

    @Override
    public void onPlaceReceived(AddressAutocompleteFormItem.Place place) {
        if(place == null) {
            return;
        }

        setItemValue(mAddress1Item, place.address);
        setItemValue(mCityItem, place.city);
        setItemValue(mZipItem, place.zip);
        setItemValue(mCountryItem, place.country);
        refillStates();
        setItemValue(mStateItem, place.state);
    }

    /**
     * Option model for a contact preference; toString gives the label that the option item
     * displays.
     */
    private static class ContactPreference {
        public int id;
        public String name = "";

        public ContactPreference(JSONObject json) {
            if(json != null) {
                id = json.optInt("id");
                name = json.optString("name");
            }
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Runs the synchronous item checks first. Only when they pass does the possibly asynchronous
     * duplicate-code check run, and that check calls the callback itself; a failed check calls
     * onError(null) straight away.
     */
    public void validate(final Callback<Void> callback) {
        if (!validateItemValues()) {
            callback.onError(null);
        } else {
            validateCustomerCodeForDuplicates(mCustomerCodeItem != null ? mCustomerCodeItem.getValue() : null, callback);
        }
    }

    @Override
    public boolean validateItemValues() {
        boolean isRequired = isRequiredField(4);

        DBCompany company = DBCompany.currentCompany();
        DBCountry customerCountry = (DBCountry) getItemValue(mCountryItem);
        boolean useUsCellValidator = (company != null && company.getCountry() != null && company.getCountry().isUsaOrCanada())
                && (customerCountry != null && customerCountry.isUsaOrCanada());

        Validator<String> phoneValidator = useUsCellValidator ?
                new PhoneNumberValidator(isRequired) :
                new PhoneLengthValidator(isRequired, 0, 15);

        setItemValidator(mCellPhoneItem, phoneValidator);

        return super.validateItemValues() && validateCustomFields() && validateRequiredFields();
    }

    /**
     * Looks at the visible email, work phone and cell phone items in that order. It passes as soon
     * as one of them is marked required or has a value; if none does, it flags the last visible
     * item and shows a toast listing every visible title. With no visible item it passes.
     */
    private boolean validateRequiredFields() {
        List<TextInputFormItem> requiredFields = new ArrayList<>();
        requiredFields.add(mEmailItem);
        requiredFields.add(mWorkPhoneItem);
        requiredFields.add(mCellPhoneItem);

        List<TextInputFormItem> visibleFields = ListHelper.filter(requiredFields, new ListHelper.ItemDelegate<TextInputFormItem, Boolean>() {
            @Override
            public Boolean getItem(TextInputFormItem item) {
                return item != null && !item.isHidden();
            }
        });

        TextInputFormItem invalidFormItem = null;

        for(TextInputFormItem formItem : visibleFields) {
            invalidFormItem = formItem;
            // The Integer tag comes from showFieldForFlag and is unboxed to test the required
            // flags.
            int formItemMask = (int)formItem.getTag();

            if(isRequiredField(formItemMask)) {
                return true;
            }

            if(!TextUtils.isEmpty(formItem.getValue())) {
                return true;
            }
        }

        if(invalidFormItem != null) {
            invalidFormItem.showFailedValidationState();

            invalidFormItem.getParent().requestChildFocus(invalidFormItem, invalidFormItem);
            invalidFormItem.focusAndShowKeyboard();
            // Titles are joined with " or ", so three visible items give a list such as "Email or
            // Work Phone or Cell Phone".
            String validation = ListHelper.join(visibleFields, " or ", new ListHelper.ItemDelegate<TextInputFormItem, Object>() {
                @Override
                public Object getItem(TextInputFormItem item) {
                    return ((FormItem)item).getTitle();
                }
            });
            String error = LocalizationManager.getString(R.string.customer_contact_info_required, validation);
            ICAlertDialog.toastError(error);

            return false;
        }

        return true;
    }

    /**
     * Returns false at the first mandatory, visible custom field without a value, after scrolling
     * to it and marking it failed. Optional and hidden fields, and option fields with no list
     * values, never fail.
     */
    private boolean validateCustomFields() {
        if(mCurrentCustomFields.isEmpty()) {
            return true;
        }
        for(CustomFieldItem customField : mCurrentCustomFields) {
            DBFormFieldSettings field = customField.formFieldSettings;

            if(!field.isMandatory || !field.isVisible()) {
                continue; // optional or hidden fields need no value
            }

            String value = customField.getValue();
            // null, an empty string and "false" in any case count as empty.
            boolean isValueEmpty = (value == null) || value.isEmpty() || Boolean.FALSE.toString().equalsIgnoreCase(value);

            if(field.inputType == 3) {
                Map<Integer, String> list = field.getListValues();
                if(list == null || list.isEmpty()) {
                    continue;
                }
                // For input type 3, the cleared marker "-1" and a key with no label also count as
                // empty.
                isValueEmpty = isValueEmpty || value.equals(String.valueOf(-1))
                        || (field.getOptionValueLabel(value) == null);
            }

            if (isValueEmpty) {
                if (mContentLayout != null && mScrollView != null) {
                    // findViewWithTag compares tags by equals, which CustomFieldItem defines by
                    // descriptor id. If no item is found, this field does not block validation and
                    // the loop moves on.
                    FormItem formItem = mContentLayout.findViewWithTag(customField);
                    if (formItem == null) {
                        continue;
                    }
                    int[] location = new int[2];
                    formItem.getLocationOnScreen(location);
                    mScrollView.scrollTo(0, location[1]);
                    formItem.showFailedValidationState();
                }
                return false;
            }
        }

        return true;
    }

    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }

    /**
     * Pairs an item with the order used to sort it inside its section in renderView.
     */
    private static class FormFieldItem {
        private TitleValueFormItem mFormItem;
        private Integer mDisplayOrder;

        private FormFieldItem(TitleValueFormItem formItem, Integer displayOrder) {
            mFormItem = formItem;
            mDisplayOrder = displayOrder;
        }

        public TitleValueFormItem getFormItem() {
            return mFormItem;
        }

        public void setFormItem(TitleValueFormItem formItem) {
            mFormItem = formItem;
        }

        public Integer getDisplayOrder() {
            // A null order sorts after every real order.
            return mDisplayOrder == null ? Integer.MAX_VALUE : mDisplayOrder;
        }

        public void setDisplayOrder(Integer displayOrder) {
            mDisplayOrder = displayOrder;
        }
    }

    /**
     * Item, bit flag and optional length limits that setValidators turns into validators. With no
     * limits set, only a non-empty check is added, and only when the field is required.
     */
    private class CustomerFormItemInfo {
        private TitleValueFormItem mFormItem;
        private int mMask;
        private Integer mMinLength;
        private Integer mMaxLength;

        TitleValueFormItem getFormItem() {
            return mFormItem;
        }

        int getMask() {
            return mMask;
        }

        public Integer getMinLength() {
            return mMinLength;
        }

        public Integer getMaxLength() {
            return mMaxLength;
        }

        public CustomerFormItemInfo(TitleValueFormItem formItem, int mask) {
            mFormItem = formItem;
            mMask = mask;
        }

        /**
         * The min length stays null here; only the four-argument constructor sets it.
         */
        public CustomerFormItemInfo(TitleValueFormItem formItem, int mask, Integer maxLength) {
            this(formItem, mask);
            mMaxLength = maxLength;
        }

        public CustomerFormItemInfo(TitleValueFormItem formItem, int mask, Integer minLength, Integer maxLength) {
            this(formItem, mask, maxLength);
            mMinLength = minLength;
        }
    }
}
