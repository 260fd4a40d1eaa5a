/*
 * Shows a customer's details as titled sections of label and value rows, with a separate list of
 * sub-contacts below them. invalidateView rebuilds the whole page: it clears the content layout
 * and mSectionsMap, calls addItem for the built-in fields, the rows that depend on company
 * settings and the custom fields, and each call files a row under its section. renderSections then
 * inflates the sections in case-insensitive name order, with rows sorted by display order. The
 * rebuild runs when the view is created, when a customer is set and on every customer data-change
 * broadcast, and does nothing until a view exists.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerType;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBGroup;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.NameFormatter;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.Edit.CustomerEditDialog;
import com.velmeren.UI.Shared.Components.CustomerInfoSection;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.AssetManager;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerInfoFragment extends CustomerSubPageFragment {
    /**
     * Shared by the birth date row, custom date fields and sub-contact rows, so all dates on the
     * page use one pattern in the default locale.
     */
    private static SimpleDateFormat sDateFormat = new SimpleDateFormat("MMM dd, yyyy");
    private LinearLayout mMainContentLayout;

    private RecyclerView mSubContactsRecyclerView;
    private TextView mSubContactsTitleTextView;
    private ViewGroup mSubContactsInfoLayout;

    /**
     * Section title mapped to the rows collected during one invalidateView pass. It is cleared at
     * the start of each pass and read by renderSections. HashMap iteration order carries no
     * meaning, so the keys are sorted before display.
     */
    private Map<String, List<TextViewFormItem>> mSectionsMap = new HashMap<>();

    /**
     * Any customer data change rebuilds the whole page. observeBroadcasts subscribes and
     * unsubscribes this one instance, so it must stay the same object across both calls.
     */
    private BroadcastReceiver mCustomerDataChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();
        }
    };

    /**
     * The host must implement this so that tapping a sub-contact's name can navigate. getListener
     * casts to it, so a listener of any other type throws ClassCastException.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onNavigateToCustomer(DBCustomer customer);
    }

    /**
     * The rebuild happens at once if a view exists; otherwise invalidateView returns early and
     * onViewCreated draws the page later.
     */
    @Override
    public void setCustomer(DBCustomer customer) {
        super.setCustomer(customer);
        invalidateView();
    }

    @Override
    public EventListener getListener() {
        return (EventListener)super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This method only looks up the views and sets a vertical layout manager; all content is
        // filled later by invalidateView.
        View containerView = inflater.inflate(R.layout.fragment_customer_info, container, false);

        mMainContentLayout = containerView.findViewById(R.id.mainContentLayout);

        mSubContactsInfoLayout = containerView.findViewById(R.id.subContactsInfoLayout);
        mSubContactsTitleTextView = containerView.findViewById(R.id.subContactsTitleTextView);
        mSubContactsRecyclerView = containerView.findViewById(R.id.subContactsRecyclerView);
        mSubContactsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                RecyclerView.VERTICAL, false));

        return containerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        invalidateView();
    }

    @Override
    protected void observeBroadcasts(boolean enabled) {
        // The customer-change subscription is added on top of whatever the superclass observes.
        // Passing true subscribes and false unsubscribes the same receiver.
        super.observeBroadcasts(enabled);

        String eventName = SyncableEntity.getDataDidChangeEventName(DBCustomer.class);
        BroadcastManager.observeBroadcast(enabled, eventName, mCustomerDataChangeReceiver);
    }

    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        // Both must be cleared because addItem appends to existing section lists; without this,
        // every refresh would duplicate each row.
        mMainContentLayout.removeAllViews();
        mSectionsMap.clear();

        DBCustomer customer = getCustomer();
        DBCompany company = DBCompany.currentCompany();
        // With no customer or no current company, the page stays empty after clearing.
        if (customer == null || company == null) {
            return;
        }

        // Sub-contacts use their own form field settings
        int formFieldEntityType = customer.hasParent() ? 3 : 0;

        // Descriptor-based rows appear only when form settings exist for this entity type and
        // their show flag is set.
        addItem(DBFormFieldSettings.CustomerFormField.CustomerCode, customer.customerCode, formFieldEntityType);

        // The flag is passed to the phone and email getters so they can produce their restricted
        // form when the user lacks the VIEW_CUSTOMER permission.
        boolean hideContactInformation = !DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.VIEW_CUSTOMER);

        // A null date or a zero timestamp both count as unset and become null, so addItem skips
        // the row.
        String birthDateString = (customer.dateOfBirth != null && customer.dateOfBirth.getTime() != 0) ? sDateFormat.format(customer.dateOfBirth) : null;
        DBCustomer.Gender gender = customer.getGender();
        String preferredServiceProviderName = null;
        DBEmployee preferredServiceProvider = customer.getPreferredServiceProvider();
        if (preferredServiceProvider != null) {
            preferredServiceProviderName = preferredServiceProvider.fullName;
        }

        // References are kept so the rows can be made into links below. Each is null when its
        // field is hidden or its value is empty.
        TextViewFormItem cellPhoneItem = addItem(DBFormFieldSettings.CustomerFormField.CellPhone, customer.getCellPhone(hideContactInformation), formFieldEntityType);
        TextViewFormItem workPhoneItem = addItem(DBFormFieldSettings.CustomerFormField.WorkPhone, customer.getPhone(hideContactInformation), formFieldEntityType);
        TextViewFormItem emailItem = addItem(DBFormFieldSettings.CustomerFormField.Email, customer.getEmail(hideContactInformation), formFieldEntityType);
        addItem(DBFormFieldSettings.CustomerFormField.DateOfBirth, birthDateString, formFieldEntityType);
        addItem(DBFormFieldSettings.CustomerFormField.Gender, gender != null ? gender.getName() : null, formFieldEntityType);
        addItem(DBFormFieldSettings.CustomerFormField.Address, customer.getAddress(), formFieldEntityType);
        addItem(DBFormFieldSettings.CustomerFormField.ContactPreference, loadContactPreference(customer), formFieldEntityType);

        // With booking enabled, the provider row follows form settings. Otherwise the same name
        // appears as a salesperson row in the General section, with order Integer.MAX_VALUE so it
        // sorts after the configured rows.
        if (company.bookingEnabled) {
            addItem(DBFormFieldSettings.CustomerFormField.PreferredProvider, preferredServiceProviderName, formFieldEntityType);
        } else {
            addItem(LocalizationManager.getString(R.string.salesperson), preferredServiceProviderName, Integer.MAX_VALUE, "");
        }

        // setAutoLinkMask only takes effect on the next setText, so each text is set to itself
        // again to turn numbers and addresses into links.
        if (cellPhoneItem != null) {
            cellPhoneItem.getValueTextView().setAutoLinkMask(Linkify.PHONE_NUMBERS);
            cellPhoneItem.getValueTextView().setText(cellPhoneItem.getValueTextView().getText());
        }
        if (workPhoneItem != null) {
            workPhoneItem.getValueTextView().setAutoLinkMask(Linkify.PHONE_NUMBERS);
            workPhoneItem.getValueTextView().setText(workPhoneItem.getValueTextView().getText());
        }
        if (emailItem != null) {
            emailItem.getValueTextView().setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
            emailItem.getValueTextView().setText(emailItem.getValueTextView().getText());
        }

        DBGroup leadSource = customer.getLeadSource();
        String leadSourceName = leadSource != null ? leadSource.name : null;
        addItem(DBFormFieldSettings.CustomerFormField.LeadSource, leadSourceName, formFieldEntityType);

        if (company.payLaterEnabled){
            // The value is always a non-empty yes or no, so this row appears whenever the company
            // enables pay later.
            String isPayLaterEnabledString = customer.isPayLaterEnabled ? LocalizationManager.getString(R.string.app_general_yes) :
                    LocalizationManager.getString(R.string.app_general_no);
            addItem(LocalizationManager.getString(R.string.payment_method_PayLater), isPayLaterEnabledString, Integer.MAX_VALUE, "");
        }


         String defaultCreditCardInfo = customer.getDefaultCreditCardInfo();
         if (!TextUtils.isEmpty(defaultCreditCardInfo)) {
             addItem(LocalizationManager.getString(R.string.default_credit_card), defaultCreditCardInfo, Integer.MAX_VALUE, "");
         }

         DBCustomerType customerType = customer.getCustomerType();
         if (customerType != null) {
             addItem(LocalizationManager.getString(R.string.customer_type), customerType.name, Integer.MAX_VALUE, "");
         }

        // Sub-contacts go into the separate RecyclerView, not into the section map.
        addSubContactsInfo();

        // Custom fields must be added before renderSections so they merge into the same sections
        // as the built-in rows.
        addCustomFieldsInfo(customer);
        renderSections();
    }

    /**
     * Walks the visible custom field settings for the same entity type as the built-in rows (3 for
     * a child customer, 0 otherwise). It skips fields with a null or unknown input type and fields
     * whose isVisible rejects the current values. Each value is looked up by
     * fieldSettingDescriptorId and reformatted according to its input type before it becomes a
     * row.
     */
    private void addCustomFieldsInfo(DBCustomer customer) {
        Map<Integer, String> customValues = customer.getCustomFieldsValues();
        List<DBFormFieldSettings> customFields =
                DBFormFieldSettings.getVisibleCustomerFields(customer.hasParent() ? 3 : 0);

        // When the customer has no custom values, no custom rows are shown at all.
        if (!customValues.isEmpty() && customFields != null) {
            for (DBFormFieldSettings customField : customFields) {
                if (customField.inputType != null && DBFormFieldSettings.KNOWN_INPUT_TYPES.contains(customField.inputType)) {
                    if (customField.isVisible(customValues)) {
                        String fieldValue = customValues.get(customField.fieldSettingDescriptorId);
                        Integer textColor = null;

                        // Input types 3, 7 and 8 share option-list handling. A field with no
                        // options is skipped entirely rather than shown with its raw value.
                        if (customField.inputType == 3 ||
                                customField.inputType == 7 ||
                                customField.inputType == 8) {
                            Map<Integer, String> optionsMap = customField.getListValues();
                            if (optionsMap != null && !optionsMap.isEmpty()) {
                                fieldValue = customField.getOptionValueLabel(fieldValue);
                            } else {
                                continue;
                            }
                        } else if (customField.inputType == 4) {
                            // An unparseable or missing date keeps its raw string unchanged.
                            if (fieldValue != null) {
                                Date dateTime = SyncableEntity.parseDate(fieldValue);
                                if (dateTime != null) {
                                    // The date turns the warning colour only when it is already
                                    // past and the field is marked expirable; a past date on a
                                    // non-expirable field keeps the default colour.
                                    boolean isSelectedTimeExpired = DateUtil.now().after(dateTime);
                                    if (isSelectedTimeExpired && customField.isExpirable()) {
                                        textColor = ICAppearanceManager.getColor(R.color.ic_theme_default_warning_color);
                                    }
                                    fieldValue = sDateFormat.format(dateTime);
                                }
                            }
                        } else if (customField.inputType == 2) {
                            // The value is normalised to yes or no. For example, "true", "TRUE" or
                            // the localized yes word in any case become yes, while null, "false"
                            // and anything else become no.
                            fieldValue = Boolean.TRUE.toString().equalsIgnoreCase(fieldValue) ||
                                    LocalizationManager.getString(R.string.app_general_yes).equalsIgnoreCase(fieldValue)
                                    ? LocalizationManager.getString(R.string.app_general_yes)
                                    : LocalizationManager.getString(R.string.app_general_no);
                        }

                        // Passing false for skipEmpty means custom rows appear even when their
                        // value is empty.
                        TextViewFormItem textViewFormItem = addItem(customField.name, fieldValue, customField.displayOrder, customField.section, false);
                        if (textColor != null && textViewFormItem != null) {
                            textViewFormItem.getValueTextView().setTextColor(textColor);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates a new adapter on every rebuild and hides the whole block when there are no children.
     * getChildren must return a non-null list. The title comes from the SubContacts field settings
     * for entity type 0, and falls back to a localized default when those settings are missing.
     */
    private void addSubContactsInfo() {
        final List<DBCustomer> subCustomers = getCustomer().getChildren();
        SubContactsAdapter adapter = new SubContactsAdapter(subCustomers);
        boolean hasSubContacts = !subCustomers.isEmpty();
        mSubContactsInfoLayout.setVisibility(hasSubContacts ? View.VISIBLE : View.GONE);
        DBFormFieldSettings subContactField = DBFormFieldSettings.findCustomerFieldByDescriptorId(DBFormFieldSettings.CustomerFormField.SubContacts, 0);
        String subContactFieldName = subContactField != null ? subContactField.name : LocalizationManager.getString(R.string.sub_contact);
        mSubContactsTitleTextView.setText(subContactFieldName);
        mSubContactsRecyclerView.setAdapter(adapter);
    }

    /**
     * Returns null when no settings exist for the descriptor or their show flag is off. Otherwise
     * the row takes its name, order and section from the settings.
     */
    private TextViewFormItem addItem(DBFormFieldSettings.CustomerFormField descriptor, String value, int entityType) {
        DBFormFieldSettings formFieldSettings = DBFormFieldSettings.findCustomerFieldByDescriptorId(descriptor, entityType);
        if (formFieldSettings != null && formFieldSettings.show) {
            return addItem(formFieldSettings.name, value, formFieldSettings.displayOrder, formFieldSettings.section);
        }

        return null;
    }

    /**
     * Built-in rows drop empty values.
     */
    private TextViewFormItem addItem(String name, String value, Integer displayOrder, String section) {
        return addItem(name, value, displayOrder, section, true);
    }

    /**
     * Builds one row and appends it to its section's list. It returns null when the row is
     * skipped, so callers must null-check before styling the result.
     */
    private TextViewFormItem addItem(String name, String value, Integer displayOrder, String section, boolean skipEmpty) {
        // The anonymous subclass only swaps in the customer-detail row layout.
        TextViewFormItem textViewFormItem = new TextViewFormItem(getActivity(), null) {
            @Override
            protected int getLayoutResourceId() {
                return R.layout.form_item_text_view_customer_detail;
            }
        };

        if (TextUtils.isEmpty(value) && skipEmpty) {
            return null;
        }

        // Rows without a section are grouped under the localized General title.
        if (TextUtils.isEmpty(section)) {
            section = LocalizationManager.getString(R.string.general);
        }

        // The display order is stored in the view tag because renderSections' comparator reads it
        // back from there.
        textViewFormItem.setTag(displayOrder);
        textViewFormItem.setTitle(name);
        textViewFormItem.setValue(value);
        textViewFormItem.setTitleColor(getResources().getColor(R.color.text_title_light));

        List<TextViewFormItem> sectionItems;

        if (mSectionsMap.containsKey(section)) {
            sectionItems = mSectionsMap.get(section);
        } else {
            sectionItems = new ArrayList<>();
            mSectionsMap.put(section, sectionItems);
        }

        if (sectionItems != null) {
            sectionItems.add(textViewFormItem);
        }

        return textViewFormItem;
    }


    /**
     * Adds one inflated section per key to the content layout, then adds that section's rows.
     */
    private void renderSections() {
        List<String> keysList = new ArrayList<>(mSectionsMap.size());
        keysList.addAll(mSectionsMap.keySet());

        // The sort ignores case, so "General" comes before "notes", which comes before "Payments".
        Collections.sort(keysList, new Comparator<String>() {
            @Override
            public int compare(String name1, String name2) {
                return name1.compareToIgnoreCase(name2);
            }
        });

        for (String sectionName : keysList) {
            CustomerInfoSection infoSection = (CustomerInfoSection)LayoutInflater.from(getActivity()).inflate(R.layout.customer_info_section, mMainContentLayout, false);
            infoSection.setTitle(sectionName);
            infoSection.setTag(sectionName);
            mMainContentLayout.addView(infoSection);

            final List<TextViewFormItem> sectionItems = mSectionsMap.get(sectionName);

            if (sectionItems == null) {
                return;
            }

            // Items are ordered by their display order, kept in the view tag
            Collections.sort(sectionItems, new Comparator<TextViewFormItem>() {
                @Override
                public int compare(TextViewFormItem item1, TextViewFormItem item2) {
                    // Collections.sort is stable, so rows with equal orders, such as two
                    // Integer.MAX_VALUE rows, keep the order in which they were added.
                    Integer tag1 = getValidTag((Integer) item1.getTag());
                    Integer tag2 = getValidTag((Integer) item2.getTag());
                    return tag1.compareTo(tag2);
                }
            });

            for (TextViewFormItem item : sectionItems) {
                infoSection.addItem(item);
            }
        }
    }

    /**
     * A null tag maps to Integer.MAX_VALUE, so untagged rows sort last.
     */
    private Integer getValidTag(Integer tag) {
        return tag == null ? Integer.MAX_VALUE : tag;
    }

    @SuppressWarnings("SameParameterValue")
    private String loadContactPreference(DBCustomer customer) {
        if (customer.contactPreferenceId == null) {
            return null;
        }

        JSONArray list = AssetManager.loadJSONArray("contact_preferences.json");

        if (list == null) {
            return null;
        }

        for (int index = 0; index < list.length(); index++) {
            JSONObject item = list.optJSONObject(index);
            if (item != null && item.optInt("id") == customer.contactPreferenceId) {
                return item.optString("name");
            }
        }

        return null;
    }

    /**
     * Position 0 is always the header row, followed by one row per sub-contact. Because of this,
     * getItemCount is the list size plus one, and the row at position p shows list index p - 1.
     */
    private class SubContactsAdapter extends RecyclerView.Adapter<SubContactsAdapter.SubContactVH> {

        private static final int HEADER_VIEW_TYPE = 0;
        private static final int ITEM_VIEW_TYPE = 1;

        private final List<DBCustomer> mSubCustomers;

        private SubContactsAdapter(List<DBCustomer> subCustomers) {
            mSubCustomers = subCustomers;
        }

        @NonNull
        @Override
        public SubContactVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(
                    viewType == ITEM_VIEW_TYPE ? R.layout.item_sub_contact : R.layout.item_sub_contact_header,
                    parent, false);

            return new SubContactVH(view, viewType);
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;
        }

        @Override
        public void onBindViewHolder(@NonNull SubContactVH holder, int position) {
            if (getItemViewType(position) == ITEM_VIEW_TYPE) {
                // Position 0 is the header row
                final DBCustomer customer = mSubCustomers.get(position - 1);
                DBCustomer.Gender gender = customer.getGender();

                String unknownStr = LocalizationManager.getString(R.string.app_general_unknown);
                String fullName = NameFormatter.formatMaskedFullName(customer.firstName, customer.lastName);
                holder.nameButton.setText(fullName);
                holder.genderTextView.setText(gender != null ? gender.getName() : unknownStr);
                holder.dateOfBirthTextView.setText(customer.dateOfBirth != null ? sDateFormat.format(customer.dateOfBirth) : unknownStr);

                // Click handlers are attached only if a listener exists at bind time. The edit
                // button opens the edit dialog through this fragment's child manager.
                if (getListener() != null) {
                    holder.editButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CustomerEditDialog.show(customer, getChildFragmentManager());
                        }
                    });

                    holder.nameButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener is read again at click time, so a listener that has
                            // been cleared since binding is not called.
                            EventListener listener = getListener();
                            if (listener != null) {
                                listener.onNavigateToCustomer(customer);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            // For example, two sub-contacts give three rows. With none, the count is 1, but the
            // whole block is already hidden.
            return mSubCustomers.size() + 1;
        }

        /**
         * Header holders leave all fields null; only item holders look up their views.
         */
        class SubContactVH extends RecyclerView.ViewHolder {
            public final Button nameButton;
            public final TextView dateOfBirthTextView;
            public final TextView genderTextView;
            public final View editButton;

            public SubContactVH(View containerView, int viewType) {
                super(containerView);

                if (viewType == ITEM_VIEW_TYPE) {
                    nameButton = containerView.findViewById(R.id.nameButton);
                    dateOfBirthTextView = containerView.findViewById(R.id.birthDateTextView);
                    genderTextView = containerView.findViewById(R.id.genderTextView);
                    editButton = containerView.findViewById(R.id.editCustomerButton);
                } else {
                    nameButton = null;
                    dateOfBirthTextView = null;
                    genderTextView = null;
                    editButton = null;
                }
            }
        }
    }
}
