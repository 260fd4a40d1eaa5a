/*
 * Shows a module's page inside a full-screen, non-cancelable dialog instead of inside the root
 * activity. The module builds a DialogFragment, gives it the root activity and the page fragment,
 * and shows it. The dialog wraps the page in a navigation fragment and adds a close button.
 * Closing makes the root activity's current module whatever it was when the dialog was attached,
 * then dismisses the dialog. The customer-facing variants put closing behind a pin-code or
 * password check; the log-out variants also keep the screen on and end the user session.
 */
package com.velmeren.Configuration;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.lang.ref.WeakReference;
import java.util.Map;

public class FullscreenDialogModule extends Module {
    public FullscreenDialogModule(Type type, Class<? extends ModuleDetailFragment> moduleFragmentClass, int description, int icon) {
        super(type, moduleFragmentClass, description, icon);
    }

    /**
     * The description key is used as the navigation title exactly as it is; subclasses may
     * override this.
     */
    public String getPageTitle() {
        return getDescriptionKey();
    }

    @Override
    public void showModuleFragmentInRootActivity(RootActivity activity, Map<String, Object> moduleInfo) {
        // Built through createDialogFragment, which subclasses can override to supply one of the
        // closable variants below.
        DialogFragment dialog = createDialogFragment();

        ModuleDetailFragment moduleFragment = getModulePageFragment();
        moduleFragment.getNavigationItem().setTitle(getPageTitle());

        // Must run before the dialog can close, since close reads both weak references set here;
        // it also records the module that is current now so closing can return to it.
        dialog.setRootActivity(activity);
        // Set before show, because DialogFragment applies the style when it creates its dialog.
        dialog.setStyle(android.app.DialogFragment.STYLE_NO_FRAME, R.style.ICTheme_FullScreen_Dialog);
        // With cancel disabled, a back press does not dismiss the dialog; the onBackPressed
        // override below passes it on to the root activity.
        dialog.setCancelable(false);
        dialog.setModuleFragment(moduleFragment);
        dialog.show(activity.getFragmentManager(), "fullscreenModuleDialog");

        // Null and empty maps both skip this step; otherwise the page receives the info after show
        // has been requested.
        if ((moduleInfo != null) && !moduleInfo.isEmpty()) {
            ModuleDetailFragment innerFragment = getModulePageFragment();
            innerFragment.processInfoForPage(moduleInfo);
        }
    }

    public DialogFragment createDialogFragment() {
        return new DialogFragment();
    }

    /**
     * Customer-facing closable dialog that also keeps the display awake while shown and ends the
     * user session once exit is authorized.
     */
    public static class LogOutableDialogFragment extends ClosableCustomerFacingDialogFragment {

        @Override
        public void onStart() {
            super.onStart();
            // Runs after the base onStart has stretched the window to full screen, so the display
            // does not sleep while the dialog is visible.
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        public void onIdentityVerified() {
            // Runs only after the authorization flow of ClosableCustomerFacingDialogFragment
            // succeeds, so the session is closed only once identity is verified.
            super.onIdentityVerified();

            // Only an open session is closed; a session that is already closed is left alone.
            if (UserSession.getInstance().isOpened()) {
                UserSession.getInstance().close();
            }
        }
    }

    /**
     * Same behaviour as LogOutableDialogFragment, with the two overrides written in the other
     * order.
     */
    public static class LogOutableCustomerFacingDialogFragment extends ClosableCustomerFacingDialogFragment {
        @Override
        public void onIdentityVerified() {
            super.onIdentityVerified();

            if (UserSession.getInstance().isOpened()) {
                UserSession.getInstance().close();
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Dialog whose close asks for authorization first; the three hooks below give the permission,
     * prompt and error text for the pin-code path, and subclasses can override them.
     */
    public static class ClosableCustomerFacingDialogFragment extends DialogFragment {

        protected int getExitAccessPermission() {
            return DBAccessPermissionRules.ACCESS_DEVICE_MANAGEMENT_IN_APP;
        }

        protected int getPinPromptText() {
            return R.string.enter_managers_pincode_to_change_device_settings;
        }

        protected int getPinErrorText() {
            return R.string.user_has_no_permissions_to_change_device_settings;
        }

        public void onIdentityVerified() {
            // super.close restores the previous module and dismisses the dialog, bypassing this
            // class's close override, which would otherwise ask for authorization again and come
            // back here.
            super.close();

            // If self-ordering was active, leaving ends it: the flag is cleared, the default
            // uncaught-exception handler is removed, and a broadcast asks for the company's
            // register module.
            if (Settings.getBool(Settings.SELF_ORDERING_ACTIVE)) {
                Settings.putBool(Settings.SELF_ORDERING_ACTIVE, false);
                Thread.setDefaultUncaughtExceptionHandler(null);
                IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER)).broadcast();
            }
        }

        @Override
        public void close() {
            // Both outcomes are wrapped as Runnables so the pin-code path and the password path
            // share them.
            final Runnable onAuthorizationSuccess = new Runnable() {
                @Override
                public void run() {
                    onIdentityVerified();
                }
            };

            final Runnable onAuthorizationCancelled = new Runnable() {
                @Override
                public void run() {
                    // On cancel or failure the dialog stays open and the page is told it is active
                    // again.
                    getModuleFragment().onActivated();
                }
            };

            DBCompany userCompany = DBCompany.currentCompany();
            // Pin-code path when there is a current company with enablePinCode set, where a
            // callback error counts as a cancel; otherwise the current user is asked for a
            // password.
            if ((userCompany != null) && userCompany.enablePinCode) {
                PincodeDialog.requestPermission(getExitAccessPermission(), getPinPromptText(), getPinErrorText(),
                        new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee employee) {
                        onAuthorizationSuccess.run();
                    }

                    @Override
                    public void onError(Exception e) {
                        onAuthorizationCancelled.run();
                    }
                }, getFragmentManager());
            } else {
                PincodeDialog.authorizeAsEmployee(DBEmployee.getCurrentUser(), R.string.enter_password_to_exit,
                        onAuthorizationSuccess, null, onAuthorizationCancelled);
            }
        }
    }

    public static class DialogFragment extends android.app.DialogFragment {
        protected NavigationFragment getNavigationFragment() { return mNavigationFragment; }

        private ModuleDetailFragment mModuleFragment;
        private RelativeLayout mContentContainer;
        /**
         * Weak references, so the dialog does not keep the activity or the previous module in
         * memory.
         */
        private WeakReference<RootActivity> mWeakRootActivity;
        /**
         * One navigation fragment per dialog instance, created together with the field.
         */
        private NavigationFragment mNavigationFragment = new NavigationFragment();
        /**
         * The module that was current on the root activity when setRootActivity ran; close makes
         * it current again.
         */
        private WeakReference<Module> mWeakPreviousModule;

        public void setRootActivity(RootActivity activity) {
            mWeakRootActivity = new WeakReference<>(activity);
            mWeakPreviousModule = new WeakReference<>(activity.getCurrentModule());
        }

        public void setModuleFragment(ModuleDetailFragment fragment) {
            mModuleFragment = fragment;
        }

        public ModuleDetailFragment getModuleFragment() { return mModuleFragment; }

        public RelativeLayout getContentContainer() { return mContentContainer; }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new Dialog(getActivity(), getTheme()) {
                @Override
                public void onBackPressed() {
                    super.onBackPressed();

                    RootActivity rootActivity = mWeakRootActivity == null ? null : mWeakRootActivity.get();
                    if (rootActivity != null) {
                        // Skipped when setRootActivity was never called or the activity has been
                        // collected.
                        rootActivity.onBackPressed();
                    }
                }
            };
            // Requested here, before the dialog's content is set, as Window requires for features.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Done in onStart, once the dialog's window exists, so that it fills the screen in
            // both directions.
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

        /**
         * Layout hook; an override must still contain the content_container and dialog_container
         * ids that onCreateView looks up.
         */
        public int getResource() {
            return R.layout.fragment_fullscreen_dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(getResource(), container, false);
            mContentContainer = (RelativeLayout) rootView.findViewById(R.id.content_container);

            // Without a module fragment only the empty layout is shown, with no buttons and no
            // navigation fragment.
            if (mModuleFragment == null) {
                return rootView;
            }

            Button rightNavigationButton = createRightNavigationButton();
            Button leftNavigationButton = createLeftNavigationButton();

            // A null button leaves the item's existing button unchanged; the default left factory
            // always returns null.
            if (rightNavigationButton != null) {
                mModuleFragment.getNavigationItem().setRightButton(rightNavigationButton);
            }

            if (leftNavigationButton != null) {
                mModuleFragment.getNavigationItem().setLeftButton(leftNavigationButton);
            }

            // The page is pushed without animation as the navigation root, and the navigation
            // fragment is then placed in dialog_container through the child fragment manager so it
            // lives inside the dialog.
            mNavigationFragment.pushFragmentAnimated(mModuleFragment, false);
            getChildFragmentManager().beginTransaction().replace(R.id.dialog_container, mNavigationFragment).commit();

            return rootView;
        }

        /**
         * Default right button; its click goes through close(), which the closable subclasses
         * override to require authorization.
         */
        public Button createRightNavigationButton() {
            FontRobotoMediumGlyphButton closeButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });

            return closeButton;
        }

        public void close() {
            // Needs setRootActivity to have run first; if either referent has been collected, the
            // dialog is only dismissed and the current module is not changed.
            RootActivity rootActivity = mWeakRootActivity.get();
            Module previousModule = mWeakPreviousModule.get();

            if ((rootActivity != null) && (previousModule != null)) {
                rootActivity.setCurrentModule(previousModule);
            }

            dismiss();
        }

        public Button createLeftNavigationButton() {
            return null;
        }
    }
}
