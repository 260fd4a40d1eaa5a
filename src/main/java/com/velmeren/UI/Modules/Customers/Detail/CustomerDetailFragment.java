/*
 * Shows one customer's details as a header plus a tab strip of sub-pages, and runs the actions
 * offered from the customer menu. The customer is pushed in through setCustomer, which hands it to
 * every sub-page fragment and refreshes the header, the tabs and any pending tab selection.
 * Broadcasts about changed companies, customers, bookings, form settings or permissions reload the
 * customer from the database and feed it back through the same path. Sub-pages are built once in
 * onCreate in the same order as the Subpage enum, so a tab's Subpage tag indexes straight into
 * that list by ordinal. Menu actions open dialogs or edit screens, broadcast module switches with
 * the customer attached, or start server tasks whose callbacks report through alert dialogs.
 */
package com.velmeren.UI.Modules.Customers.Detail;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.TextView;

import androidx.legacy.app.FragmentStatePagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.google.common.collect.ImmutableList;
import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingHeader;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBCustomerNoteType;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Devices.TransactionInfo;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.IntentActionsGroup;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.PrepaidAccountHelper;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Managers.CustomerSyncManager;
import com.velmeren.Syncronization.Specific.AppointmentStatisticGetTask;
import com.velmeren.Syncronization.Specific.CreditCardTokenPutTask;
import com.velmeren.Syncronization.Specific.CreditCards.GetWebPaymentFragmentUrlTask;
import com.velmeren.Syncronization.Specific.CustomerBonuses.AddBonusAmountTask;
import com.velmeren.Syncronization.Specific.CustomerBonuses.GetBonusAmountTask;
import com.velmeren.Syncronization.Specific.SingleCustomerPutTask;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerAppointmentsSubFragment;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerDiscountsProgressFragment;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerInfoFragment;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerMembershipsSubFragment;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerNotesFragment;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerOrderItemsFragment;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerPrepaidPackagesSubFragment;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerReceiptsFragment;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerSubPageFragment;
import com.velmeren.UI.Modules.Customers.Edit.CustomerEditDialog;
import com.velmeren.UI.Modules.Customers.Notes.CustomerNoteEditFragment;
import com.velmeren.UI.Modules.Customers.Notes.CustomerNotesListFragment;
import com.velmeren.UI.Modules.Register.Subpages.Customer.CustomerEditFormHelper;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.HouseAccountFragment;
import com.velmeren.UI.RootPage.Info.InfoWebView.AddCreditCardOnlineDialog;
import com.velmeren.UI.RootPage.Info.InfoWebView.ViewSubscriptionDialog;
import com.velmeren.UI.RootPage.Info.InfoWebView.ViewWaiverDialog;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Controls.FranposCamera;
import com.velmeren.UI.Shared.Controls.ICViewPager;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.AssetManager;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.UI.Components.ImageTextPlaceholderView;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import com.velmeren.DB.Models.DBOrder;
//==============================================================================
// Customer Details
//

@SuppressWarnings("ALL")
public class CustomerDetailFragment extends ICFragment implements
        CustomerMenuPopUpWindow.EventListener, CustomerNotesListFragment.EventListener,
        CustomerInfoFragment.EventListener, AddCreditCardOnlineDialog.AddCreditCardOnlineCallback, FranposCamera.CameraCallback {

    //==============================================================================================
    // EventListener interface

    public interface EventListener extends ICFragment.EventListener {

        /**
         * Raised when the parent-name button or the info sub-page asks to show another customer;
         * this fragment only passes the request on.
         */
        void onNavigateToCustomer(DBCustomer customer);

        /**
         * Raised when a data-change broadcast arrives while the held customer is flagged as
         * deleted.
         */
        void onCustomerDeleted();

        /**
         * Raised when a house-account operation started from the menu creates an order item for
         * the customer.
         */
        void onOrderItemCreated(DBCustomer customer, DBOrderItem orderItem);
    }

    /**
     * Length of the appointment statistic period. It is passed to AppointmentStatisticGetTask and
     * also printed as the last value of the statistic message, so the request and the text always
     * use the same number.
     */
    private static final int PERIOD_IN_MONTS = 6;

    //==============================================================================================
    // Private members

    private DBCustomer mCustomer;
    /**
     * Parent of the shown customer, refreshed in invalidateView and null for a customer without
     * one; the parent-name button navigates to it.
     */
    private DBCustomer mParentCustomer;

    /**
     * Holds one fragment per Subpage, filled in onCreate in enum order. Index i must stay the
     * fragment for the i-th Subpage constant, because the pager looks fragments up by ordinal;
     * adding a Subpage means adding its fragment in setupSubPages at the same position.
     */
    private List<CustomerSubPageFragment> mSubPages = new ArrayList<>();

    private View mMenuButton;
    /**
     * Root view, inflated once and kept across onCreateView calls, so lookups and listeners are
     * wired only the first time. While it is null, invalidateView does nothing.
     */
    private View mView;

    private TabLayout mTabLayout;
    private ICViewPager mViewPager;

    private TextView mCustomerNameTextView;
    private Button mParentNameButton;

    private TextView mCustomerPhoneTextView;
    private Button mReloadButton;

    private TextView mCustomerCreditTextView;
    private TextView mCustomerCreditTitleTextView;
    private ViewGroup mCustomerCreditLayout;
    private TextView mCustomerRewardTextView;
    private ViewGroup mCustomerRewardLayout;
    private TextView mCustomerApptsStatisticTextView;
    private ViewGroup mCustomerApptsStatisticLayout;
    private ImageTextPlaceholderView mCustomerIcon;

    /**
     * Non-null only while a card tokenization on the payment device is running;
     * requestAddCardOnPAX refuses to start another until the completion listener clears it.
     */
    private ProgressDialog mCardTokenizationDialog;

    /**
     * Tab waiting to be selected. It is kept until selectInitialTab finds a matching tab on a
     * resumed view, then reset to null; a value whose tab is hidden stays pending.
     */
    private Subpage mSubpageToSelect = null;

    private HouseAccountFragment.FormMode mHouseAccountMode;
    private HouseAccountFragment.FormMode mPreviousHouseAccountMode;
    private CustomerEditFormHelper mEditFormHelper;
    private FranposCamera mFranposCamera;

    /**
     * When true the tab strip is hidden, but the pager and its pages are still rebuilt as usual.
     */
    private boolean mHideSubPagesTabs = false;

    /**
     * Statistic request currently in flight; a new request stops the previous one before starting,
     * and the callback clears it.
     */
    private AppointmentStatisticGetTask mAppointmentStatisticGetTask = null;
    /**
     * Set when the camera permission is requested from the avatar. The permission receiver opens
     * the camera only while this is set, and clears it once permission is granted.
     */
    boolean isCameraOpenRequested = false;

    //==============================================================================================
    // Subpage enum

    public enum Subpage {
        /**
         * Declaration order matters: each constant's ordinal is the index of its fragment in
         * mSubPages, so reordering constants without reordering setupSubPages shows the wrong
         * page.
         */
        Info, Receipts, Orders, Notes, Appointments, Membership, Packages, DiscountProgress
    }

    //==============================================================================================
    // ViewPageAdapter

    final class PageAdapter extends FragmentStatePagerAdapter {
        /**
         * Pages live in this fragment's child fragment manager, which updateTabsSettings passes
         * in.
         */
        public PageAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Maps a pager position to a fragment through the tab at that position. Positions count
         * only visible tabs, so a position is not an ordinal: with Receipts and Orders hidden,
         * position 1 is the Notes tab, whose ordinal 3 picks the notes fragment. A missing or
         * untagged tab yields null.
         */
        @Override
        public Fragment getItem(int position) {
            TabLayout.Tab tab = mTabLayout.getTabAt(position);
            if (tab == null) {
                return null;
            }

            final Subpage subpage = (Subpage)tab.getTag();
            if (subpage != null) {
                return getSubPages().get(subpage.ordinal());
            }
            return null;
        }

        /**
         * Returning null means no page state is saved along with the pager.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        /**
         * The page count follows the live tab count, which is why updateTabsSettings detaches the
         * adapter before changing the tabs.
         */
        @Override
        public int getCount() {
            return mTabLayout.getTabCount();
        }
    }

    //==============================================================================================
    // OnTabChangeListener

    public static class OnTabChangeListener extends TabLayout.ViewPagerOnTabSelectedListener {
        /**
         * Owning fragment, read for its statistic views and asked to fetch statistics.
         */
        private final CustomerDetailFragment mCustomerDetailFragment;

        /**
         * The base listener switches the given pager to the position of the selected tab.
         */
        public OnTabChangeListener(ICViewPager viewPager, CustomerDetailFragment customerDetailFragment) {
            super(viewPager);
            mCustomerDetailFragment = customerDetailFragment;
        }

        /**
         * Keeps the base pager switching, then shows the statistic row only while the Appointments
         * tab is selected and asks for fresh figures each time that tab is picked. When the
         * Appointments tab is hidden, getTabForSubpage returns null, no tab compares equal, and
         * the row stays gone.
         */
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            super.onTabSelected(tab);
            final TabLayout.Tab appointmentsTab = mCustomerDetailFragment.getTabForSubpage(Subpage.Appointments);
            final boolean isAppointmentsTabSelected = appointmentsTab == tab;
            mCustomerDetailFragment.mCustomerApptsStatisticLayout.setVisibility(isAppointmentsTabSelected ? View.VISIBLE : View.GONE);

            if (isAppointmentsTabSelected) {
                mCustomerDetailFragment.requestAppointmentStatistic();
            }
        }
    }

    //==============================================================================================
    // Public methods

    @Override
    public void onNavigateToCustomer(DBCustomer customer) {
        // Passes a navigation request from the info sub-page on to this fragment's own listener;
        // nothing happens while no listener is attached.
        EventListener listener = getListener();
        if (listener != null) {
            listener.onNavigateToCustomer(customer);
        }
    }

    /**
     * Returns the live list itself; callers index it by Subpage ordinal.
     */
    public List<CustomerSubPageFragment> getSubPages() {
        return mSubPages;
    }

    public Subpage getSubpageToSelect() {
        return mSubpageToSelect;
    }

    /**
     * Only records the choice; selectInitialTab applies it later.
     */
    public void setSubpageToSelect(Subpage subpageToSelect) {
        mSubpageToSelect = subpageToSelect;
    }

    /**
     * Stores the flag and rebuilds the tabs at once if the view exists; otherwise the flag takes
     * effect at the next rebuild.
     */
    public void hideSubPagesTabs(boolean hideSubPagesTabs) {
        mHideSubPagesTabs = hideSubPagesTabs;

        updateTabsSettings();
    }

    /**
     * Rebuilds the tab strip from the current customer, company and customer form-field settings,
     * and is skipped before the view exists or without a customer. Info is always present, while
     * sub-contacts (customers with a parent) never get Receipts, Membership, Packages or Discount
     * progress tabs.
     */
    private void updateTabsSettings() {
        if (mTabLayout == null) {
            return;
        }

        DBCustomer customer = getCustomer();
        if (customer == null) {
            return;
        }

        mTabLayout.setVisibility(mHideSubPagesTabs ? View.GONE : View.VISIBLE);

        DBCompany company = DBCompany.currentCompany();

        // A customer without a parent counts as a parent here, so family heads and standalone
        // customers are treated alike.
        boolean isParent = !customer.hasParent();

        DBFormFieldSettings noteFieldSetting = DBFormFieldSettings.findCustomerFieldByDescriptorId(DBFormFieldSettings.CustomerFormField.Notes, 0);
        DBFormFieldSettings appointmentsFieldSetting = DBFormFieldSettings.findCustomerFieldByDescriptorId(DBFormFieldSettings.CustomerFormField.Appointments, 0);
        DBFormFieldSettings receiptsFieldSettings = DBFormFieldSettings.findCustomerFieldByDescriptorId(DBFormFieldSettings.CustomerFormField.Receipts, 0);

        // A missing form-field setting hides its tab just as a setting with show set to false
        // does.
        boolean showNotes = ((noteFieldSetting != null) && noteFieldSetting.show);
        boolean showReceipts = isParent && ((receiptsFieldSettings != null) && receiptsFieldSettings.show);
        // Orders reuse the receipts setting but, unlike Receipts, are also shown for sub-contacts.
        boolean showOrders = (receiptsFieldSettings != null) && receiptsFieldSettings.show;
        // Appointments need both the field setting and a register app configuration; the company
        // checks below can only narrow this further.
        boolean showAppointments = ((appointmentsFieldSetting != null) && appointmentsFieldSetting.show) & Settings.isRegisterAppConfig();
        boolean showMembership = false;
        boolean showPackages = false;
        // Discount progress also needs at least one discount with progress tracking enabled.
        boolean showDiscountProgress = isParent && !DBDiscount.getDiscountsWithProgressTrackingEnabled().isEmpty();

        // Without a current company, Appointments keeps the value computed above, while Membership
        // and Packages stay hidden.
        if (company != null) {
            showAppointments = showAppointments & company.bookingEnabled & (company.getBusinessType() != DBCompany.BusinessType.QuickServiceRestaurant);
            showMembership = isParent && company.enableMembership;
            showPackages = isParent && company.enableKitPrepaidPackage;
        }

        // Detaching the adapter before removing tabs keeps the pager from reading a count or pages
        // while the tab list changes; a fresh adapter is attached once every tab exists.
        mViewPager.setAdapter(null);
        mTabLayout.removeAllTabs();

        // A configured field setting supplies its own name as the tab title; otherwise the
        // localized default is used.
        String receiptsTabTitle = (receiptsFieldSettings == null) ? LocalizationManager.getString(R.string.register_receipts) : receiptsFieldSettings.name;
        String ordersTabTitle = LocalizationManager.getString(R.string.register_subpage_orders_item);
        String notesTabTitle = (noteFieldSetting == null) ? LocalizationManager.getString(R.string.notes) : noteFieldSetting.name;
        String appointmentsTabTitle = (appointmentsFieldSetting == null) ? LocalizationManager.getString(R.string.appointments) : appointmentsFieldSetting.name;
        String membershipTitle = LocalizationManager.getString(R.string.memberships);
        String packagesTitle = LocalizationManager.getString(R.string.prepaid_orders);
        String discountProgressTabTitle = LocalizationManager.getString(R.string.discounts_progress);

        // Tabs are added in enum order and only when visible, so tab positions form a compacted
        // subset of the ordinals.
        initTab(Subpage.Info, R.string.ic_person, LocalizationManager.getString(R.string.info), true);
        initTab(Subpage.Receipts, R.string.ic_receipt, receiptsTabTitle, showReceipts);
        initTab(Subpage.Orders, R.string.ic_library_books, ordersTabTitle, showOrders);
        initTab(Subpage.Notes, R.string.ic_description, notesTabTitle, showNotes);
        initTab(Subpage.Appointments, R.string.ic_event, appointmentsTabTitle, showAppointments);
        initTab(Subpage.Membership, R.string.ic_card_membership, membershipTitle, showMembership);
        initTab(Subpage.Packages, R.string.ic_card_membership, packagesTitle, showPackages);
        initTab(Subpage.DiscountProgress, R.string.ic_loyalty, discountProgressTabTitle, showDiscountProgress);

        // A new adapter instance makes the pager load pages for the rebuilt tab set.
        mViewPager.setAdapter(new PageAdapter(getChildFragmentManager()));

        // The tabs were just recreated with the plain notes glyph, so the alert state has to be
        // applied again.
        invalidateNotesTabAlertIcon();
    }

    @Override
    public EventListener getListener() {
        // Narrows the base listener to this fragment's EventListener; the attached listener must
        // implement it or the cast throws.
        return (EventListener) super.getListener();
    }

    public DBCustomer getCustomer() {
        return mCustomer;
    }

    public void setCustomer(DBCustomer customer) {
        // Counts as a change when either side is null or the mobile ids differ, so the same
        // customer reloaded from the database keeps the current tab.
        boolean customerChanged = (mCustomer == null) || (customer == null) || !mCustomer.mobileId.equals(customer.mobileId);
        mCustomer = customer;

        // Every sub-page receives the new object, null included.
        for (CustomerSubPageFragment subPageFragment : getSubPages()) {
            subPageFragment.setCustomer(mCustomer);
        }

        // A different customer starts again on the Info tab; an update of the same customer only
        // refreshes the header.
        if (customerChanged) {
            setSubpageToSelect(Subpage.Info);
            invalidateViewAndSelectInitialTab();
        } else {
            invalidateView();
        }
    }

    //==============================================================================================
    // Fragment lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sub-pages are created here, once per fragment instance and before any view exists;
        // setupSubPages hands them any customer that setCustomer stored earlier.
        super.onCreate(savedInstanceState);

        setupSubPages();
        // The edit form helper serves both the profile edit and the missing-phone path of the
        // house account operations.
        mEditFormHelper = new CustomerEditFormHelper(getNavigationFragment());
    }

    /**
     * When the fragment comes back, the view inflated earlier is refreshed and returned instead of
     * rebuilt. The first call inflates the layout, binds the fields and listeners, and links the
     * tab strip to the pager.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView != null) {
            invalidateViewAndSelectInitialTab();
            return mView;
        }

        mView = inflater.inflate(R.layout.fragment_customer_detail, container, false);

        // Initialize UI components in the top bar
        mCustomerCreditLayout = mView.findViewById(R.id.customer_credit_layout);
        mCustomerNameTextView = mView.findViewById(R.id.customer_detail_name);
        mParentNameButton = mView.findViewById(R.id.parent_firstname);
        mCustomerPhoneTextView = mView.findViewById(R.id.customer_phone);
        mCustomerCreditTitleTextView = mView.findViewById(R.id.customer_credit_title);
        mCustomerCreditTextView = mView.findViewById(R.id.customer_credit);
        mCustomerRewardLayout = mView.findViewById(R.id.customer_reward_layout);
        mCustomerRewardTextView = mView.findViewById(R.id.customer_reward);
        mCustomerApptsStatisticLayout = mView.findViewById(R.id.customer_statistic_layout);
        mCustomerApptsStatisticTextView = mView.findViewById(R.id.customer_statistic);
        mCustomerIcon = mView.findViewById(R.id.customer_detail_icon);
        mMenuButton = mView.findViewById(R.id.customer_menu);
        mReloadButton = mView.findViewById(R.id.reload_button);
        // Reload downloads this customer again from the server.
        mReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadCustomer();
            }
        });

        mMenuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CustomerDetailFragment.this.showCustomerMenu();
            }
        });

        // Tapping the avatar takes a photo. An unavailable camera only shows a toast, a granted
        // permission opens the camera at once, and a missing permission is requested and completed
        // later in permissionGrantedReceiver.
        mCustomerIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!FranposCamera.isAvailable(getActivity())) {
                    ICAlertDialog.toastMessage(R.string.camera_not_available);
                    return;
                }
                if (FranposCamera.hasCameraPermission(getActivity())) {
                    mFranposCamera = new FranposCamera(mView.getContext(), CustomerDetailFragment.this, CustomerDetailFragment.this);
                    mFranposCamera.show();
                } else {
                    FranposCamera.requestCameraPermission(getActivity());
                    isCameraOpenRequested = true;
                }

            }
        });

        // mParentCustomer is whatever invalidateView found last; the button is visible only when
        // that was non-null.
        mParentNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventListener listener = getListener();
                if (listener != null) {
                    listener.onNavigateToCustomer(mParentCustomer);
                }
            }
        });

        // Initialize tabs
        mTabLayout = mView.findViewById(R.id.customer_detail_tab_layout);
        mViewPager = mView.findViewById(R.id.pager);
        // Registered before the first tab rebuild, so tab selections made during it already switch
        // the pager and toggle the statistic row.
        mTabLayout.addOnTabSelectedListener(new OnTabChangeListener(mViewPager, this));

        invalidateViewAndSelectInitialTab();

        return mView;
    }

    /**
     * Camera results come back through the fragment, so they are handed to the camera helper that
     * started them, if one was created.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mFranposCamera != null) {
            mFranposCamera.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called by the camera with the captured bitmap and its URL, and ignored when either is
     * missing or no customer is shown. The avatar shows the URL at once, and the customer keeps
     * both the URL and a Base64 copy of the bitmap, marked as updated and saved without related
     * records.
     */
    @Override
    public void onPhotoTaken(Bitmap imageBitmap, String imageUrl) {
        DBCustomer customer = getCustomer();

        if (customer == null || imageUrl == null || imageBitmap == null) {
            return;
        }

        mCustomerIcon.getImageView().setImageUrl(imageUrl, ImageLoadingManager.getImageLoader());

        customer.imageUrl = imageUrl;
        customer.imageData = AssetManager.toBase64(imageBitmap);
        customer.markAsUpdated();
        customer.saveWithoutRelations();
    }

    /**
     * Downloads the current customer again by server id and refreshes the header when it arrives.
     * It refuses with an error toast while anyChangedFamilyMembers(false) is true.
     */
    private void reloadCustomer() {
        DBCustomer customer = getCustomer();
        if (customer == null) {
            return;
        }

        if (customer.anyChangedFamilyMembers(false)) {
            ICAlertDialog.toastError(LocalizationManager.getString(R.string.error_customer_is_updated));
            return;
        }

        // One full turn per second, repeated until stopAnimation cancels it, pivoting near the
        // button centre at 0.49 by 0.5 of its own size.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.49f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(1000);
        rotate.setInterpolator(new LinearInterpolator());

        mReloadButton.startAnimation(rotate);

        Callback callback = new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // The change broadcast goes out even when this view is gone, so other listeners
                // still hear of it; the header refreshes only while the view exists.
                IntentBuilder.dataDidChange(DBCustomer.class).broadcast();
                if (getView() == null) {
                    return;
                }

                invalidateView();
                stopAnimation();
            }

            @Override
            public void onError(Exception e) {
                // A failure after the view is gone is dropped; otherwise it is reported and the
                // spinner stopped.
                if (getView() == null) {
                    return;
                }

                ICAlertDialog.reportException(e);

                stopAnimation();
            }
        };

        CustomerSyncManager.downloadCustomers(ImmutableList.of(customer.id), callback);
    }

    /**
     * Does nothing before the view exists or when no animation is attached.
     */
    private void stopAnimation() {
        if (mReloadButton != null && mReloadButton.getAnimation() != null) {
            mReloadButton.getAnimation().cancel();
        }
    }

    //==============================================================================================
    // Private methods

    private void showCustomerMenu() {
        // Opens the menu over its own button: the negative y offset, equal to the button height,
        // lifts the dropdown from below the button up to its top edge. Choices come back through
        // the EventListener callbacks further down.
        CustomerMenuPopUpWindow menuPopupWindow = new CustomerMenuPopUpWindow(getActivity(), getCustomer());
        menuPopupWindow.setListener(this);
        menuPopupWindow.showAsDropDown(mMenuButton, 0, -mMenuButton.getHeight());
    }

    /**
     * Fills mSubPages in exactly the Subpage enum order. The info page gets this fragment as its
     * listener, and the notes page gets it both as notes listener and as general listener.
     */
    private void setupSubPages() {
        CustomerInfoFragment infoFragment = new CustomerInfoFragment();
        infoFragment.setListener(this);
        getSubPages().add(infoFragment);
        getSubPages().add(new CustomerReceiptsFragment());
        getSubPages().add(new CustomerOrderItemsFragment());
        CustomerNotesFragment notesFragment = new CustomerNotesFragment();
        notesFragment.setNotesListener(this);
        notesFragment.setListener(this);
        getSubPages().add(notesFragment);
        getSubPages().add(new CustomerAppointmentsSubFragment());
        getSubPages().add(new CustomerMembershipsSubFragment());
        getSubPages().add(new CustomerPrepaidPackagesSubFragment());
        getSubPages().add(new CustomerDiscountsProgressFragment());

        // Hands over a customer set before onCreate, or null.
        for (CustomerSubPageFragment subPageFragment : getSubPages()) {
            subPageFragment.setCustomer(getCustomer());
        }
    }

    /**
     * Shows a warning glyph in the warning colour on the Notes tab while the customer has alerts,
     * and the plain notes glyph otherwise. Does nothing when the Notes tab is hidden or has no
     * custom view.
     */
    protected void invalidateNotesTabAlertIcon() {
        final DBCustomer customer = this.getCustomer();
        TabLayout.Tab notesTab = getTabForSubpage(Subpage.Notes);
        if (notesTab != null && customer != null) {
            View tabView = notesTab.getCustomView();
            if (tabView == null) {
                return;
            }
            boolean hasAlert = customer.hasAlerts;
            MaterialGlyphView tabIcon = tabView.findViewById(R.id.tab_icon);
            tabIcon.setText(hasAlert ? R.string.ic_warning : R.string.ic_description);
            tabIcon.setTextColor(getResources().getColor(hasAlert ? R.color.ic_theme_default_warning_color : R.color.ic_theme_default_text_color));
        }
    }

    /**
     * Creates a tab only when visible, so a hidden subpage has no tab at all and getTabForSubpage
     * returns null for it. The Subpage tag set here is what the adapter and the tab lookup read.
     */
    protected void initTab(Subpage subpage, int iconResId, String title, boolean isVisible) {
        if (!isVisible) return;

        TabLayout.Tab tab = mTabLayout.newTab();
        tab.setCustomView(R.layout.tab_customer_details);
        View tabView = tab.getCustomView();
        if (tabView == null) {
            return;
        }
        MaterialGlyphView tabIcon = tabView.findViewById(R.id.tab_icon);
        TextView tabNameTV = tabView.findViewById(R.id.tab_name);
        tabIcon.setText(iconResId);
        tabNameTV.setText(title);
        tab.setTag(subpage);

        mTabLayout.addTab(tab);
    }

    //==============================================================================================
    // ICFragment overrides

    @Override
    public void onResume() {
        // Each resume refreshes header and tabs and applies any pending tab choice, such as Notes
        // after returning from the note editor.
        super.onResume();
        invalidateViewAndSelectInitialTab();
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        // Called with true to register and false to unregister, so both receivers are added and
        // removed together. The permission result is observed as a sticky broadcast, so a result
        // sent while this fragment was not listening is still delivered when it registers.
        super.observeBroadcasts(observe);

        IntentActionsGroup actionsGroup = new IntentActionsGroup();
        actionsGroup.addActions(IntentActionsGroup.USER_ACCESS_PERMISSION_CHANGE_GROUP);
        actionsGroup.addActions(SyncableEntity.getDataDidChangeEventName(DBCompany.class),
                SyncableEntity.getDataDidChangeEventName(DBCustomer.class),
                SyncableEntity.getDataDidChangeEventName(DBBooking.class),
                SyncableEntity.getDataDidChangeEventName(DBFormFieldSettings.class));

        BroadcastManager.observeBroadcasts(observe, mModulesRelatedDataDidChangeReceiver, actionsGroup.toArray());
        BroadcastManager.observeStickyBroadcast(observe, "RUNTIME_PERMISSION_GRANTED", permissionGrantedReceiver);
    }

    /**
     * Only scrolls the root view back to its origin; tabs and customer stay as they are.
     */
    public void resetToInitialState() {
        if (getView() != null) {
            getView().scrollTo(0, 0);
        }
    }

    //==============================================================================================
    // UI Fields initialization

    private void invalidateView() {
        // Refreshes the header for the current customer. Without one, the whole view is hidden and
        // the navigation bar's right button disabled; the fields are filled only when a company
        // exists as well.
        if (mView == null) {
            return;
        }

        DBCustomer customer = getCustomer();
        DBCompany company = DBCompany.currentCompany();

        boolean contentAvailable = customer != null;

        mView.setVisibility(contentAvailable ? View.VISIBLE : View.GONE);

        Button rightButton = getNavigationItem().getRightButton();
        if (rightButton != null) {
            rightButton.setEnabled(customer != null);
        }

        if (contentAvailable && company != null) {
            // 15: permission to show sensitive customer data
            boolean hideSensitiveData = DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.VIEW_CUSTOMER) == false;

            // Without the view-customer permission, the name is built with its sensitive parts
            // hidden.
            mCustomerNameTextView.setText(customer.getFullName(hideSensitiveData, false));

            // Hidden first so a previous customer's parent link does not linger when the new
            // customer has none.
            mParentNameButton.setVisibility(View.GONE);
            mParentCustomer = customer.getParentCustomer();
            if (mParentCustomer != null) {
                mParentNameButton.setVisibility(View.VISIBLE);
                // Only the parent's first name is shown, in parentheses after a leading space.
                mParentNameButton.setText(String.format(" (%s)", mParentCustomer.firstName));
            }

            String contactInfo = customer.getContactInfo(hideSensitiveData);
            mCustomerPhoneTextView.setText(contactInfo);

            String balanceAmount = "";

            mCustomerCreditLayout.setVisibility(TextUtils.isEmpty(balanceAmount) ? View.GONE : View.VISIBLE);
            // A negative balance gets the balance title; zero or positive gets the store credit
            // title.
            mCustomerCreditTitleTextView.setText(customer.balance < 0 ? R.string.customer_balance : R.string.payment_method_StoreCredit);
            mCustomerCreditTextView.setText(balanceAmount);

            String rewardAmount = "";
            mCustomerRewardLayout.setVisibility(TextUtils.isEmpty(rewardAmount) ? View.GONE : View.VISIBLE);
            mCustomerRewardTextView.setText(rewardAmount);

            // Reload is offered only for customers that are already synced.
            mReloadButton.setVisibility(customer.isSynced() ? View.VISIBLE : View.GONE);
            loadCustomerAvatar(customer);
            invalidateNotesTabAlertIcon();
        }
    }

    /**
     * Order matters: the header is filled first, then the tabs are rebuilt, and only then can the
     * pending tab be found and selected.
     */
    private void invalidateViewAndSelectInitialTab() {
        invalidateView();
        updateTabsSettings();
        selectInitialTab();
    }

    /**
     * Applies mSubpageToSelect only on a resumed fragment with a view. The request is cleared only
     * after its tab is found, so a request for a hidden or not-yet-built tab stays pending for the
     * next rebuild.
     */
    private void selectInitialTab() {
        if (getView() == null || !isResumed()) {
            return;
        }

        TabLayout.Tab tab = getTabForSubpage(getSubpageToSelect());
        if (tab != null) {
            tab.select();
            setSubpageToSelect(null);
        }
    }

    /**
     * Linear search by tag over the current tabs; returns null for a null subpage, before the view
     * exists, or when that subpage's tab was not created.
     */
    private TabLayout.Tab getTabForSubpage(Subpage subpage) {
        if (subpage != null && mTabLayout != null) {
            int tabCount = mTabLayout.getTabCount();
            if (tabCount > 0) {
                for (int i = 0; i < tabCount; i++) {
                    TabLayout.Tab tab = mTabLayout.getTabAt(i);
                    if ((tab != null) && (tab.getTag() == subpage)) {
                        return tab;
                    }
                }
            }
        }

        return null;
    }

    /**
     * The image is cleared before loading so a customer without an image URL does not keep the
     * previous customer's photo; the initials are set as placeholder text in every case.
     */
    private void loadCustomerAvatar(DBCustomer customer) {
        mCustomerIcon.getImageView().setImageUrl(null, null);
        if (customer.imageUrl != null) {
            mCustomerIcon.getImageView().setImageUrl(customer.imageUrl, ImageLoadingManager.getImageLoader());
        }
        mCustomerIcon.setPlaceholderText(customer.getInitials());
    }


    //==============================================================================================
    // Private methods

    private void notifyListenerOrderItemCreated(DBCustomer customer, DBOrderItem orderItem) {
        // Passes the item on only when a listener is attached.
        if (getListener() != null) {
            getListener().onOrderItemCreated(customer, orderItem);
        }
    }

    //==============================================================================================
    // Adding a debit credit card on file via a web page

    public void requestAddCardOnline() {
        // Asks the server for a card-entry page URL and shows it in AddCreditCardOnlineDialog. It
        // requires a valid synced customer and targets the parent account when the customer has
        // one, using the SAVE operation and a fresh random id. An empty URL shows an error
        // whatever the success flag says.
        DBCustomer customer = getCustomer();

        if (!DBCustomer.isValidSyncedCustomer(customer)) {
            return;
        }

        customer = customer.getParentOrSelf();

        GetWebPaymentFragmentUrlTask.RequestParams params = new GetWebPaymentFragmentUrlTask.RequestParams(customer.id,
                GetWebPaymentFragmentUrlTask.Operation.SAVE, UUID.randomUUID().toString(), PaymentMethod.Type.CreditCard);
        GetWebPaymentFragmentUrlTask task = new GetWebPaymentFragmentUrlTask(params, new GetWebPaymentFragmentUrlTask.CompletionListener() {
            @Override
            public void onCompleted(GetWebPaymentFragmentUrlTask task, boolean success, String error, String webFragmentUrl) {
                if (!TextUtils.isEmpty(webFragmentUrl)) {
                    new AddCreditCardOnlineDialog().show(getFragmentManager(), webFragmentUrl, CustomerDetailFragment.this);
                } else {
                    ICAlertDialog.error(LocalizationManager.getString(R.string.empty_url));
                }
            }
        });
        task.execute();
    }

    /**
     * After the online dialog reports a new card, the customer is reloaded from the server.
     */
    @Override
    public void onCreditCardAdded() {
        reloadCustomer();
    }

    /**
     * The card-on-file menu entry goes through the online web page flow.
     */
    @Override
    public void onAddCardOnFilePressed() {
        requestAddCardOnline();
    }

    //==============================================================================================
    // Adding a debit credit card on file via a PAX terminal

    public void requestAddCardOnPAX() {
        // Tokenizes a card on the default payment device and uploads the resulting token for the
        // customer. It stops with an error when there is no device or customer, and silently when
        // a tokenization dialog is already open.
        final PaymentDevice device = DeviceManager.getDefaultPaymentDevice();

        if (device == null) {
            ICAlertDialog.error("No payment device available.");
            return;
        }

        final DBCustomer customer = mCustomer;
        if (customer == null) {
            ICAlertDialog.error("Invalid customer.");
            return;
        }

        if (mCardTokenizationDialog != null) {
            return;
        }

        // The dialog text is the full name, plus the customer code in its own paragraph when one
        // is set, followed by the processing notice.
        String messageText = customer.getFullName(false);
        if (!TextUtils.isEmpty(customer.customerCode)) {
            messageText += String.format("\n\n%s: %s", LocalizationManager.getString(R.string.customer_code), customer.customerCode);
        }

        mCardTokenizationDialog = ICProgressDialog.createDialog(LocalizationManager.getString(R.string.add_card_on_file), String.format("%s\n\n\n%s\n", messageText, LocalizationManager.getString(R.string.pinpad_processing)), null);
        mCardTokenizationDialog.show();

        device.setOperationListener(new PaymentDevice.PinPadOperationListener() {
            @Override
            public void onPinPadOperationCompleted(boolean success, String message, Object data) {
                // Dismissed and cleared first on every outcome, so a new tokenization can start
                // even when this one failed.
                mCardTokenizationDialog.dismiss();
                mCardTokenizationDialog = null;

                DBCompany company = DBCompany.currentCompany();
                // Without a current company nothing is reported.
                if (company == null) {
                    return;
                }

                // Anything other than success with a TransactionInfo counts as failure; the device
                // message is shown when present, else a generic error.
                if (!success || !(data instanceof TransactionInfo)) {
                    ICAlertDialog.error(message == null ? LocaleHelper.ERROR : message);
                    return;
                }

                TransactionInfo transactionInfo = (TransactionInfo) data;

                // The payment object is not saved here; it carries the transaction info so that
                // its externalTransactionData can feed token extraction for the company's merchant
                // type.
                DBPayment payment = new DBPayment();
                payment.paymentMethodId = PaymentMethod.Type.CreditCard.getId();
                payment.setPaymentTransactionInfo(transactionInfo);

                DBCreditCardToken token = DBCreditCardToken.extract(customer, company.getMerchantType(), payment.externalTransactionData);
                if (token == null) {
                    LogManager.log("Failed to extract token");
                    ICAlertDialog.error(message == null ? LocaleHelper.ERROR : message);
                    return;
                }

                ICAlertDialog.success(message == null ? LocaleHelper.SUCCESS : message);

                // A synced customer goes straight to CreditCardTokenPutTask; an unsynced one is
                // first sent with SingleCustomerPutTask, and the token task runs only after that
                // push succeeds. A failed push is not reported here.
                if (customer.isSynced()) {
                    new CreditCardTokenPutTask().execute();
                } else {
                    new SingleCustomerPutTask(customer, new SingleCustomerPutTask.OnFinishListener() {
                        @Override
                        public void onCustomerSyncFinish(boolean success, String error, DBCustomer customer) {
                            if (success) {
                                new CreditCardTokenPutTask().execute();
                            }
                        }
                    }).execute();
                }
            }
        });

        // Starts the operation; the listener above runs when the device finishes.
        device.performOperation(PaymentDeviceController.DeviceOperation.TOKENIZE, null);
    }

    //==============================================================================================
    // Account management

    @Override
    public void onAddMoneyPressed() {
        // Opens the house account form in load-money mode.
        performAccountOperation(HouseAccountFragment.FormMode.LoadMoney);
    }

    @Override
    public void onCheckBalancePressed() {
        // With no company an error is shown; with automatic pay-later balancing the server's
        // outstanding balance is fetched; otherwise the house account form opens in check-balance
        // mode.
        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            ICAlertDialog.error(R.string.no_current_company);
        } else if (company.autoBalancePayLaterTransactions) {
            requestOutstandingBalance();
        } else {
            performAccountOperation(HouseAccountFragment.FormMode.CheckBalance);
        }
    }

    /**
     * Fetches the outstanding balance from the customers/balance endpoint with the customer id and
     * shows it as currency. The processing dialog is shown right after the task starts and is
     * dismissed in both callbacks.
     */
    private void requestOutstandingBalance() {
        final DBCustomer customer = getCustomer();
        if (customer == null) {
            ICAlertDialog.error(R.string.customer_id_missing_warning);
            return;
        }

        final String BALANCE_KEY = "balance";

        Map<String, Object> params = new HashMap<>();
        params.put("customerId", customer.id);

        // 0: GET request
        new AuthenticatedJsonTask(0, "customers/balance", params) {
            @Override
            protected void onReceivedValidJson(JSONObject json) {
                super.onReceivedValidJson(json);
                ICProgressDialog.dismiss();

                // The response must carry a data object; a missing one is handed to
                // notifyListenerOfError instead of being shown.
                JSONObject data = (JSONObject) json.opt("data");
                if (data == null) {
                    notifyListenerOfError(new Exception("No 'data' node in response"));
                    return;
                }

                // optDouble yields NaN when the key is missing or not numeric, which the check
                // below turns into an error; a response of {"data":{"balance":12.5}} shows 12.5
                // formatted by Money.formatCurrency.
                double balance = data.optDouble(BALANCE_KEY);
                if (Double.isNaN(balance)) {
                    notifyListenerOfError(new Exception("Failed to get balance from '" + BALANCE_KEY + "' key in response"));
                    return;
                }

                ICAlertDialog.success(String.format(LocalizationManager.getString(R.string.outstanding_balance), Money.formatCurrency(balance)));
            }

            @Override
            protected void onError(Exception exception) {
                super.onError(exception);
                ICProgressDialog.dismiss();

                ICAlertDialog.error(exception.getMessage());
            }
        }.execute();

        ICProgressDialog.processing();
    }

    /**
     * Hands the chosen house account mode to PrepaidAccountHelper. A missing phone opens the
     * customer form focused on the cell phone field, and a created order item is passed on to the
     * listener; both are ignored once the fragment has no activity.
     */
    private void performAccountOperation(HouseAccountFragment.FormMode formMode) {
        new PrepaidAccountHelper(getCustomer(), new PrepaidAccountHelper.EventListener() {
            @Override
            public void onCustomerPhoneMissing(DBCustomer customer) {
                if (getActivity() == null || mEditFormHelper == null) {
                    return;
                }

                mEditFormHelper.showEditFormForCustomer(getActivity(), customer, DBFormFieldSettings.CustomerFormField.CellPhone);
            }

            @Override
            public void onAccountOrderItemCreated(DBCustomer customer, DBOrderItem orderItem) {
                if (getActivity() == null) {
                    return;
                }

                notifyListenerOrderItemCreated(customer, orderItem);
            }
        }).performAccountOperation(formMode);
    }

    @Override
    public void onCheckRewardsPressed() {
        // Reads the loyalty rewards balance from the server; the message uses the points format
        // when the loyalty program is point based and the amount format otherwise.
        TaskWithResultCompletionListener<GetBonusAmountTask.Response> handler = new TaskWithResultCompletionListener<GetBonusAmountTask.Response>() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String error, GetBonusAmountTask.Response result) {
                ICProgressDialog.dismiss();

                if (!success) {
                    ICAlertDialog.error(LocalizationManager.getString(R.string.unable_to_retrieve_rewards_amount, error));
                    return;
                }

                ICAlertDialog.success(String.format(LocalizationManager.getString(DBLoyaltyProgram.isPointBasedDiscount() ? R.string.available_rewards_format : R.string.available_rewards_amount_format), DBLoyaltyProgram.formatReward(result.rewards, true)));
            }
        };
        // Reads mCustomer directly, so a customer must be shown when this menu item is used.
        GetBonusAmountTask getBonusAmountTask = new GetBonusAmountTask(mCustomer.id, DBCustomer.BonusType.Loyalty, handler);
        ICProgressDialog.processing();
        getBonusAmountTask.execute();
    }

    @Override
    public void onAddRewardsPressed() {
        // Gated by the bonus permission check. On approval an amount popup opens, and the chosen
        // amount is added to the customer's loyalty bonus on the server; null, zero or negative
        // amounts are rejected before any request, so entering 0 shows the invalid amount error.
        checkEmployeePermissionsForBonuses(new Callback<DBEmployee>() {
            @Override
            public void onSuccess(DBEmployee manager) {
                final CustomerAddBonusesPopUpFragment amountSelectionPopup = new CustomerAddBonusesPopUpFragment();
                amountSelectionPopup.setListener(new CustomerAddBonusesPopUpFragment.EventListener() {
                    @Override
                    public void onAmountSelected(Double amount) {
                        amountSelectionPopup.dismiss();

                        if (amount == null || amount <= 0) {
                            ICAlertDialog.error(LocalizationManager.getString(R.string.invalid_amount_requested));
                            return;
                        }

                        Callback callback = new Callback() {
                            @Override
                            public void onSuccess(Object result) {
                                ICProgressDialog.dismiss();
                                // The callback result is read as a Double and shown as currency in
                                // the amount message.
                                ICAlertDialog.success(String.format(LocalizationManager.getString(R.string.available_rewards_amount_format), Money.formatCurrency((Double) result)));
                            }

                            @Override
                            public void onError(Exception ex) {
                                ICProgressDialog.dismiss();
                                ICAlertDialog.error(String.format(LocalizationManager.getString(R.string.unable_to_add_rewards_amount), ex.getMessage()));
                            }
                        };
                        AddBonusAmountTask task = new AddBonusAmountTask(mCustomer.id, DBCustomer.BonusType.Loyalty, amount, callback);
                        ICProgressDialog.processing();
                        task.execute();
                    }

                    @Override
                    public void onAmountSelectionCanceled() {

                    }
                });

                PopupFragment.show(getFragmentManager(), amountSelectionPopup);
            }

            @Override
            public void onError(Exception ex) {
                if (ex != null) {
                    ICAlertDialog.error(ex.getMessage());
                }
            }
        });
    }

    @Override
    public void onCheckStoreCreditPressed() {
        // Same server read as the rewards check, but for store credit. When the local customer
        // also has non-zero pending store credit, it is appended as "<available> (+ <pending>)".
        TaskWithResultCompletionListener<GetBonusAmountTask.Response> handler = new TaskWithResultCompletionListener<GetBonusAmountTask.Response>() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String error, GetBonusAmountTask.Response result) {
                ICProgressDialog.dismiss();

                if (!success) {
                    ICAlertDialog.error(LocalizationManager.getString(R.string.unable_to_retrieve_store_credit_amount, error));
                    return;
                }

                String message = LocalizationManager.getString(R.string.available_store_credit_amount, Money.formatCurrency(result.storeCredit));

                DBCustomer customer = getCustomer();
                if (customer != null) {
                    // Pending credit is read from the local DBCustomer, not from the server
                    // response.
                    double pendingStoreCredit = customer.getPendingStoreCredit();
                    if (pendingStoreCredit != 0) {
                        String pendingStoreCreditAmountString = LocalizationManager.getString(R.string.pending_store_credit_amount, Money.formatCurrency(pendingStoreCredit));
                        message = String.format("%s (+ %s)", message, pendingStoreCreditAmountString);
                    }
                }

                ICAlertDialog.success(message);
            }
        };
        GetBonusAmountTask getBonusAmountTask = new GetBonusAmountTask(mCustomer.id, DBCustomer.BonusType.StoreCredit, handler);
        ICProgressDialog.processing();
        getBonusAmountTask.execute();
    }

    @Override
    public void onAddStoreCreditPressed() {
        // Same flow as onAddRewardsPressed, using the StoreCredit bonus type and the store credit
        // messages.
        checkEmployeePermissionsForBonuses(new Callback<DBEmployee>() {
            @Override
            public void onSuccess(DBEmployee manager) {
                final CustomerAddBonusesPopUpFragment amountSelectionPopup = new CustomerAddBonusesPopUpFragment();
                amountSelectionPopup.setListener(new CustomerAddBonusesPopUpFragment.EventListener() {
                    @Override
                    public void onAmountSelected(Double amount) {
                        amountSelectionPopup.dismiss();

                        if (amount == null || amount <= 0) {
                            ICAlertDialog.error(LocalizationManager.getString(R.string.invalid_amount_requested));
                            return;
                        }

                        Callback callback = new Callback() {
                            @Override
                            public void onSuccess(Object result) {
                                ICProgressDialog.dismiss();
                                ICAlertDialog.success(String.format(LocalizationManager.getString(R.string.available_store_credit_amount), Money.formatCurrency((Double) result)));
                            }

                            @Override
                            public void onError(Exception ex) {
                                ICProgressDialog.dismiss();
                                ICAlertDialog.error(String.format(LocalizationManager.getString(R.string.unable_to_add_store_credit_amount), ex.getMessage()));
                            }
                        };
                        AddBonusAmountTask task = new AddBonusAmountTask(mCustomer.id, DBCustomer.BonusType.StoreCredit, amount, callback);
                        ICProgressDialog.processing();
                        task.execute();
                    }

                    @Override
                    public void onAmountSelectionCanceled() {

                    }
                });

                PopupFragment.show(getFragmentManager(), amountSelectionPopup);
            }

            @Override
            public void onError(Exception ex) {
                if (ex != null) {
                    ICAlertDialog.error(ex.getMessage());
                }
            }
        });
    }

    /**
     * Runs the callback only after PincodeDialog.runActionWithPermission approves the bonus-change
     * permission for the current user, passing on the employee it reports. Only onSuccess is
     * forwarded; the callers' onError handlers are not called from here.
     */
    private void checkEmployeePermissionsForBonuses(final Callback<DBEmployee> callback) {
      // 87: permission to change customer bonuses
      PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(),
              87,
              R.string.enter_managers_pincode_to_change_bonuses,
              R.string.user_has_no_permissions_to_change_bonuses,
              new Callback<DBEmployee>() {
                  @Override
                  public void onSuccess(DBEmployee manager) {
                      if (callback != null) {
                          callback.onSuccess(manager);
                      }
                  }
              },
              getFragmentManager());
    }

    @Override
    public void onAddNotePressed() {
        // Starts a new note for the current customer, with the default note type when one is
        // defined, and opens it in the note editor.
        DBCustomer customer = getCustomer();
        if (customer == null) {
            return;
        }

        DBCustomerNote customerNote = new DBCustomerNote();

        DBCustomerNoteType defaultNoteType = DBCustomerNoteType.getDefaultNoteType();
        if(defaultNoteType!=null){
            customerNote.setType(defaultNoteType);
        }

        customerNote.setCustomer(customer);

        showEditFromForNote(customerNote, R.string.new_note);
    }

    @Override
    public void onAddAppointmentPressed() {
        // Builds a booking with an empty header, NotCheckedIn status and this customer, not saved
        // here, and broadcasts it under the "booking" key to activate the company's booking
        // module.
        DBBooking booking = new DBBooking();
        booking.setHeader(new DBBookingHeader());
        booking.statusId = DBBooking.BookingStatus.NotCheckedIn.getId();
        booking.setCustomer(getCustomer());

        IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.BOOKING))
            .putUserInfo("booking", booking)
            .broadcast();
    }

    @Override
    public void onViewWaiverPressed() {
        // Opens the waiver view for the customer with no booking and on-demand mode off.
        DBCustomer customer = getCustomer();
        if (customer == null) {
            return;
        }

        ViewWaiverDialog viewWaiverDialog = new ViewWaiverDialog();
        viewWaiverDialog.setCustomerId(customer.id);
        viewWaiverDialog.setBookingId(null);
        viewWaiverDialog.setOnDemand(false);
        viewWaiverDialog.show(getFragmentManager(), "VIEW_WAIVER");
    }

    @Override
    public void onAddSubContact() {
        // Creates a new customer linked to the current one as its parent and opens it in the edit
        // dialog on the child fragment manager.
        DBCustomer customer = getCustomer();
        if (customer == null) {
            return;
        }

        DBCustomer subContact = DBCustomer.createNew();
        subContact.setParentCustomer(customer);

        CustomerEditDialog.show(subContact, getChildFragmentManager());
    }

    @Override
    public void onMakeSale() {
        // Switches to the company's register module with the current customer attached under
        // "customer"; that customer may be null.
        IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                .putUserInfo("customer", getCustomer())
                .broadcast();
    }

    @Override
    public void onSendMessage() {
        // Switches to the company's messages module with the current customer attached under
        // "customer".
        IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.MESSAGES))
                .putUserInfo("customer", getCustomer())
                .broadcast();
    }

    @Override
    public void onViewSubscriptionPressed() {
        // Opens the subscription view for the current customer.
        DBCustomer customer = getCustomer();
        if (customer == null) {
            return;
        }

        ViewSubscriptionDialog viewSubscriptionDialog = new ViewSubscriptionDialog();
        viewSubscriptionDialog.setCustomer(customer);
        viewSubscriptionDialog.show(getFragmentManager(), "VIEW_SUBSCRIPTION");
    }

    /**
     * Pushes a note editor whose navigation bar gets cancel and save buttons. Cancel pops without
     * saving; save pops only after validation passes and formToModel returns a note, which is
     * saved with relations before note-change and order-customer-change broadcasts go out.
     */
    private void showEditFromForNote(final DBCustomerNote customerNote, int titleResId) {
        if (customerNote == null) {
            return;
        }

        final CustomerNoteEditFragment noteEditFragment = new CustomerNoteEditFragment();

        final FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        final Button saveButton = new Button(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noteEditFragment.getNavigationFragment().popFragmentAnimated(false);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noteEditFragment.validateItemValues()) {
                    DBCustomerNote updatedNote = noteEditFragment.formToModel();
                    if (updatedNote == null) {
                        return;
                    }

                    updatedNote.saveWithRelations();
                    BroadcastManager.broadcastEntityChanges(DBCustomerNote.class);
                    BroadcastManager.sendBroadcast(new Intent(DBOrder.ORDER_CUSTOMER_CHANGED));

                    noteEditFragment.getNavigationFragment().popFragmentAnimated(false);
                }
            }
        });

        noteEditFragment.setNote(customerNote);
        noteEditFragment.getNavigationItem().setTitle(titleResId);
        noteEditFragment.getNavigationItem().setLeftButton(cancelButton);
        noteEditFragment.getNavigationItem().setRightButton(saveButton);
        noteEditFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);

        // Set before pushing so that, when the editor pops and this fragment resumes,
        // selectInitialTab returns to the Notes tab.
        setSubpageToSelect(Subpage.Notes);

        this.getNavigationFragment().pushFragmentAnimated(noteEditFragment, false);
    }

    //==============================================================================================
    // Notes

    @Override
    public void onNoteSelected(DBCustomerNote customerNote) {
        // Selecting a note and choosing its edit action open the same editor.
        showEditFromForNote(customerNote, R.string.note_edit);
    }

    @Override
    public void onNoteEditSelected(DBCustomerNote customerNote) {
        showEditFromForNote(customerNote, R.string.note_edit);
    }

    @Override
    public void onNoteDeleteSelected(DBCustomerNote customerNote) {
        deleteNote(customerNote);
    }

    /**
     * Soft delete: the note is flagged deleted and saved, then the same two broadcasts as after a
     * save are sent. Null is ignored.
     */
    private void deleteNote(DBCustomerNote customerNote) {
        if (customerNote == null) {
            return;
        }
        customerNote.markAsDeleted();
        customerNote.saveWithoutRelations();
        BroadcastManager.broadcastEntityChanges(DBCustomerNote.class);
        BroadcastManager.sendBroadcast(new Intent(DBOrder.ORDER_CUSTOMER_CHANGED));
    }

    @Override
    public void onEditProfilePressed() {
        // Opens the customer edit form, with the form type chosen by whether the customer has a
        // parent.
        DBCustomer customer = getCustomer();
        if (customer == null) {
            return;
        }

        // 3: child customer form, 0: customer form
        int modelFormType = customer.hasParent() ? 3 : 0;
        mEditFormHelper.setModelFormType(modelFormType);
        mEditFormHelper.showEditFormForCustomer(getActivity(), customer, null);
    }

    /**
     * Switches to Packages only when the company enables prepaid packages; if the fragment is not
     * resumed or the tab is absent, the choice waits for the next rebuild.
     */
    public void openPackagesTab() {
        DBCompany company = DBCompany.currentCompany();
        if (company != null && company.enableKitPrepaidPackage) {
            setSubpageToSelect(Subpage.Packages);
            selectInitialTab();
        }
    }

    /**
     * Queues a sync of the family members' appointments and fetches cancelled, no-show and total
     * counts for the statistic row.
     */
    @SuppressWarnings("WeakerAccess")
    public void requestAppointmentStatistic() {
        final DBCustomer customer = getCustomer();
        if (customer == null) {
            return;
        }

        // The refresh window runs from two years before now to one year after, a three-year span
        // set apart from PERIOD_IN_MONTS.
        Date currentDate = new Date();
        Date startDate = DateUtil.addYearsToDate(currentDate, -2);
        Date endDate = DateUtil.addYearsToDate(currentDate, 1);

        List<Integer> familyMembersIds = customer.getSyncedFamilyMembersIds(false);
        LogManager.log("Requesting appointments for customer ids: %s", familyMembersIds);

        SyncManager.getInstance().addSyncScenario(ICSyncScenario.customerAppointmentsRefreshSyncScenario(startDate, endDate, familyMembersIds));

        // Only one statistic task is kept; an earlier one is stopped before the new one starts.
        if (mAppointmentStatisticGetTask != null) {
            mAppointmentStatisticGetTask.stop();
            mAppointmentStatisticGetTask = null;
        }

        mAppointmentStatisticGetTask = new AppointmentStatisticGetTask(customer, PERIOD_IN_MONTS, new TaskWithResultCompletionListener<AppointmentStatisticGetTask.StatisticObject>() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String error, AppointmentStatisticGetTask.StatisticObject result) {
                // Results arriving after the view is gone or the fragment is paused are dropped.
                if (getView() == null || !isResumed()) {
                    return;
                }

                mAppointmentStatisticGetTask = null;

                if (success && result != null && customer != null) {
                    // The format receives cancelled, no-show and total counts and then the period
                    // in months, in that order; a failed or empty result clears the text.
                    String statistic = String.format(LocalizationManager.getString(R.string.appointments_statistic),
                            result.getCancelledAppointments(), result.getNoShowAppointments(), result.getTotalAppointments(), PERIOD_IN_MONTS);
                    mCustomerApptsStatisticTextView.setText(statistic);
                } else {
                    mCustomerApptsStatisticTextView.setText("");
                }
            }
        });
        mAppointmentStatisticGetTask.execute();
    }

    //==============================================================================================
    // Receivers

    private final BroadcastReceiver permissionGrantedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Opens the camera once runtime permission arrives for the avatar request, and acts
            // only while the view is visible and a camera open was requested here. A missing
            // intent or extra reads as request id 0 and is ignored.
            if (getView() == null || !isVisible() || !isCameraOpenRequested) {
                return;
            }

            int requestId = intent != null ? intent.getIntExtra("EXTRA_RUNTIME_PERMISSION_REQUEST_ID", 0) : 0;

            // 144: camera permission request
            if (requestId != FranposCamera.REQUEST_CAMERA_PERMISSION_ID) {
                return;
            }

            // Cleared once matched so the same sticky result is not handled again at the next
            // registration.
            BroadcastManager.clearStickyBroadcast("RUNTIME_PERMISSION_GRANTED");

            int[] results = intent.getIntArrayExtra("EXTRA_RUNTIME_PERMISSIONS_GRANT_RESULTS");
            if (results == null) {
                return;
            }

            boolean anyGranted = false;

            // One granted entry is enough; with none, a toast explains and the request flag stays
            // set.
            for (int result : results) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    anyGranted = true;
                    break;
                }
            }
            if (!anyGranted) {
                ICAlertDialog.toastMessage(R.string.camera_permission_not_granted);
            } else {
                mFranposCamera = new FranposCamera(mView.getContext(), CustomerDetailFragment.this, CustomerDetailFragment.this);
                mFranposCamera.show();
                isCameraOpenRequested = false;
            }
        }
    };

    private BroadcastReceiver mModulesRelatedDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles data-change and permission-change broadcasts. A customer flagged deleted
            // reports an error and tells the listener; otherwise the customer is reloaded by id
            // from the database and passed through setCustomer, which keeps the current tab when
            // the mobile id is unchanged.
            DBCustomer customer = getCustomer();

            if (customer == null) {
                return;
            }

            if (customer.isDeleted) {
                ICAlertDialog.error(LocalizationManager.getString(R.string.customer_no_available));

                if(getListener()!=null) {
                    getListener().onCustomerDeleted();
                }
                return;

            }

            // If the load returns null, setCustomer treats it as a change and invalidateView hides
            // the whole view.
            @SuppressWarnings("unchecked") DBCustomer updatedCustomer = SyncableEntity.load(DBCustomer.class, customer.getId());
            setCustomer(updatedCustomer);
        }
    };

}
