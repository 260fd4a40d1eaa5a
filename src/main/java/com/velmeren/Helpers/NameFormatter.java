/*
 * Builds display strings from a first and last name in one of the five styles of
 * NameFormatter.Type. Every public entry point goes through the private formatName. That method
 * cleans both names with LocalizationManager.getSafeString and derives initials with
 * convertToInitial. It then joins the parts for the chosen style and trims the result.
 * formatMaskedFullName chooses the style from the current employee's VIEW_CUSTOMER permission.
 */
package com.velmeren.Helpers;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class NameFormatter {
    public enum Type {
        FullName(1),                    // John Smith
        FirstNameLastInitial(2),        // John S.  (Default)
        FirstInitialLastName(3),        // J. Smith
        Initials(4),                    // J. S.
        InitialsAbbrev(5);              // JS

        public final int id;

        Type(int id) {
            this.id = id;
        }

        public int getId() {
            return this.id;
        }

        /**
         * Any id that matches none of the five values falls back to FirstNameLastInitial, so an
         * unknown id never returns null.
         */
        public static Type fromId(int id) {
            for (Type type: values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return FirstNameLastInitial;
        }
    }

    private NameFormatter() { }

    public static String formatName(Type type, DBCustomer customer) {
        if (customer == null) {
            return "";
        }
        return formatName(type, customer.firstName, customer.lastName);
    }

    /**
     * A missing first name yields an empty string even when a last name is present. The final trim
     * removes the separating space when a part is empty; for example, FullName with "John" and ""
     * gives "John".
     */
    private static String formatName(Type type, String firstName, String lastName) {
        firstName = LocalizationManager.getSafeString(firstName);
        if (TextUtils.isEmpty(firstName)) {
            return "";
        }

        lastName = LocalizationManager.getSafeString(lastName);

        StringBuilder name = new StringBuilder();

        String initialFirstName = LocalizationManager.convertToInitial(firstName);
        String initialLastName = LocalizationManager.convertToInitial(lastName);

        switch (type) {
            case FullName:
                name.append(firstName);
                name.append(" ");
                name.append(lastName);
                break;
            case FirstNameLastInitial:
                name.append(firstName);
                name.append(" ");
                name.append(initialLastName);
                break;
            case FirstInitialLastName:
                name.append(initialFirstName);
                name.append(" ");
                name.append(lastName);
                break;
            case Initials:
                name.append(initialFirstName);
                name.append(" ");
                name.append(initialLastName);
                break;
            case InitialsAbbrev:
                // Every period is removed from both initials and no space is added. The result is
                // the two initials run together, as in the JS form.
                name.append(initialFirstName.replaceAll("\\.", ""));
                name.append(initialLastName.replaceAll("\\.", ""));
                break;
        }
        return name.toString().trim();
    }

    public static String formatFullName(String firstName, String lastName) {
        return formatName(Type.FullName, firstName, lastName);
    }

    public static String formatFirstNameWithLastInitial(String firstName, String lastName) {
        return formatName(Type.FirstNameLastInitial, firstName, lastName);
    }

    public static String formatInitials(String firstName, String lastName) {
        return formatName(Type.InitialsAbbrev, firstName, lastName);
    }

    /**
     * Users with VIEW_CUSTOMER see the full name. Everyone else sees the first name with only the
     * last initial.
     */
    public static String formatMaskedFullName(String firstName, String lastName) {
        return DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.VIEW_CUSTOMER)
                ? formatFullName(firstName, lastName)
                : formatFirstNameWithLastInitial(firstName, lastName);
    }
}
