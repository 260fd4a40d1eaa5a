/*
 * Holds the customer shown on the customer display for an order: contact fields plus optional
 * loyalty data. The constructors fill it from a phone number, from a customer record together with
 * the order's customer info, or from the order's customer info alone. Loyalty data is attached
 * only when the order carries a valid reward, or as a zero balance for a customer without an id
 * when the loyalty program is built in. The reward-check flag starts false and is changed only
 * through its setter. Names equal to the localized unregistered label are treated as absent.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Order;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.List;

public class CustomerInfo {

    /**
     * Localized label that isValidName compares first and last names against; it is read once,
     * when the class is initialized.
     */
    public static String UNREGISTERED = LocalizationManager.getString(R.string.loyalty_unregistered);

    private boolean rewardCheckCompleted;

    private Integer customerId;
    private String customerCellPhone;
    private String customerEmail;
    private String customerFirstName;
    private String customerLastName;

    private LoyaltyInfo loyaltyInfo;

    public CustomerInfo()
    {
        this.rewardCheckCompleted = false;
    }

    public CustomerInfo(String phoneNumber)
    {
        this();
        this.customerCellPhone = phoneNumber;
    }

    public CustomerInfo(DBCustomer customer, DBOrder.OrderCustomerInfo orderCustomerInfo)
    {
        // Chains through the phone-number constructor, so the reward-check flag starts false and
        // the cell phone comes from the customer record rather than from the order.
        this(customer.cellPhone);

        this.customerId = customer.id;
        this.customerFirstName = customer.firstName;
        this.customerLastName = customer.lastName;
        this.customerEmail = customer.email;

        if(customer.id == null && DBLoyaltyProgram.isBuiltIn()) {
            // customer without an id while the loyalty program is built-in: start with a zero reward balance
            this.loyaltyInfo = new LoyaltyInfo(customer.cellPhone, 0D, null);
        } else if(orderCustomerInfo != null && orderCustomerInfo.hasValidReward()) {
            // Otherwise loyalty data comes from the order's saved customer info, using its cell
            // phone as the account number; if neither branch applies, loyaltyInfo stays null.
            this.loyaltyInfo = new LoyaltyInfo(orderCustomerInfo.cellPhone, orderCustomerInfo.rewardAmount, orderCustomerInfo.pointsBalance);
            this.loyaltyInfo.rewards = orderCustomerInfo.getRewards();
        }
    }

    public CustomerInfo(DBOrder.OrderCustomerInfo orderCustomerInfo)
    {
        this();

        // customerId is never set on this path and stays null.
        this.customerCellPhone = orderCustomerInfo.cellPhone;
        this.customerFirstName = orderCustomerInfo.firstName;
        this.customerLastName = orderCustomerInfo.lastName;
        this.customerEmail = orderCustomerInfo.email;

        if (orderCustomerInfo.hasValidReward()) {
            this.loyaltyInfo = new LoyaltyInfo(orderCustomerInfo.cellPhone, orderCustomerInfo.rewardAmount, orderCustomerInfo.pointsBalance);
            this.loyaltyInfo.rewards = orderCustomerInfo.getRewards();
        }
    }

    public boolean isRewardCheckCompleted() {
        return rewardCheckCompleted;
    }

    public void setRewardCheckCompleted(boolean completed) {
        this.rewardCheckCompleted = completed;
    }

    public void setCustomerCellPhone(String customerCellPhone) {
        this.customerCellPhone = customerCellPhone;
    }

    public Integer getCustomerId() {
        return customerId;
    }

    /**
     * Builds "first last" from the valid parts only. With just a last name the result starts with
     * a space (null and "Smith" give " Smith"), and with neither part it is empty.
     */
    public String getCustomerName() {
        String name = "";

        if (LoyaltyInfo.isValidName(customerFirstName)) {
            name = customerFirstName;
        }
        if (LoyaltyInfo.isValidName(customerLastName)) {
            name = name + " " + customerLastName;
        }

        return name;
    }

    public void setCustomerName(String firstName, String lastName) {
        this.customerFirstName = firstName;
        this.customerLastName = lastName;
    }

    public String getFirstName() { return customerFirstName; }
    public String getLastName() { return customerLastName; }
    public String getCustomerEmail() { return customerEmail; }
    public String getCustomerCellPhone() {
        return customerCellPhone;
    }

    @Override
    public String toString() {
        // Debug form: class name and hash, id and phone, then reward amount and points (null
        // without loyalty data), then first and last name.
        return String.format("%s:%s:c:%s:r:%s:p:%s:%s:%s",
                getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()), customerId, customerCellPhone,
                loyaltyInfo != null ? loyaltyInfo.availableAmount : null,
                loyaltyInfo != null ? loyaltyInfo.pointsBalance : null,
                customerFirstName, customerLastName);
    }

    public LoyaltyInfo getLoyaltyInfo() {
        return loyaltyInfo;
    }

    public void setLoyaltyInfo(LoyaltyInfo loyaltyInfo) {
        this.loyaltyInfo = loyaltyInfo;
    }

    public static class LoyaltyInfo {
        public String accountNumber;
        public Double availableAmount;
        public Double pointsBalance;
        public Double pointsUntilNextReward;
        public String customerFirstName;
        public String customerLastName;
        public String rewardDescription;
        public List<RewardInfo> rewards;

        public LoyaltyInfo(String accountNumber,
                           Double availableAmount,
                           Double pointsBalance) {
            this.accountNumber = accountNumber;
            this.availableAmount = availableAmount;
            this.pointsBalance = pointsBalance;
        }

        /**
         * Delegates to the order model's rule for a valid reward amount, so this check and the
         * order's check agree.
         */
        public boolean hasValidReward() {
            return DBOrder.OrderCustomerInfo.isValidReward(availableAmount);
        }

        /**
         * Only the first name is checked.
         */
        public boolean hasValidCustomerName() {
            return isValidName(customerFirstName);
        }

        /**
         * Null, empty, or exactly the unregistered label all count as invalid. It is
         * package-private so that getCustomerName can also use it.
         */
        static boolean isValidName(String nameValue) {
            return !TextUtils.isEmpty(nameValue) && !nameValue.equals(UNREGISTERED);
        }
    }

    public static class RewardInfo {
        public String uid;
        public String redemptionUid;
    }

    /**
     * Returns null for a null or empty list; otherwise returns whatever firstOrDefault yields for
     * the uid match below.
     */
    public static RewardInfo getRewardByUId(final List<RewardInfo> infos, final String uid) {
        if (infos == null || infos.isEmpty()) {
            return null;
        }

        return ListHelper.firstOrDefault(infos, new ListHelper.ItemDelegate<RewardInfo, Boolean>() {
            @Override
            public Boolean getItem(RewardInfo item) {
                // Items with a null or empty uid never match, and a null uid argument matches
                // nothing.
                return !TextUtils.isEmpty(item.uid) && item.uid.equals(uid);
            }
        });
    }
}
