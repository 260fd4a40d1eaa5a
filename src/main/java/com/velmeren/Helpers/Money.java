/*
 * Rounds, combines and formats monetary and quantity values. Arithmetic runs through
 * BigDecimal.valueOf, so each double is taken at its shortest decimal form and rounded half-up to
 * the requested scale. Results are combined, rounded again and returned as double. Formatting
 * first rounds to cents, then renders two fraction digits with a '.' separator. When the current
 * company has a currency, the result is inserted into that currency's pattern.
 */
package com.velmeren.Helpers;

import com.velmeren.DB.Models.DBCompany;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Money {
    private static final String DEFAULT_NUMBER_FORMAT = "#.##";

    private static final String CUSTOM_CURRENCY_FORMAT_PLACEHOLDER = "0.00";
    public static final RoundingMode HALF_UP = RoundingMode.HALF_UP;

    private static DecimalFormat sDecimalFormat = new DecimalFormat(DEFAULT_NUMBER_FORMAT);
    private static DecimalFormat sDecimalMoneyFormat = new DecimalFormat(DEFAULT_NUMBER_FORMAT);

    static {
        // Only the decimal separator is forced to '.'. The grouping separator and the other
        // symbols still follow the default locale.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');

        // CEILING only affects values with more than two fraction digits. formatDecimal and
        // formatCurrency pass amounts already rounded half-up to cents, so in practice the half-up
        // rule decides.
        sDecimalFormat.setRoundingMode(RoundingMode.CEILING);
        sDecimalFormat.setMaximumFractionDigits(2);
        sDecimalFormat.setMinimumFractionDigits(2);
        sDecimalFormat.setDecimalFormatSymbols(otherSymbols);

        sDecimalMoneyFormat.setRoundingMode(RoundingMode.CEILING);
        sDecimalMoneyFormat.setMaximumFractionDigits(2);
        sDecimalMoneyFormat.setMinimumFractionDigits(2);
        // Same settings as sDecimalFormat plus thousands grouping. For example, 1234.5 renders as
        // "1,234.50" where the locale's grouping separator is a comma.
        sDecimalMoneyFormat.setGroupingUsed(true);
        sDecimalMoneyFormat.setGroupingSize(3);
        sDecimalMoneyFormat.setDecimalFormatSymbols(otherSymbols);
    }

    public static double roundToCents(Number amount) {
        return roundToCents(amount != null ? amount.doubleValue() : 0);
    }

    public static double roundToCents(double amount) {
        final int CENTS = 2;

        return round(amount, CENTS);
    }

    public static double roundDecimalQuantity(Number amount) {
        return roundDecimalQuantity(amount != null ? amount.doubleValue() : 0);
    }

    public static double roundDecimalQuantity(double amount) {
        final int FRACTIONS = 4;

        return round(amount, FRACTIONS);
    }

    public static double round(double amount, int fractions) {
        return getRoundedDecimal(fractions, amount).doubleValue();
    }

    /**
     * NaN and infinities become 0.0 because BigDecimal.valueOf rejects them with
     * NumberFormatException. valueOf reads 2.345 as exactly 2.345, which rounds half-up to 2.35.
     */
    private static BigDecimal getRoundedDecimal(int fractions, double amount) {
        if (Double.isNaN(amount) || Double.isInfinite(amount)) {
            amount = 0.0;
        }
        return BigDecimal.valueOf(amount).setScale(fractions, HALF_UP);
    }

    /**
     * Both operands are rounded to the scale before they are summed. For example, add(0.005,
     * 0.005) becomes 0.01 + 0.01 = 0.02.
     */
    public static double add(double a, double b, int fractions) {
        return getRoundedDecimal(fractions, a).add(getRoundedDecimal(fractions, b))
                .setScale(fractions, HALF_UP)
                .doubleValue();
    }

    /**
     * Only a is pre-rounded; b keeps full precision. For example, multiply(2.005, 3) computes 2.01
     * × 3 = 6.03. A NaN or infinite b throws NumberFormatException.
     */
    public static double multiply(double a, double b, int fractions) {
        return getRoundedDecimal(fractions, a).multiply(BigDecimal.valueOf(b))
                .setScale(fractions, HALF_UP)
                .doubleValue();
    }

    public static double add(double a, double b) {
        return add(a, b, 2);
    }

    public static double subtract(double a, double b) {
        return getRoundedDecimal(2, a).subtract(getRoundedDecimal(2, b))
                .setScale(2, HALF_UP)
                .doubleValue();
    }

    public static double multiply(double a, double b) {
        return multiply(a, b, 2);
    }

    /**
     * Divides to two places half-up, so divide(10, 3) gives 3.33. A b of zero throws
     * ArithmeticException, and a NaN or infinite b throws NumberFormatException.
     */
    public static double divide(double a, double b) {
        return getRoundedDecimal(2, a).divide(BigDecimal.valueOf(b), 2, HALF_UP)
                .setScale(2, HALF_UP)
                .doubleValue();
    }

    public static String formatDecimal(double amount) {
        double formatted = roundToCents(amount);
        return sDecimalFormat.format(formatted);
    }

    /**
     * The sign is captured before rounding and only the magnitude is formatted. For -12.5, the
     * pattern's "0.00" is replaced with "12.50" and the result is wrapped in parentheses. With no
     * company currency, the rounded double's plain string is returned with its sign, such as
     * "-12.5".
     */
    public static String formatCurrency(double amount, DecimalFormat decimalFormat) {
        boolean negative = amount < 0;

        double formatted = roundToCents(amount);
        formatted = Math.abs(formatted);

        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany != null && currentCompany.getCurrency() != null) {
            String decimal = decimalFormat.format(formatted);
            String formattedAmount = currentCompany.getCurrency().customFormatting
                    .replace(CUSTOM_CURRENCY_FORMAT_PLACEHOLDER, decimal);

            if (negative) {
                return String.format("(%s)", formattedAmount);
            }
            else {
                return formattedAmount;
            }
        }
        else {
            return String.valueOf(roundToCents(amount));
        }
    }

    public static String formatCurrency(double amount) {
        return formatCurrency(amount, sDecimalFormat);
    }

    /**
     * Splits value into size shares rounded to cents. A size of 1 or less returns value unchanged.
     * With correction, the rounding remainder is added to the share. For 10 over 3, the share is
     * 3.33 and the shares sum to 9.99, so 0.01 is added, giving 3.34.
     */
    public static double roundToEven(double value, int size, boolean correction) {
        if (size <= 1) {
            return value;
        }

        double splitValue = roundToCents(value / size);
        if (correction) {
            double sum = roundToCents(splitValue * size);
            if (value != sum) {
                splitValue += roundToCents(value - sum);
            }
        }

        return splitValue;
    }
}
