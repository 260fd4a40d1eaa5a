/*
 * Checks a card number in two stages: the leading digits must match one of several known prefixes
 * with its allowed length, and then the digits must pass a Luhn checksum. A blank value passes
 * only when the field is not required. The prefix checks run first, so the checksum only sees
 * values of a plausible length.
 */
package com.velmeren.UI.Shared.Forms.Validation;

import android.text.TextUtils;

import com.velmeren.isskit.Helpers.ListHelper;

import java.util.ArrayList;
import java.util.List;

public class CreditCardNumberValidator extends NonEmptyStringValidator {
    private boolean mIsRequired;

    public CreditCardNumberValidator(boolean isRequired) {
        mIsRequired = isRequired;
    }

    @Override
    public boolean validate(String value) {
        // The base check rejects null, empty and whitespace-only values, so the card checks below
        // only run on text that has content.
        Boolean valid = super.validate(value);

        if (valid) {
            return validateCreditCard(value);
        }

        // Here valid is always false, so this returns true only for a blank value in an optional
        // field; a non-blank value is judged only by validateCreditCard.
        return valid || !mIsRequired;
    }

    private boolean validateCreditCard(String value) {
        if (TextUtils.isEmpty(value) || value.length() < 13) {
            return false;
        }

        // The order of the branches matters: the "34"/"37" and "36"/"38"/"300"–"305" prefixes must
        // be tested before the plain "3" branch, which takes every other value starting with 3 and
        // requires 16 digits.
        if (value.startsWith("5")){
            if (value.length() != 16) {
                return false;
            }
        } else if (value.startsWith("4")) {
            if (value.length() != 16 && value.length() != 13) {
                return false;
            }
        } else if (value.startsWith("34") || value.startsWith("37")) {
            if (value.length() != 15) {
                return false;
            }
        } else if (value.startsWith("36") || value.startsWith("38") || value.startsWith("300") ||
                value.startsWith("301") || value.startsWith("302") || value.startsWith("303") ||
                value.startsWith("304") || value.startsWith("305")) {
            if (value.length() != 14) {
                return false;
            }
        } else if (value.startsWith("6011")) {
            if (value.length() != 15 && value.length() != 16) {
                return false;
            }
        } else if (value.startsWith("3")) {
            if (value.length() != 16) {
                return false;
            }
        } else if (value.startsWith("2131") || value.startsWith("1800")) {
            if (value.length() != 15) {
                return false;
            }
        } else {
            return false;
        }

        // Any exception thrown while turning characters into digits or summing them, such as
        // Integer.parseInt failing on a space or dash, makes the value invalid.
        try {
            Integer sum = 0;
            List<Character> characters  = new ArrayList<>();

            for (char character: value.toCharArray()) {
                characters.add(Character.valueOf(character));
            }

            List<Integer> digits = ListHelper.select(characters, new ListHelper.ItemDelegate<Character, Integer>() {
                @Override
                public Integer getItem(Character item) {
                    return Integer.parseInt(item.toString());
                }
            });  // convert to list of digits

            boolean isSecondDigit = false;
            // This walks from the rightmost digit and doubles every second one, subtracting 9 when
            // the double exceeds 9. For example, "4111111111111111" gives 8 undoubled ones, plus 7
            // doubled ones (14), plus 4 doubled (8), for a total of 30, which is divisible by 10.
            for (int i = value.length() - 1; i >= 0; i--) {
                if (isSecondDigit) {
                    digits.set(i, digits.get(i) * 2);
                    if (digits.get(i) > 9) {
                        digits.set(i, digits.get(i) - 9);
                    }
                }
                sum += digits.get(i);
                isSecondDigit = !isSecondDigit;
            }

            return sum % 10 == 0;
        } catch (Exception ex) {
            return false;
        }
    }
}
