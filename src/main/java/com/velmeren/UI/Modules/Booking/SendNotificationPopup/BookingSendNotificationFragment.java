/*
 * Presents a form for sending a text notification, with one option item listing the supplied phone
 * numbers and one text item holding the message. The owner must set the message, phone list and
 * preferred phone before the view is built, because onCreateView reads them only once. After that,
 * getMessage and getSelectedPhone read the live form values back. Phone options are displayed
 * masked when the current user lacks customer-view permission.
 */
package com.velmeren.UI.Modules.Booking.SendNotificationPopup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.Helpers.Input.MessageInputHelper;
import com.velmeren.Helpers.TextWatcher.BaseTextWatcher;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyStringValidator;
import com.velmeren.UI.Shared.Forms.Validation.PhoneNumberValidator;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookingSendNotificationFragment extends FormFragment {
    /**
     * The leading greedy .* makes the match take the last run of ten digits, so a numeric string
     * 123456789012 yields 3456789012.
     */
    private static final String PHONE_REGEX = ".*(\\d{10}).*";

    private OptionFormItem mPhonesOptionItem;
    private TextInputFormItem mMessageTextItem;
    private TextView mMessageInfoTextView;

    /**
     * Holds only the initial text copied into the form; edits made later are read from
     * mMessageTextItem, not from here.
     */
    private String mMessage = "";
    private List<String> mPhoneList = new ArrayList<>();
    private String mPreferredPhone;

    /**
     * Returns an empty string until onCreateView has created the text item.
     */
    public String getMessage() {
        if (mMessageTextItem == null)
            return "";

        return mMessageTextItem.getValue();
    }

    /**
     * Takes effect only if called before onCreateView, since that is the only place mMessage is
     * read.
     */
    public void setMessage(String message) {
        mMessage = message;
    }

    public List<String> getPhoneList() {
        return mPhoneList;
    }

    /**
     * Only read when the phone view is initialised, so it must be set before the view is created.
     */
    public void setPhoneList(List<String> phoneList) {
        mPhoneList = phoneList;
    }

    /**
     * Returns only the ten digits pulled back out of the digits of the selected phone, or null
     * before the view exists or when no ten-digit run is present.
     */
    public String getSelectedPhone() {
        if (mPhonesOptionItem == null)
            return null;

        // The stored value is the display string built by the options delegate, not the raw list
        // entry, so the digits are recovered from it here.
        String formatted = (String) mPhonesOptionItem.getValue();
        Pattern pattern = Pattern.compile(PHONE_REGEX);
        Matcher matcher = pattern.matcher(LocalizationManager.getNumericString(formatted));
        if (matcher.find())
            return matcher.group(1);

        return null;
    }

    public void setPreferredPhone(String phone) {
        mPreferredPhone = phone;
    }

    public String getPreferredPhone() {
        return mPreferredPhone;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_booking_send_notification, container, false);

        mPhonesOptionItem = (OptionFormItem) result.findViewById(R.id.phones_option_item);
        mMessageTextItem = (TextInputFormItem) result.findViewById(R.id.message_text_item);
        mMessageInfoTextView = (TextView) result.findViewById(R.id.message_info_text_view);

        // Phones are set up before the message so both items exist before any value is pushed into
        // them.
        initializePhoneView();
        initializeMessageView();

        return result;
    }

    private void initializeMessageView() {
        // An empty message fails validation, and the popup checks validation before sending.
        mMessageTextItem.addValidator(new NonEmptyStringValidator());
        mMessageTextItem.setEnableLengthHint(true);
        // The backslashes are doubled because this text is used as the body of a regex character
        // set: the set allows letters, digits, space, CR, LF and the listed symbols, with hyphen,
        // backslash and brackets escaped.
        String allowedRootChars = "A-Za-z0-9 \\r\\n@£$¥èéùìòÇØøÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ!\"#$%&'()*+,\\-./:;<=>?¡ÄÖÑÜ§¿äöñüà^{}\\\\\\[~\\]|€";
        mMessageTextItem.setValueFilterPattern(allowedRootChars);
        // Registered before the initial value is set so that, if setValue changes the EditText,
        // the info view already reflects the preloaded message.
        mMessageTextItem.getEditText().addTextChangedListener(new BaseTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                MessageInputHelper.setSmsMessageInfo(s, mMessageInfoTextView);
            }
        });

        // Happens after the filter is installed, so the preloaded message is subject to the same
        // character rules as typed input.
        mMessageTextItem.setValue(mMessage);
    }

    private void initializePhoneView() {
        mPhonesOptionItem.addValidator(new PhoneNumberValidator(true, PHONE_REGEX));

        // Computed once when the view is built, so a permission change while the form is open does
        // not alter the masking.
        final boolean applyMask = !DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.VIEW_CUSTOMER);
        mPhonesOptionItem.setOptionsModels(getPhoneList(), new ListHelper.ItemDelegate<Object, String>() {
            @Override
            public String getItem(Object model) {
                // Non-String models get a null display string.
                if (!(model instanceof String))
                    return null;
                String item = (String)model;
                String formatted = LocalizationManager.formatPhoneNumber(item, applyMask);
                // Strips every digit from the raw entry, leaving only its non-digit text, which is
                // appended after the formatted number.
                String integer = item.replaceAll("\\d", "");
                return formatted + " " + integer;
            }
        });

        // Selects the option matching the preferred phone; when it is null or not in the list, the
        // outcome depends on OptionFormItem.
        mPhonesOptionItem.setValue(getPreferredPhone());
    }
}
