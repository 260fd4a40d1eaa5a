/*
 * Base class for gift card payment methods: the constructor fixes the GiftCard type, and
 * subclasses supply the page, title, icon and availability. isTerminalDriven reports whether cards
 * go through a payment terminal.
 */
package com.velmeren.Configuration.PaymentMethods;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Helpers.Settings;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;

import com.velmeren.Devices.PaymentDeviceController;
public class IntegratedGiftCardPaymentMethod extends PaymentMethod {
    protected IntegratedGiftCardPaymentMethod(int id, Class<? extends PaymentMethodPageFragment> fragmentClass,
                                              int titleId, Integer iconId, boolean isAvailable) {
        super(id, Type.GiftCard, fragmentClass, titleId, iconId, isAvailable);
    }

    protected boolean isTerminalDriven() {
        DBCompany currentCompany = DBCompany.currentCompany();

        if (currentCompany == null)
            return false;

        // Needs a current company, which the null check above guarantees.
        boolean isTerminalBased =  currentCompany.getGiftCardProvider().isTerminalBased();
        boolean gcEnabledByUser = Settings.getBool(PaymentDeviceController.GIFT_CARD_SUPPORT_KEY, false);

        // True only if the provider is terminal based and the user setting is on; the setting
        // defaults to false when unset.
        return (isTerminalBased && gcEnabledByUser);
    }
}
