/*
 * Turns a payment method and an amount into fixed display data: its id, icon resource, icon font
 * and a title such as "Card: " followed by the formatted amount.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Order;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.Helpers.Money;
import com.velmeren.UI.Shared.FontCache;

import java.io.Serializable;

public class PaymentMethodInfo implements Serializable {
    private final int mId;
    private final String mTitle;
    private final int mIcon;
    private final FontCache.TypeFaceName mIconFontName;

    public PaymentMethodInfo(PaymentMethod paymentMethod, double amount) {
        mId = paymentMethod.getId();
        // The amount is formatted once here, so the title does not change if the amount changes
        // later.
        mTitle = String.format("%s: %s", paymentMethod.getDisplayName(), Money.formatCurrency(amount));
        mIcon = paymentMethod.iconResourceId;
        mIconFontName = paymentMethod.getIconFontName();
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getIcon() {
        return mIcon;
    }

    public FontCache.TypeFaceName getIconFontName() {
        return mIconFontName;
    }
}
