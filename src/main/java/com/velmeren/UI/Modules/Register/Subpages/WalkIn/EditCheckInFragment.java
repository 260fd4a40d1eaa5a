/*
 * Edits a walk-in check-in through a form with a service provider, a primary service plus up to
 * four extra service rows, and a check-in status. The owner sets the walk-in and the visibility
 * and PIN flags first; onCreateView binds the views, onViewCreated fills options, current values
 * and the title from those flags, and the owner later calls validate and then formToModel to write
 * the choices back. Extra service rows are tracked twice, as children of the additional-services
 * layout and as form items in a list, and both are kept in the same order so one index addresses
 * both. Choosing a provider can trigger a PIN prompt that clears the choice when it does not
 * succeed.
 */
package com.velmeren.UI.Modules.Register.Subpages.WalkIn;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.AppearanceManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EditCheckInFragment extends ICFragment implements Form.EventListener {
    private LinearLayout mAdditionalServicesLayout;
    private List<DBProductService> mServices;
    private View mAddServiceButton;
    private OptionFormItem mServiceFormItem;
    private OptionFormItem mProviderFormItem;
    private OptionFormItem mStatusFormItem;
    private Form mForm;
    /**
     * Cap on extra service rows, counted as children of mAdditionalServicesLayout; the primary
     * service item is not included.
     */
    private final int MAX_ADDITIONAL_SERVICES = 4;
    /**
     * Defaults: provider and services shown, status hidden, no PIN prompt, provider optional.
     */
    private boolean mShowProviders = true;
    private boolean mShowServices = true;
    private boolean mShowStatus = false;
    private boolean mAskPinOnProviderSelect = false;
    private boolean mProviderMandatory = false;
    private DBWalkInCustomer mWalkInCustomer;

    /**
     * Same order as the rows in mAdditionalServicesLayout, so removeService can remove the same
     * index from both.
     */
    private List<OptionFormItem> mAdditionServiceFormItems = new ArrayList();

    private View.OnClickListener mAddServiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addAdditionalService();
        }
    };

    public void setProvidersVisible(boolean showProviders) {
        mShowProviders = showProviders;
    }

    public void setServicesVisible(boolean showServices) {
        mShowServices = showServices;
    }

    public void setStatusVisible(boolean showStatus) {
        mShowStatus = showStatus;
    }

    public void setAskPinOnProviderSelect(boolean askPinOnProviderSelect) {
        mAskPinOnProviderSelect = askPinOnProviderSelect;
    }

    public void setProviderMandatory(boolean isMandatory) {
        mProviderMandatory = isMandatory;
    }

    public void setWalkInCustomer(DBWalkInCustomer walkInCustomer) {
        mWalkInCustomer = walkInCustomer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_check_in, container, false);

        mForm = (Form) v.findViewById(R.id.form);
        mProviderFormItem = (OptionFormItem) v.findViewById(R.id.service_provider_item);
        mServiceFormItem = (OptionFormItem) v.findViewById(R.id.service_item);
        mStatusFormItem = (OptionFormItem) v.findViewById(R.id.service_status_item);
        mAdditionalServicesLayout = (LinearLayout)v.findViewById(R.id.additional_services_layout);
        mAddServiceButton = v.findViewById(R.id.add_service_button);

        // When a provider is optional, the empty choice stays available so the selection can be
        // cleared.
        mProviderFormItem.setAlwaysShowEmptyValue(!mProviderMandatory);
        mAddServiceButton.setOnClickListener(mAddServiceClickListener);
        mForm.setListener(this);

        return v;
    }

    /**
     * Appends one service row and its form item, and hides the add button once the cap is reached;
     * for example, with three rows present a fourth is added and the button disappears.
     */
    private void addAdditionalService() {
        if (mAdditionalServicesLayout.getChildCount() >= MAX_ADDITIONAL_SERVICES) {
            return;
        }

        final View v = LayoutInflater.from(getActivity())
                .inflate(R.layout.item_addition_service, mForm, false);
        mAdditionalServicesLayout.addView(v);

        final View removeButton = v.findViewById(R.id.remove_addition_service);
        final OptionFormItem serviceFormItem = (OptionFormItem) v.findViewById(R.id.additional_service_item);
        // mServices is loaded in onViewCreated in the services branch; when services are hidden
        // the add button is gone, so no row gets here without it.
        serviceFormItem.setOptionsModels(mServices);
        mAdditionServiceFormItems.add(serviceFormItem);

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is looked up at click time because removing an earlier row shifts
                // the later ones.
                int index = mAdditionalServicesLayout.indexOfChild(v);
                removeService(index);
            }
        });

        if (mAdditionalServicesLayout.getChildCount() == MAX_ADDITIONAL_SERVICES) {
            mAddServiceButton.setVisibility(View.GONE);
        }
    }

    private void removeService(int index) {
        // Out-of-range positions are ignored, including the -1 that indexOfChild returns for a row
        // no longer in the layout.
        if (index < 0 || (mAdditionalServicesLayout.getChildCount() - 1) < index) {
            return;
        }

        mAdditionalServicesLayout.removeViewAt(index);
        mAdditionServiceFormItems.remove(index);
        // Dropping below the cap makes the add button usable again.
        if (mAdditionalServicesLayout.getChildCount() < MAX_ADDITIONAL_SERVICES) {
            mAddServiceButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAdditionalServicesLayout.setDividerDrawable(ICAppearanceManager.drawableFromCurrentTheme(android.R.attr.listDivider));

        // Without a walk-in the form keeps its default contents and the title is not set.
        if (mWalkInCustomer == null) {
            return;
        }

        // The title is assembled from the visible sections: both give "Select service provider and
        // service", providers alone "Select service provider", services alone "Select service".
        StringBuilder labelText = new StringBuilder("Select");
        if (mShowProviders) {
            final List<DBEmployee> providers = DBEmployee.getSalesPersons();
            mProviderFormItem.setOptionsModels(providers);
            mProviderFormItem.setDropDownItemDrawListener(new OptionFormItem.DropDownItemDrawListener() {
                @Override
                public void onDropDownItemDraw(View view, int position) {
                    // Placeholder option at position 0
                    if (position == 0)
                        return;

                    // Dropdown positions are shifted by one for the placeholder, so position 1
                    // draws providers.get(0).
                    DBEmployee employee = providers.get(position - 1);
                    // Availability is checked against the current time each time a row is drawn.
                    boolean isAvailable = employee.isAvailableAt(new Date());
                    String unavailableText = isAvailable ? "" : LocalizationManager.getString(R.string.provider_not_scheduled);

                    // Each row shows the name followed by a colored "not scheduled" note, which is
                    // empty for available providers.
                    String cellLabel = String.format("%s  <font color='%s'>%s<font>",
                        employee.fullName,
                        AppearanceManager.hexColorFromResource(R.color.text_title_light),
                        unavailableText);

                    TextView textView = (TextView) view.findViewById(android.R.id.text1);
                    textView.setText(Html.fromHtml(cellLabel), TextView.BufferType.SPANNABLE);
                }
            });
            // Preselects the provider already assigned to the walk-in.
            if (mWalkInCustomer.employeeId != null) {
                mProviderFormItem.setValue(DBEmployee.findById(DBEmployee.class, mWalkInCustomer.employeeId));
            }

            labelText.append(" service provider");
            if (mShowServices) {
                labelText.append(" and");
            }
        } else {
            mProviderFormItem.setHidden(true);
        }

        if (mShowServices) {
            // Offers the current services without an rmptProductTypeId, sorted by name.
            mServices =
                DBProductService.getCurrentServicesSelection()
                    .and("rmptProductTypeId is NULL")
                    .orderBy("name ASC")
                    .execute();

            mServiceFormItem.setOptionsModels(mServices);

            // The first saved id fills the primary item and each later id gets its own extra row;
            // ids [7, 9, 12] put 7 in the primary item and 9 and 12 in two rows.
            List<Integer> serviceIds = mWalkInCustomer.getServicesIds();
            for (int i = 0; i < serviceIds.size(); i++) {
                if (i == 0) {
                    DBProductService service = DBProductService.findById(DBProductService.class, serviceIds.get(i));
                    mServiceFormItem.setValue(service);
                } else {
                    showAdditionalService(serviceIds.get(i));
                }
            }

            labelText.append(" service");
        } else {
            // The add button is hidden too, so no extra rows can be created for a hidden section.
            mServiceFormItem.setHidden(true);
            mAddServiceButton.setVisibility(View.GONE);
        }

        if (mShowStatus) {
            // Editing status replaces whatever title was built above.
            labelText = new StringBuilder("Edit check-in");
            mStatusFormItem.setOptionsModels(DBWalkInCustomer.CheckInStatus.getStatusesListForDisplay());
            // Converts the stored status id into the enum used as the option value.
            DBWalkInCustomer.CheckInStatus status = DBWalkInCustomer.CheckInStatus.fromWalkInStatus(mWalkInCustomer.status);
            mStatusFormItem.setValue(status);
        } else {
            mStatusFormItem.setHidden(true);
        }

        getNavigationItem().setTitle(labelText);
    }

    /**
     * Depends on addAdditionalService appending its form item to the end of the list, so the last
     * item is the row just added.
     */
    public void showAdditionalService(int serviceId) {
        addAdditionalService();
        DBProductService service = DBProductService.findById(DBProductService.class, serviceId);
        mAdditionServiceFormItems.get(mAdditionServiceFormItems.size() - 1).setValue(service);
    }

    /**
     * Checks the provider only when it is mandatory and visible, and the primary service whenever
     * it is visible; the first failure is marked and reported. Extra rows are not checked because
     * formToModel skips empty ones.
     */
    public boolean validate() {
        if (mProviderMandatory && !mProviderFormItem.isHidden() && mProviderFormItem.getValue() == null) {
            mProviderFormItem.showFailedValidationState();
            return false;
        }

        if (!mServiceFormItem.isHidden() && mServiceFormItem.getValue() == null) {
            mServiceFormItem.showFailedValidationState();
            return false;
        }

        return true;
    }

    /**
     * Writes back only the sections that were shown, so hidden fields keep the walk-in's existing
     * values. Only the linked appointment is saved here.
     */
    public DBWalkInCustomer formToModel() {
        if (mShowProviders) {
            // An empty provider selection stores null and clears the assignment.
            mWalkInCustomer.employeeId = getEntityValueId(mProviderFormItem);
            // Keeps the linked appointment's employee in step with the walk-in's new provider.
            DBBooking appointment = mWalkInCustomer.getAppointment();
            if (appointment != null) {
                appointment.setEmployee(mWalkInCustomer.getEmployee());
                appointment.saveWithoutRelations();
            }
        }

        if (mShowServices) {
            // Ids are ordered primary first, then rows top to bottom; empty selections are skipped
            // and repeated services are kept.
            List<Integer> serviceIds = new ArrayList<>();
            Integer selectedServiceId = getEntityValueId(mServiceFormItem);
            if (selectedServiceId != null) {
                serviceIds.add(selectedServiceId);
            }

            for (OptionFormItem serviceFormItem : mAdditionServiceFormItems) {
                Integer serviceId = getEntityValueId(serviceFormItem);
                if (serviceId != null) {
                    serviceIds.add(serviceId);
                }
            }

            mWalkInCustomer.setServicesIds(serviceIds);
        }

        if (mShowStatus) {
            DBWalkInCustomer.CheckInStatus status = (DBWalkInCustomer.CheckInStatus) mStatusFormItem.getValue();
            // serviceStartDate is stamped only when this edit moves a checked-in walk-in into
            // service; the new status is written only after this check.
            if (mWalkInCustomer.status == DBWalkInCustomer.CheckInStatus.CheckedIn.getStatusId()
                    && status == DBWalkInCustomer.CheckInStatus.InService) {
                mWalkInCustomer.serviceStartDate = DateUtil.sqlNow();
            }

            mWalkInCustomer.status = status.getStatusId();
        }

        return mWalkInCustomer;
    }

    /**
     * Option values are read as SyncableEntity so providers and services share one lookup; no
     * selection gives null.
     */
    private Integer getEntityValueId(OptionFormItem formItem) {
        SyncableEntity entity = (SyncableEntity) formItem.getValue();
        return entity == null ? null : entity.id;
    }

    @Override
    public void onFormItemValueChanged(FormItem formItem, Object value) {
        // The PIN prompt targets the chosen employee, and the same runnable is passed for the last
        // two callbacks, so either of them clears the provider selection.
        if (mAskPinOnProviderSelect && value instanceof DBEmployee) {
            DBEmployee employee = (DBEmployee) value;
            Runnable clearProviderRunnable = new Runnable() {
                @Override
                public void run() {
                    mProviderFormItem.setValue(null);
                }
            };
            PincodeDialog.authorizeAsEmployee(
                    employee,
                    R.string.enter_service_providers_password,
                null, clearProviderRunnable, clearProviderRunnable);
        }
    }

    /**
     * Nothing needs to happen when editing starts.
     */
    @Override
    public void onFormItemStartEditing(FormItem formItem) {

    }
}
