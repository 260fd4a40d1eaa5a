/*
 * Static helpers that show toasts, modal alert dialogs, text prompts and tooltips on the activity
 * returned by the inherited getActivity. Most dialog entry points are thin overloads that turn
 * resource ids into localized strings and pass them to one builder method. That builder makes a
 * non-cancelable dialog and adds each button only when its text is non-null. showAlert then shows
 * the dialog and styles its title and message by content. When there is no activity, dialogs going
 * through the builder become an error toast and a null return, and toasts are skipped.
 */
package com.velmeren.UI.Shared.Components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.TimeZoneInfo;
import com.toastfix.toastcompatwrapper.ToastHandler;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.TimeZone;

/**
 * A UI component for showing transient alert dialogs
 */
public final class ICAlertDialog extends ActivityManagerBase {

    /**
     * Receives the entered text and the DialogInterface constant of the button that was pressed.
     */
    public interface PromptValueEnteredListener {
        void onPromptValueEntered(String value, int which);
    }

    /**
     * Logs the exception, or only the generic text when the exception is null. It toasts the
     * exception message when that is non-empty, otherwise the localized unknown-error text.
     */
    public static void reportException(Exception ex) {
        String errorMsg = LocalizationManager.getString(R.string.error_unknown);

        if (ex == null) {
            LogManager.log(errorMsg);
        } else {
            LogManager.log(ex);
            if (!TextUtils.isEmpty(ex.getMessage())) {
                errorMsg = ex.getMessage();
            }
        }

        toastError(errorMsg);
    }

    public static void toastError(int resourceId) {
        toastError(LocalizationManager.getString(resourceId));
    }

    /**
     * The text is logged before the activity check, so it is recorded even when no toast can be
     * shown. The toast uses the application context and the long duration.
     */
    public static void toastError(String errorText) {
        LogManager.log("Toast error shown: %s", errorText);
        if (getActivity() == null) {
            return;
        }
        ToastHandler.showToast(getApplicationContext(), errorText, Toast.LENGTH_LONG);
    }

    public static void toastMessage(int messageRestId) {
        toastMessage(LocalizationManager.getString(messageRestId));
    }

    public static void toastMessage(String message) {
        toastMessage(message, Gravity.BOTTOM);
    }

    /**
     * Shows a short toast at the given gravity with zero offsets. Without an activity nothing is
     * shown or logged.
     */
    public static void toastMessage(String message, int gravity) {
        if (getActivity() == null) return;
        Toast toast = ToastHandler.getToastInstance(getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    /**
     * OK goes in the neutral slot with no listener, so pressing it only closes the dialog. The
     * success, error and plain warning helpers follow the same single-neutral-button pattern.
     */
    public static AlertDialog notify(String title, String message) {
        return alert(title, message, R.string.app_general_ok, null, null, null, null, null);
    }

    public static AlertDialog success(String message) {
        return success(message, R.string.app_general_ok);
    }

    public static AlertDialog success(int resourceId) { return success(LocalizationManager.getString(resourceId)); }

    /**
     * buttonTextId becomes the only, neutral, button. The title is the localized success text.
     */
    public static AlertDialog success(String message, int buttonTextId) {
        return alert(LocalizationManager.getString(R.string.app_general_success), message, buttonTextId, null,
                null, null, null, null);
    }

    public static AlertDialog error(int resourceId) { return error(LocalizationManager.getString(resourceId)); }
    public static AlertDialog error(String message) {
        return error(LocalizationManager.getString(R.string.app_general_error), message);
    }

    public static AlertDialog error(String title, String message) {
        return alert(title, message, R.string.app_general_dismiss, null,
                null, null, null, null);
    }

    public static AlertDialog warning(String message) {
        return alert(LocalizationManager.getString(R.string.app_general_warning), message, R.string.app_general_ok, null,
                null, null, null, null);
    }

    public static AlertDialog warning(int messageTextId) {
        return warning(LocalizationManager.getString(messageTextId));
    }

    /**
     * The listener is attached to the neutral OK button, so it runs when the user closes the
     * warning.
     */
    public static AlertDialog warning(String message, DialogInterface.OnClickListener onClickListener) {
        return alert(LocalizationManager.getString(R.string.app_general_warning), message, R.string.app_general_ok,
                null, null, onClickListener, null, null);
    }

    /**
     * Dismiss is the neutral button and only closes the dialog. The listener is tied to the
     * positive button labelled by positiveButtonTextId.
     */
    public static AlertDialog warning(int messageTextId, Integer positiveButtonTextId,
                                      DialogInterface.OnClickListener positiveClickListener) {
        return confirm(R.string.app_general_warning, messageTextId,
                R.string.app_general_dismiss, positiveButtonTextId, null, positiveClickListener);
    }

    /**
     * Resolves the title id and the optional message id, then delegates with no negative button. A
     * null messageTextId gives a dialog without a message.
     */
    public static AlertDialog confirm(int titleTextId,
                                      Integer messageTextId,
                                      int neutralButtonTextId,
                                      int positiveButtonTextId,
                                      DialogInterface.OnClickListener neutralClickListener,
                                      DialogInterface.OnClickListener positiveClickListener) {
        Integer negativeButtonId = null;

        return confirm(
            LocalizationManager.getString(titleTextId),
            messageTextId == null ? null : LocalizationManager.getString(messageTextId),
            neutralButtonTextId,
            positiveButtonTextId,
            negativeButtonId,
            neutralClickListener,
            positiveClickListener,
            null);
    }

    public static AlertDialog confirm(String title, String message,
                                      int neutralButtonTextId,
                                      int positiveButtonTextId,
                                      DialogInterface.OnClickListener neutralClickListener,
                                      DialogInterface.OnClickListener positiveClickListener) {
        Integer negativeButtonId = null;

        return confirm(title, message, neutralButtonTextId, positiveButtonTextId, negativeButtonId, neutralClickListener,
                positiveClickListener, null);
    }

    /**
     * The full three-button form. Any null button id leaves that button out.
     */
    public static AlertDialog confirm(String title, String message,
                                      Integer neutralButtonTextId,
                                      Integer positiveButtonTextId,
                                      Integer negativeButtonTextId,
                                      DialogInterface.OnClickListener neutralClickListener,
                                      DialogInterface.OnClickListener positiveClickListener,
                                      DialogInterface.OnClickListener negativeClickListener) {
        return alert(title, message, neutralButtonTextId, positiveButtonTextId, negativeButtonTextId,
                neutralClickListener, positiveClickListener, negativeClickListener);
    }

    public static AlertDialog prompt(int messageTextId, int inputType, final PromptValueEnteredListener listener) {
        return prompt(LocalizationManager.getString(messageTextId), inputType, listener);
    }

    public static AlertDialog prompt(String message, int inputType, final PromptValueEnteredListener listener) {
        return prompt(message, null, inputType, listener);
    }

    /**
     * Returns null and only logs when there is no activity. The field starts with the given value,
     * or empty when it is null, and selects all of it on focus so typing replaces it. The caller's
     * inputType is applied after the raw input type.
     */
    public static AlertDialog prompt(String message, String preSelectedValue, int inputType, final PromptValueEnteredListener listener) {
        Activity curentActivity = getActivity();
        if (curentActivity == null) {
            LogManager.log("Failed to show prompt: %s", preSelectedValue);
            return null;
        }

        final EditText input = new EditText(curentActivity);
        input.setRawInputType(Configuration.KEYBOARD_12KEY);
        input.setInputType(inputType);
        input.setText(preSelectedValue == null ? "" : preSelectedValue);
        input.setSelectAllOnFocus(true);

        final String messageFinal = message;
        return prompt(messageFinal, input, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int nButton) {
                // Only the Done button carries this listener, because Cancel has none, so nButton
                // is the positive-button constant. The callback is posted to a Handler, so it runs
                // on a later turn of the message loop instead of inside the click callback, and
                // then reads the field text.
                new Handler().post(new Runnable() {
                    public void run() {
                        if (listener != null) {
                            listener.onPromptValueEntered(input.getText().toString(), nButton);
                        }
                    }
                });
            }
        });
    }

    /**
     * The view gets form-padding margins and is wrapped in a LinearLayout; the message is used as
     * the dialog title, and the dialog has Cancel as neutral, which only closes it, and Done as
     * positive, which goes to the listener.
     */
    public static AlertDialog prompt(String message, View view, DialogInterface.OnClickListener listener) {
        // The fresh LinearLayout is created from the view's own context. The int ids pick the
        // Integer overload of getAlertBuilder, which localizes Cancel and Done.
        Context context = view.getContext();
        final LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int padding = (int) context.getResources().getDimension(R.dimen.ic_forms_form_padding);
        params.setMargins(padding, padding, padding, padding);
        view.setLayoutParams(params);
        layout.addView(view);

        return showAlert(ICAlertDialog.getAlertBuilder(message, null, layout, R.string.app_general_cancel, R.string.app_general_done, null,
                null, listener, null));
    }

    public static AlertDialog alert(int titleTextId, Integer messageTextId, Integer neutralButtonTextId, Integer positiveButtonTextId, Integer negativeButtonTextId,
                                    DialogInterface.OnClickListener neutralClickListener, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnClickListener negativeClickListener) {
        return alert(LocalizationManager.getString(titleTextId),
                messageTextId == null ? null : LocalizationManager.getString(messageTextId), neutralButtonTextId, positiveButtonTextId, negativeButtonTextId,
                neutralClickListener, positiveClickListener, negativeClickListener);
    }

    public static AlertDialog alert(String title, String message, Integer neutralButtonTextId, Integer positiveButtonTextId,
                                    Integer negativeButtonTextId, DialogInterface.OnClickListener neutralClickListener, DialogInterface.OnClickListener positiveClickListener,
                                    DialogInterface.OnClickListener negativeClickListener) {
        return alert(title, message, null, neutralButtonTextId, positiveButtonTextId, negativeButtonTextId,
                neutralClickListener, positiveClickListener, negativeClickListener);
    }

    /**
     * Each non-null button id is resolved to localized text. A null id stays null, so that button
     * is omitted.
     */
    public static AlertDialog alert(String title, String message, View view, Integer neutralButtonTextId, Integer positiveButtonTextId,
                                    Integer negativeButtonTextId, DialogInterface.OnClickListener neutralClickListener, DialogInterface.OnClickListener positiveClickListener,
                                    DialogInterface.OnClickListener negativeClickListener) {
        String neutralButtonText = neutralButtonTextId == null ? null : LocalizationManager.getString(neutralButtonTextId);
        String positiveButtonText = positiveButtonTextId == null ? null : LocalizationManager.getString(positiveButtonTextId);
        String negativeButtonText = negativeButtonTextId == null ? null : LocalizationManager.getString(negativeButtonTextId);

        return alert(title, message, view, neutralButtonText, positiveButtonText, negativeButtonText, neutralClickListener, positiveClickListener, negativeClickListener);
    }

    /**
     * Every alert overload ends here. A null builder, which means there is no activity, makes
     * showAlert return null.
     */
    public static AlertDialog alert(String title, String message, View view, String neutralButtonText, String positiveButtonText,
                                    String negativeButtonText, DialogInterface.OnClickListener neutralClickListener, DialogInterface.OnClickListener positiveClickListener,
                                    DialogInterface.OnClickListener negativeClickListener) {
        return showAlert(ICAlertDialog.getAlertBuilder(title, message, view, neutralButtonText, positiveButtonText, negativeButtonText,
                neutralClickListener, positiveClickListener, negativeClickListener));
    }

    /**
     * Shows the dialog, then styles it by content. Error and warning titles are recolored, kitchen
     * displays get a larger message for those titles, the message takes focus, and device bars are
     * applied to the dialog window.
     */
    private static AlertDialog showAlert(AlertDialog.Builder builder) {
        if (builder == null) return null;
        AlertDialog dialog = builder.show();
        // The framework title view is looked up by its resource name. If it is missing, title
        // classification and coloring are skipped and the kitchen-display flag stays as it was.
        TextView alertTitleTextView = (TextView) dialog.findViewById(dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null));
        boolean isKitchenDisplay = Settings.isAppConfig(Settings.APP_CONFIG_KITCHEN_DISPLAY);
        boolean shouldIncreaseTextSize = isKitchenDisplay;

        if (alertTitleTextView != null && alertTitleTextView.getText() != null) {
            String titleText = alertTitleTextView.getText().toString().toLowerCase();
            // Classification is a case-insensitive substring match of the shown title against the
            // localized error, validation-failed, warning and action-required words. For example,
            // "Payment Error" counts as an error when the localized error word is "Error".
            boolean isError = titleText.contains(LocalizationManager.getString(R.string.app_general_error).toLowerCase()) ||
                    titleText.contains(LocalizationManager.getString(R.string.app_general_validation_failed).toLowerCase());
            boolean isWarning = titleText.contains(LocalizationManager.getString(R.string.app_general_warning).toLowerCase()) ||
                    titleText.contains(LocalizationManager.getString(R.string.app_general_action_required).toLowerCase());
            // on kitchen displays only error and warning messages get the larger text
            shouldIncreaseTextSize = (isError || isWarning) & shouldIncreaseTextSize;
            if (isError) {
                alertTitleTextView.setTextColor(Color.RED);
            }
            // This check runs after the error check, so a title matching both ends up in the
            // warning color.
            if (isWarning) {
                alertTitleTextView.setTextColor(ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_secondary_attention_color));
            }
        }

        TextView messageTextView = (TextView) dialog.findViewById(android.R.id.message);
        if (messageTextView != null) {
            if (shouldIncreaseTextSize) {
                // TextView.setTextSize(float) uses sp units.
                messageTextView.setTextSize(25);
            }
            // Makes the message, rather than a button, hold the initial focus.
            messageTextView.setFocusable(true);
            messageTextView.setFocusableInTouchMode(true);
            messageTextView.requestFocus();
        }

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            // Device bars are applied to the dialog's own window decor view, which is separate
            // from the activity window.
            ICDevice.showDeviceBars(dialogWindow.getDecorView());
        }

        return dialog;
    }

    /**
     * Resolves button ids the same way as the public alert overload, then delegates to the string
     * version.
     */
    private static AlertDialog.Builder getAlertBuilder(String title, String message, View view, Integer neutralButtonTextId, Integer positiveButtonTextId, Integer negativeButtonTextId,
                                                       DialogInterface.OnClickListener neutralClickListener, DialogInterface.OnClickListener positiveClickListener,
                                                       DialogInterface.OnClickListener negativeClickListener) {
        String neutralButtonText = neutralButtonTextId == null ? null : LocalizationManager.getString(neutralButtonTextId);
        String positiveButtonText = positiveButtonTextId == null ? null : LocalizationManager.getString(positiveButtonTextId);
        String negativeButtonText = negativeButtonTextId == null ? null : LocalizationManager.getString(negativeButtonTextId);

        return getAlertBuilder(title, message, view, neutralButtonText, positiveButtonText, negativeButtonText, neutralClickListener, positiveClickListener, negativeClickListener);
    }

    private static AlertDialog.Builder getAlertBuilder(String title, String message, View view, String neutralButtonText, String positiveButtonText, String negativeButtonText,
                                                       DialogInterface.OnClickListener neutralClickListener, DialogInterface.OnClickListener positiveClickListener,
                                                       DialogInterface.OnClickListener negativeClickListener) {
        // Logs the message, or the title when the message is empty, before checking whether
        // anything can be shown.
        LogManager.log("Alert dialog is shown: %s", TextUtils.isEmpty(message) ? title : message);
        Activity curentActivity = getActivity();

        if (curentActivity == null) {
            // Without an activity the content goes to an error toast, formatted as "title:" plus a
            // newline plus the message when there is a title. The null builder tells callers that
            // nothing was shown.
            String msg = !TextUtils.isEmpty(title) ? String.format("%s:\n%s", title, message) : message;
            toastError(msg);
            return null;
        }

        // The dialog is not cancelable, so back presses and outside touches leave it open and only
        // a button closes it. A dialog built with no button texts cannot be closed by the user.
        AlertDialog.Builder builder = new AlertDialog.Builder(curentActivity)
                .setTitle(title)
                .setCancelable(false);

        // Message and view are each set only when given, so a prompt can have a view and no
        // message.
        if (message != null) {
            builder = builder.setMessage(message);
        }

        if (view != null) {
            builder = builder.setView(view);
        }

        if (neutralButtonText != null) {
            builder = builder.setNeutralButton(neutralButtonText, neutralClickListener);
        }

        if (positiveButtonText != null) {
            builder = builder.setPositiveButton(positiveButtonText, positiveClickListener);
        }

        if (negativeButtonText != null) {
            builder = builder.setNegativeButton(negativeButtonText, negativeClickListener);
        }

        return builder;
    }

    /**
     * Shows a dialog with the error title. OK is the positive button and only dismisses. When an
     * action is given, a negative "proceed anyway" button runs it and then dismisses. With a null
     * action only OK appears.
     */
    public static void showSaveFormWarning(final Runnable action) {
        DialogInterface.OnClickListener closeClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        };
        DialogInterface.OnClickListener proceedClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(action != null) {
                    action.run();
                }
                dialogInterface.dismiss();
            }
        };

        String titleText = LocalizationManager.getString(R.string.app_general_error);
        String messageText = LocalizationManager.getString(R.string.save_form_dialog_message);

        // The argument order is title, message, view, neutral, positive and negative texts, then
        // the three listeners in the same order.
        alert(
                titleText,
                messageText,
                null,
                null,
                R.string.app_general_ok,
                action != null ? R.string.proceed_action_anyway : null,
                null,
                closeClickListener,
                action != null ? proceedClickListener : null
        );
    }

    /**
     * Returns null without an activity. The single positive button closes the dialog and asks to
     * set the device time zone to the company zone. On success a toast shows the new zone id, and
     * on error the system time settings open.
     */
    public static AlertDialog showTimeZoneWarning(final TimeZone companytimeZone, DialogInterface.OnDismissListener onDismissListener) {
        if (ICAlertDialog.getActivity() == null) return null;

        DBEmployee.getCurrentUser();
        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The activity is checked again at click time, since it may be gone by then.
                if (getActivity() == null) {
                    return;
                }

                dialogInterface.dismiss();
                LocalizationManager.setDeviceTimeZoneWithPermission(companytimeZone, new Callback<TimeZone>() {
                    @Override
                    public void onSuccess(TimeZone result) {
                        // A null result shows no toast.
                        if (result == null) return;

                        toastMessage(LocalizationManager.getString(R.string.time_zone_update_success_format, result.getID()));
                    }

                    @Override
                    public void onError(Exception ex) {
                        LocalizationManager.showSystemTimeSettings();
                    }
                }
                );
            }
        };

        AlertDialog dialog = alert(
                LocalizationManager.getString(R.string.time_zone_warning_title),
                LocalizationManager.getString(
                R.string.time_zone_warning_message_back_office,
                LocalizationManager.getCurrentTimeZoneInfo(),
                TimeZoneInfo.getFormattedTimeZoneName(companytimeZone)),
                null,
                R.string.update_time_zone_now,
                null,
                null,
                positiveClickListener,
                null
        );

        // The listener is set on the shown dialog, so it fires for any dismissal, including the
        // one done by the positive button.
        dialog.setOnDismissListener(onDismissListener);

        return dialog;
    }

    public static Tooltip.TooltipView showTooltip(View anchorView, String text) {
        return showTooltip(anchorView, text, R.style.ICToolTipStyle);
    }

    /**
     * Anchors the tooltip below the view with an arrow and no overlay. The close policy covers
     * touches inside and outside and carries a 60000 ms value. Activation and showing are delayed
     * by 800 and 300 ms, and the width is capped at 800.
     */
    public static Tooltip.TooltipView showTooltip(View anchorView, String text, int styleResId) {
        Tooltip.TooltipView toolTip = Tooltip.make(
                anchorView.getContext(),
                new Tooltip.Builder(101)
                        .anchor(anchorView, Tooltip.Gravity.BOTTOM)
                        .closePolicy(new Tooltip.ClosePolicy().insidePolicy(true, false).outsidePolicy(true, false), 60000L)
                        .activateDelay(800)
                        .showDelay(300)
                        .text(text)
                        .maxWidth(800)
                        .withStyleId(styleResId)
                        .withArrow(true)
                        .withOverlay(false)
                        .build()
        );

        toolTip.show();
        return toolTip;
    }

    /**
     * Asks the user to confirm an email address or phone number for the order's customer. The
     * field is prefilled from a valid customer. The OK button passes the value to the callback,
     * and Cancel passes nothing.
     */
    public static void requestEmailOrPhone(DBOrder order, boolean isEmail, Callback<String> callback) {
        DBCustomer customer = order.getCustomer();
        boolean isValidCustomer = DBCustomer.isValidCustomer(customer);

        boolean hasEmail = (isValidCustomer && !TextUtils.isEmpty(customer.email));
        boolean hasCellPhone = (isValidCustomer && !TextUtils.isEmpty(customer.cellPhone));

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        String text = null;
        final EditText input = new EditText(getActivity());

        // The contact detail counts as hidden when the current user lacks the view-customer
        // permission.
        boolean isHideCustomerPullEnabled = !DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.VIEW_CUSTOMER);
        // The field is read-only only when the detail is hidden and the customer already has the
        // requested value. A user without the permission can still type a missing value.
        final boolean isInputReadonly = isHideCustomerPullEnabled && (isEmail ? hasEmail : hasCellPhone);

        // The field shows the value from getEmail or getCellPhone with the hide flag, while the
        // raw stored value is kept separately for the callback.
        if(isValidCustomer) {
            text = isEmail ? customer.email : customer.cellPhone;
            input.setText(isEmail ? customer.getEmail(isHideCustomerPullEnabled) :
                    customer.getCellPhone(isHideCustomerPullEnabled));
        }

        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        // Phone mode replaces the email input type set just above with a phone input type.
        if(!isEmail) {
            input.setRawInputType(Configuration.KEYBOARD_12KEY);
            input.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        if(isInputReadonly) {
            input.setEnabled(false);
        }

        alertDialog.setTitle(isEmail ? R.string.confirm_email : R.string.confirm_phone_number);
        alertDialog.setView(input);

        final String finalText = text;
        alertDialog.setPositiveButton(R.string.app_general_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // A read-only field returns the stored value instead of the displayed text, so the
                // caller gets the real value even when the field shows it differently.
                callback.onSuccess(isInputReadonly ? finalText : input.getText().toString());
            }
        });

        // Cancel has no listener, so the callback is never invoked on cancel.
        alertDialog.setNegativeButton(R.string.app_general_cancel, null);
        showAlert(alertDialog);
        // Puts the cursor at the end of the prefilled text.
        input.setSelection(input.getText().length());
    }
}
