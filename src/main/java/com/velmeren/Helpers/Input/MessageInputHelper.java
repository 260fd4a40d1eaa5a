/*
 * Formats SMS length information for TextViews. setSmsMessageInfo shows how many 160-character
 * segments a text needs. setCounterValue shows the character count, optionally against the
 * 400-character limit, using a localized pattern picked by CounterType. GSM_CHARACTERS_SET
 * supplies the allowed characters as a regex character class body.
 */
package com.velmeren.Helpers.Input;

import android.text.SpannableString;
import android.widget.TextView;

import com.velmeren.Helpers.Extensions.SpannableBoldKt;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class MessageInputHelper {
    public final static int ONE_SMS_LENGTH = 160;
    /**
     * Two full segments plus half of one: 160 * 2 + 160 / 2 = 400 characters.
     */
    public final static int MAX_ALLOWED_SMS_CHARACTER_LIMIT = ONE_SMS_LENGTH * 2 + ONE_SMS_LENGTH / 2;
    /**
     * Written as the inside of a regex character class, so the hyphen, backslash and both square
     * brackets are escaped, and carriage return and newline appear as regex escapes. Wrapping it
     * in [ ] gives a single-character pattern.
     */
    public final static String GSM_CHARACTERS_SET = "A-Za-z0-9 \\r\\n@£$¥" + "èéùìòÇØøÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ" +
            "!" + "\"#$%&'()*+,\\-./:;<=>?" + "¡ÄÖÑÜ§¿äöñüà^{}\\\\\\[~\\]|€";

    /**
     * Each constant carries the string resource used as the format pattern in setCounterValue.
     */
    public enum CounterType {
        Counter(R.string.message_counter_pattern),
        InForm(R.string.message_count_characters_pattern);

        private final int resId;
        CounterType(int resId) {
            this.resId = resId;
        }
    }

    public static void setSmsMessageInfo(CharSequence text, TextView... views) {
        if (views.length == 0) return;

        int smsLength = text != null ? text.length() : 0;
        // Segments round up: 0 characters gives 0, 160 gives 1, 161 gives 2.
        int smsSegmentsCount = (int) Math.ceil((double) smsLength / ONE_SMS_LENGTH);

        SpannableString info = SpannableBoldKt.createBoldSpanText(LocalizationManager.getString(R.string.message_content_description, smsSegmentsCount),
                LocalizationManager.getString(R.string.message_content_description_pattern, smsSegmentsCount));

        // The same span is set on every non-null view, and null entries are skipped.
        for (TextView view : views) {
            if (view != null) {
                view.setText(info);
            }
        }
    }

    public static void setCounterValue(CharSequence text, TextView counterView, CounterType type) {
        if (counterView != null && type != null) {
            int smsLength = text != null ? text.length() : 0;

            String counterText = "";
            switch (type) {
                case Counter:
                    // For example, 45 typed characters format the pattern with 45 and 400.
                    counterText = LocalizationManager.getString(type.resId, smsLength, MAX_ALLOWED_SMS_CHARACTER_LIMIT);
                    break;
                case InForm:
                    counterText = LocalizationManager.getString(type.resId, smsLength);
                    break;
            }

            counterView.setText(counterText);
        }
    }
}
