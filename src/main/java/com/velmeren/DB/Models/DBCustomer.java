/*
 * Stores customer records in a local ActiveAndroid table that syncs with a server, and derives
 * display, contact, family and alert data from them. A customer can point at a parent customer by
 * server id or by local mobile id, and children, siblings and family members are found by matching
 * either id; onPermanentIdAssigned later fills the server id into dependent rows that only know
 * the mobile id. saveWithoutRelations stamps the editor and modified date, clears the custom-field
 * description cache and rebuilds fullName before writing. Custom form values live in a JSON object
 * keyed by setting id, and the expiry, description and alternative-phone helpers read them through
 * getCustomFieldsValues. The parent and sibling maps written by toMapRepresentation are read back
 * by replaceFromJSON under the same keys.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.NameFormatter;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.sql.Date;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows live in the DBCustomer table, whose primary key column is named _id; id, mobileId,
 * isUpdated and the sync helpers used below are inherited from the superclass.
 */
@Table(name = "DBCustomer", id = "_id")
@SuppressWarnings("unused")
public class DBCustomer extends VersionedSyncableEntity {

    /**
     * Each constant is a distinct single bit, so several can be OR-ed into one int mask and tested
     * with AND; for example FIRST_NAME | EMAIL is 1 + 16 = 17.
     */
    public  final static int FIRST_NAME     = 1;
    public  final static int LAST_NAME      = 1 << 1;
    public  final static int CELL_PHONE     = 1 << 2;
    public  final static int WORK_PHONE     = 1 << 3;
    public  final static int EMAIL          = 1 << 4;
    /**
     * REWARD takes bit 6 (64) and BALANCE takes bit 5 (32), so bit order differs from declaration
     * order; code that builds or tests masks must use the names, not positions.
     */
    public  final static int REWARD         = 1 << 6;
    public  final static int BALANCE        = 1 << 5;
    public  final static int LEAD_SOURCE    = 1 << 7;
    public  final static int CONTACT_PREFERENCE = 1 << 8;
    public  final static int PREFERRED_SALESPERSON = 1 << 9;
    public  final static int BIRTHDAY       = 1 << 10;
    public  final static int GENDER         = 1 << 11;
    public  final static int ADDRESS1       = 1 << 12;
    public  final static int ADDRESS2       = 1 << 13;
    public  final static int CITY           = 1 << 14;
    public  final static int ZIP            = 1 << 15;
    public  final static int STATE          = 1 << 16;
    public  final static int COUNTRY        = 1 << 17;
    /**
     * CUSTOMER_CODE is the highest flag, 1 << 18 = 262144, so a mask holding every flag still fits
     * in an int.
     */
    public  final static int CUSTOMER_CODE  = 1 << 18;

    /**
     * Length limits for the matching columns; no method in this class checks them, so enforcement
     * rests with the code that reads these constants.
     */
    public static final int FIRST_NAME_MAX_LENGTH = 60;
    public static final int LAST_NAME_MAX_LENGTH = 60;

    public static final int ADDRESS1_MAX_LENGTH = 25;
    public static final int ADDRESS2_MAX_LENGTH = 10;
    public static final int CITY_MAX_LENGTH = 20;
    public static final int COUNTRY_MAX_LENGTH = 30;

    public static final int EMAIL_MAX_LENGTH = 35;

    public static final int CUSTOMER_CODE_MAX_LENGTH = 16;

    /**
     * Phone limits give a range of 10 to 15 characters; like the other limits, they are not
     * applied anywhere in this class.
     */
    public static final int PHONE_MIN_LENGTH = 10;
    public static final int PHONE_MAX_LENGTH = 15;

    /**
     * Keys shared by toMapRepresentation, which writes the parent map and the sibling list, and
     * replaceFromJSON, which reads them back; changing one side breaks the round trip.
     */
    public static final String MAP_REPRESENTATION_PARENT = "parent";
    public static final String MAP_REPRESENTATION_SIBLINGS = "siblings";

    @Column(index = true)
    public String firstName;

    @Column(index = true)
    public String lastName;

    /**
     * Derived column rebuilt from firstName and lastName by updateFullName on every
     * saveWithoutRelations, so direct edits are overwritten on the next save; it is also the sort
     * key for children and family members.
     */
    @Column(index = true)
    public String fullName;

    @Column(index = true)
    public String cellPhone;

    @Column(index = true)
    public String phone;

    /**
     * Email of the employee signed in when the record was last saved in a modified state, or null
     * when no employee is current.
     */
    @Column
    public String by;

    @Column(index = true)
    public String email;

    @Column
    public double balance;

    @Column
    public double rewardPoints;

    /**
     * Street line shown first by getAddress and required by isAddressValid;
     * createOrUpdateFromShippingInfo fills the whole address block only while this is empty.
     */
    @Column

    public String address;

    @Column
    public String address2;

    @Column
    public Date dateOfBirth;

    @Column
    public Integer gender;

    /**
     * Single column behind both getLeadSource and getGroup, so setting a lead source also changes
     * the group and the reverse.
     */
    @Column
    public Integer groupId;

    @Column
    public Integer contactPreferenceId;

    @Column
    public Integer customerTypeId;

    @Column(index = true)
    public String customerCode;

    @Column
    public Integer countryId;

    @Column
    public Integer stateProvinceId;

    @Column
    public String city;

    @Column
    public String zipPostal;

    @Column
    public String imageUrl;

    @Column
    public Integer serviceProviderId;

    @Column
    public boolean canClockIn;

    @Column
    public Integer companyId;
    @Column
    public boolean isServiceProvider;
    @Column
    public boolean isAdmin;
    @Column
    public boolean isCompanyAdmin;
    @Column
    public String defaultLanguage;

    @Column
    public String defaultTheme;

    @Column
    public boolean isImageChanged;

    /**
     * Image payload kept only until clearModifiedState runs, which sets it back to null.
     */
    @Column
    public String imageData;

    @Column
    public Date registrationDate;

    @Column
    public Date modifiedDate;

    @Column
    public Date createdDate;

    @Column
    public Integer latestAlertVersion;

    @Column
    public boolean hasAlerts = false;

    @Column
    public boolean isPayLaterEnabled;

    @Column
    public Date membershipExpirationDate;

    /**
     * The parent link is held twice: the server id once known, and the local mobile id for a
     * parent not yet synced; hasParent treats either valid id as a parent.
     */
    @Column(index = true)
    public Integer parentCustomerId;

    /**
     * Filled for children created against a parent that has only a mobile id;
     * onPermanentIdAssigned on the parent later sets the matching parentCustomerId.
     */
    @Column(index = true)
    public Long parentCustomerMobileId;

    @Column
    public String pinCode;

    @Column
    public String defaultCreditCardInfo;

    @Column
    public Integer defaultCreditCardTokenId;

    @Column
    public boolean isMember;

    @Column
    public boolean isGuest;

    /**
     * JSON object whose keys are form-field setting ids written as decimal strings and whose
     * values are the entered strings; null means no custom values at all.
     */
    @Column
    public JSONObject customFields;

    /**
     * Has no Column annotation, so it lives only in memory and must be set again on every loaded
     * instance.
     */
    private DBGiftCard mHouseAccount;
    /**
     * Cache for getCustomFieldsForDescription; null means not built yet, and resetCaches clears it
     * on every save.
     */
    private Map<String, String> mCustomFieldsDescription = null;

    /**
     * Builds an unsaved customer with defaults from the current company and session: one timestamp
     * for the created, registered and modified dates, the company's country, and the default group
     * as lead source. Pay-later is on unless a company exists with autoBalancePayLaterTransactions
     * set; with no company the country is null and pay-later is true.
     */
    public static DBCustomer createNew() {
        DBCustomer customer = new DBCustomer();

        Date now = DateUtil.sqlNow();
        DBCompany company = DBCompany.currentCompany();

        customer.countryId = company == null ? null : company.countryId;
        customer.companyId = UserSession.getInstance().getCurrentCompanyId();
        customer.isPayLaterEnabled = company == null || !company.autoBalancePayLaterTransactions;
        customer.createdDate = now;
        customer.registrationDate = now;
        customer.modifiedDate = now;
        // Stores the default group's id in groupId, so getGroup returns that same group.
        customer.setLeadSource(DBGroup.getDefaultGroup());

        return customer;
    }

    /**
     * True when either phone column holds text; getContactInfo uses it to prefer a phone over the
     * email.
     */
    private boolean hasPhone() {
        return !TextUtils.isEmpty(this.cellPhone) ||
               !TextUtils.isEmpty(this.phone);
    }

    public Gender getGender() {
        return Gender.fromId(this.gender);
    }

    public String getDefaultCreditCardInfo() {
        return defaultCreditCardInfo;
    }

    public String getEmail(boolean formatted) {
        return LocalizationManager.formatEmail(this.email, formatted);
    }

    public String getPhone(boolean formatted) {
        return LocalizationManager.formatPhoneNumber(this.phone, formatted);
    }

    public String getCellPhone(boolean formatted) {
        return LocalizationManager.formatPhoneNumber(this.cellPhone, formatted);
    }

    /**
     * Prefers the cell number and falls back to the landline only when the cell is null or empty;
     * a cell holding only spaces still wins because TextUtils.isEmpty does not trim.
     */
    public String getContactPhone(boolean formatted) {
        String contactPhone = TextUtils.isEmpty(this.cellPhone) ? this.phone : this.cellPhone;
        return LocalizationManager.formatPhoneNumber(contactPhone, formatted);
    }

    /**
     * Returns the contact phone when any phone is stored, otherwise the email, both with the same
     * formatting flag.
     */
    public String getContactInfo(boolean formatted) {
        if (hasPhone()) {
            return getContactPhone(formatted);
        } else {
            return getEmail(formatted);
        }
    }

    /**
     * Abbreviates the name whenever the current user lacks the VIEW_CUSTOMER permission, and
     * always appends the parent's name when there is one.
     */
    public String getFullName() {
        return getFullName(!DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.VIEW_CUSTOMER));
    }

    public String getFullName(boolean abbreviated) {
        return getFullName(abbreviated, true);
    }

    /**
     * Guests always get the localized guest name, whatever the flags. Otherwise the base is either
     * the first name with last initial or the stored fullName, and with addParentInitials a child
     * gets its parent's first name in brackets: fullName "Jane Doe" with parent first name "John"
     * gives "Jane Doe (John)".
     */
    public String getFullName(boolean abbreviated, boolean addParentInitials) {
        if (isGuest) {
            return LocalizationManager.getString(R.string.customer_guest_full_name);
        }
        String customerName = abbreviated ? getFirstNameWithLastInitial() : this.fullName;
        String parentInitials = "";
        if (addParentInitials) {
            DBCustomer parent = getParentCustomer();
            if (parent != null) {
                parentInitials = String.format(" (%s)", parent.firstName);
            }
        }
        return String.format("%s%s", customerName, parentInitials);
    }

    public String getFirstNameWithLastInitial() {
        return NameFormatter.formatFirstNameWithLastInitial(this.firstName, this.lastName);
    }

    public String getInitials() {
        return NameFormatter.formatInitials(this.firstName, this.lastName);
    }

    /**
     * Copies shipping details into a customer without overwriting filled fields: names and cell
     * phone are taken only where empty, and the address block only while address is empty. A null
     * or guest customer is replaced by a fresh createNew record. The customer is saved and
     * returned only if some field actually gained text, otherwise null comes back. Example: a
     * saved customer with names, phone and address already set returns null; the same customer
     * with an empty address takes the shipping address, is marked updated, saved and returned.
     */
    public static DBCustomer createOrUpdateFromShippingInfo(DBCustomer customer, Shipping.Info info) {
        if (!DBCustomer.isValidCustomer(customer)) {
            customer = DBCustomer.createNew();
        }

        boolean isUpdated = false;

        if (TextUtils.isEmpty(customer.firstName)) {
            customer.firstName = info.firstName;
            isUpdated = !TextUtils.isEmpty(customer.firstName);
        }

        if (TextUtils.isEmpty(customer.lastName)) {
            customer.lastName = info.lastName;
            isUpdated |= !TextUtils.isEmpty(customer.lastName);
        }

        if (TextUtils.isEmpty(customer.cellPhone)) {
            customer.cellPhone = info.phone;
            isUpdated |= !TextUtils.isEmpty(customer.cellPhone);
        }

        // A new record that gained no name or phone is dropped here before its address is touched,
        // so an address alone never creates a customer; an already saved record may still gain an
        // address.
        if (isUpdated || customer.isSaved()) {
            if (TextUtils.isEmpty(customer.address)) {
                customer.address = info.address;
                customer.address2 = info.address2;
                customer.city = info.city;
                customer.zipPostal = info.zip;
                customer.setCountry(info.country);
                customer.setState(info.state);
                isUpdated |= !TextUtils.isEmpty(customer.address);
            }

            if (isUpdated) {
                // Flags the record as changed before the single write below.
                customer.markAsUpdated();
                customer.saveWithoutRelations();
            } else {
                customer = null;
            }
        } else {
            customer = null;
        }

        return customer;
    }

    /** The SQL of a phone column with its spaces, dashes and brackets left out. */
    public static String stripPhoneFormatting(String column) {
        // Example: for the column cellPhone, a stored "(555) 123-4567" compares as "5551234567";
        // dots and plus signs are not removed.
        return String.format("replace(replace(replace(replace(%s, ' ', ''), '-', ''), '(', ''), ')', '')", column);
    }

    /**
     * Matches the stripped cell column with LIKE, so the argument should be bare digits and may
     * carry SQL wildcards. With several matches, SQLite sorts a null parentCustomerId first, so a
     * customer without a synced parent is chosen before a child, and within that the newest
     * created record.
     */
    public static DBCustomer findByCellPhone(String cellPhone) {
        From fetchCustomers = new Select()
                .from(DBCustomer.class)
                .where("isDeleted = 0")
                .and(stripPhoneFormatting("cellPhone") + " LIKE ?", cellPhone)
                .orderBy("parentCustomerId, createdDate DESC");
        return (DBCustomer) fetchCustomers.executeSingle();
    }

    /**
     * The guest-name check only writes a log entry; the save still goes ahead.
     */
    @Override
    public boolean saveWithoutRelations() {
        if (this.isGuest && !this.firstName.equals("Guest")) {
            LogManager.log("Customer Save Error > Overridden 'Guest Customer' record: %s",
                    toMapRepresentation());
        }

        // For the signed-in user's own record the row is written once before by and modifiedDate
        // are stamped, then written again at the end; other modified records get the stamps and
        // one write. Unmodified records skip the stamps but still have fullName rebuilt and are
        // written.
        if (isInModifiedState()) {
            boolean saveCurrentUserData = id != null && id == UserSession.getInstance().getCurrentUserId();

            if (saveCurrentUserData) {
                super.saveWithoutRelations();
            }

            DBEmployee employee = DBEmployee.getCurrentUser();
            this.by = employee != null ? employee.email : null;
            this.modifiedDate = DateUtil.sqlNow();
        }

        // Clearing the description cache and rebuilding fullName before the final write keeps the
        // stored fullName in step with the name columns and forces the custom-field description to
        // be recomputed from the saved values.
        resetCaches();
        updateFullName();

        return super.saveWithoutRelations();
    }

    public boolean hasParent() {
        return isValidEntityId(parentCustomerId) || isValidEntityId(parentCustomerMobileId);
    }

    /**
     * Resolves the parent by server id or mobile id, and returns null without a query when neither
     * id is valid.
     */
    public DBCustomer getParentCustomer() {
        if (!hasParent()) {
            return null;
        }

        return DBCustomer.findByIdOrMobileId(DBCustomer.class, this.parentCustomerId, this.parentCustomerMobileId);
    }

    public DBCustomer getParentOrSelf() {
        DBCustomer parent = getParentCustomer();
        return parent == null ? this : parent;
    }

    /**
     * Links this record to the parent by both ids and inherits the cell phone and email only where
     * this record's own are empty. The last name is copied when the sub-contact form has no
     * last-name setting or marks it mandatory; otherwise an empty last name becomes "". The parent
     * must not be null.
     */
    public void setParentCustomer(DBCustomer parentCustomer) {
        this.parentCustomerId = parentCustomer.id;
        this.parentCustomerMobileId = parentCustomer.mobileId;

        if (TextUtils.isEmpty(this.cellPhone)) {
            this.cellPhone = parentCustomer.cellPhone;
        }
        if (TextUtils.isEmpty(this.email)) {
            this.email = parentCustomer.email;
        }

        DBFormFieldSettings lastNameField = DBFormFieldSettings.findCustomerFieldByDescriptorId(DBFormFieldSettings.CustomerFormField.LastName, DBFormFieldSettings.SUB_CONTACT_FORM);
        if (TextUtils.isEmpty(this.lastName)) {
            this.lastName = (lastNameField == null || lastNameField.isMandatory) ? parentCustomer.lastName : "";
        }
    }

    /**
     * Finds undeleted customers whose parent server id or parent mobile id equals this record's
     * ids, sorted by fullName, and returns an empty list rather than null when the query yields
     * nothing.
     */
    public List<DBCustomer> getChildren() {
        From fetchChildren = new Select()
                .from(DBCustomer.class)
                .where("isDeleted = 0")
                .and("(parentCustomerId = ? OR parentCustomerMobileId = ?)", String.valueOf(this.id), String.valueOf(this.mobileId))
                .orderBy("fullName");

        List<DBCustomer> children = fetchChildren.execute();
        return children == null ? new ArrayList<DBCustomer>() : children;
    }

    /**
     * Siblings share this record's parent ids but exclude this record itself by mobileId; with no
     * valid parent id an empty list is returned without querying.
     */
    private List<DBCustomer> getSiblings() {
        List<DBCustomer> siblings = new ArrayList<>();
        if (!isValidEntityId(parentCustomerId) && !isValidEntityId(parentCustomerMobileId)) {
            return siblings;
        }

        From fetchSiblings = new Select()
                .from(DBCustomer.class)
                .where("isDeleted = 0")
                .and("mobileId != ?", this.mobileId)
                .and("(parentCustomerId = ? OR parentCustomerMobileId = ?)", String.valueOf(this.parentCustomerId), String.valueOf(this.parentCustomerMobileId));

        siblings = fetchSiblings.execute();
        return siblings == null ? new ArrayList<DBCustomer>() : siblings;
    }

    /**
     * Reads the row flagged isGuest; if several are flagged, only one of them is returned.
     */
    public static DBCustomer getGuestCustomer() {
        return new Select()
                   .from(DBCustomer.class)
                   .where("isGuest = 1")
                   .executeSingle();
    }

    /**
     * Returns the preferred employee only while that employee is undeleted and has store access;
     * otherwise null, even though serviceProviderId stays set.
     */
    public DBEmployee getPreferredServiceProvider() {
        if (!isValidEntityId(this.serviceProviderId)) {
            return null;
        }

        return new Select()
                .from(DBEmployee.class)
                .where("id = ? AND isDeleted = 0 AND hasAccessToStore = 1", this.serviceProviderId)
                .executeSingle();
    }

    public void setPreferredServiceProvider(DBEmployee preferredServiceProvider) {
        if (preferredServiceProvider == null) {
            this.serviceProviderId = null;
        } else {
            this.serviceProviderId = preferredServiceProvider.id;
        }
    }

    /**
     * Reads the same groupId column as getGroup, so both return the same row.
     */
    public DBGroup getLeadSource() {
        if (this.groupId == null) {
            return null;
        } else {
            return new Select()
                       .from(DBGroup.class)
                       .where("id = ?", this.groupId)
                       .executeSingle();
        }
    }

    public void setLeadSource(DBGroup leadSource) {
        if (leadSource == null) {
            this.groupId = null;
        } else {
            this.groupId = leadSource.id;
        }
    }

    /**
     * Each lookup getter here resolves its stored id with one query and returns null when the id
     * is null; each setter stores only the entity's id, or null for a null entity.
     */
    public DBCountry getCountry() {
        if (this.countryId == null) {
            return null;
        } else {
            return new Select()
                       .from(DBCountry.class)
                       .where("id = ?", this.countryId)
                       .executeSingle();
        }
    }

    public DBGroup getGroup() {
        if (this.groupId == null) {
            return null;
        } else {
            return new Select()
                    .from(DBGroup.class)
                    .where("id = ?", this.groupId)
                    .executeSingle();
        }
    }

    public void setCountry(DBCountry country) {
        if (country == null) {
            this.countryId = null;
        } else {
            this.countryId = country.id;
        }
    }

    public DBStateProvince getState() {
        if (this.stateProvinceId == null) {
            return null;
        } else {
            return new Select()
                       .from(DBStateProvince.class)
                       .where("id = ?", this.stateProvinceId)
                       .executeSingle();
        }
    }

    public void setState(DBStateProvince state) {
        if (state == null) {
            this.stateProvinceId = null;
        } else {
            this.stateProvinceId = state.id;
        }
    }

    /**
     * Uses isValidEntityId rather than a null check, so an id the base class rejects also yields
     * null without a query.
     */
    public DBCustomerType getCustomerType() {
        if (!isValidEntityId(this.customerTypeId)) {
            return null;
        }

        return DBCustomerType.findById(DBCustomerType.class, this.customerTypeId);
    }

    public void setCustomerType(DBCustomerType customerType) {
        this.customerTypeId = customerType == null ? null : customerType.id;
    }

    /**
     * An address counts as valid with street, city, zip and a state id; address2 and country are
     * not required.
     */
    public boolean isAddressValid() {
        return !TextUtils.isEmpty(address) &&
               !TextUtils.isEmpty(city) &&
               !TextUtils.isEmpty(zipPostal) &&
               stateProvinceId != null;
    }

    /**
     * Builds up to three lines: street; then city, state abbreviation and zip; then the country
     * name. Missing parts are skipped and the final trim drops leading and trailing line breaks.
     * Example: address "A St ", city "B", state "XY", zip "12345", country "C" gives "A St\nB XY
     * 12345\nC"; with only a country set the result is just "C".
     */
    public String getAddress() {
        DBStateProvince state = getState();
        DBCountry country = getCountry();

        String stateAbbreviation = state != null ? state.abbreviation : null;
        String countryName = country != null ? country.name : null;

        String result = "";

        if (!TextUtils.isEmpty(address)) {
            result += address.trim() + "\n";
        }
        if (!TextUtils.isEmpty(city)) {
            result += city + " ";
        }
        if (!TextUtils.isEmpty(stateAbbreviation)) {
            result += stateAbbreviation + " ";
        }
        result += !TextUtils.isEmpty(zipPostal) ? zipPostal + "\n" : "\n";
        if (!TextUtils.isEmpty(countryName)) {
            result += countryName;
        }

        return result.trim();
    }

    /**
     * Runs when the server assigns this customer a permanent id. Dependent rows that still know
     * the customer only by mobile id, with a null server id, get the new id and are saved: orders,
     * order items, bookings, notes, questionnaire answers, child customers, card tokens, customer
     * sales and membership activations. Those nine lists are all fetched before any row is
     * changed.
     */
    @Override
    protected void onPermanentIdAssigned(Integer newPermanentId) {
        super.onPermanentIdAssigned(newPermanentId);

        List<DBOrder> orders = new Select()
                .from(DBOrder.class)
                .where("customerMobileId = ?", this.mobileId)
                .and("customerId IS NULL")
                .execute();

        List<DBOrderItem> orderItems = new Select()
                .from(DBOrderItem.class)
                .where("customerMobileId = ?", this.mobileId)
                .and("customerId IS NULL")
                .execute();

        // Bookings name their mobile-id column customerMId, unlike the other tables queried here.
        List<DBBooking> bookings = new Select()
                .from(DBBooking.class)
                .where("customerMId = ?", mobileId)
                .and("customerId IS NULL")
                .execute();

        List<DBCustomerNote> notes = new Select()
                .from(DBCustomerNote.class)
                .where("customerMobileId = ?", mobileId)
                .and("customerId IS NULL")
                .execute();

        List<DBQuestionnaireAnswer> answers = new Select()
                .from(DBQuestionnaireAnswer.class)
                .where("customerMobileId = ?", mobileId)
                .and("customerId IS NULL")
                .execute();

        List<DBCustomer> children = new Select()
                .from(DBCustomer.class)
                .where("parentCustomerMobileId = ?", mobileId)
                .and("parentCustomerId IS NULL")
                .execute();

        List<DBCreditCardToken> tokens = new Select()
                .from(DBCreditCardToken.class)
                .where("customerMobileId = ?", mobileId)
                .and("customerId IS NULL")
                .execute();

        List<DBCustomerSale> sales = new Select()
                .from(DBCustomerSale.class)
                .where("customerMobileId = ?", mobileId)
                .and("customerId IS NULL")
                .execute();

        List<DBMembershipActivation> activations = new Select()
                .from(DBMembershipActivation.class)
                .where("customerMobileId = ?", mobileId)
                .and("customerId IS NULL")
                .execute();

        for (DBOrder order : orders) {
            order.customerId = newPermanentId;
            order.saveWithoutRelations();
        }

        for (DBOrderItem orderItem : orderItems) {
            orderItem.customerId = newPermanentId;
            orderItem.saveWithoutRelations();
        }

        for (DBBooking booking : bookings) {
            booking.customerId = newPermanentId;
            booking.saveWithoutRelations();
        }

        for (DBCustomerNote note : notes) {
            note.customerId = newPermanentId;
            note.saveWithoutRelations();
        }

        for (DBQuestionnaireAnswer answer : answers) {
            answer.customerId = newPermanentId;
            answer.saveWithoutRelations();
        }

        for (DBCustomer child : children) {
            child.parentCustomerId = newPermanentId;
            child.saveWithoutRelations();
        }

        for (DBCreditCardToken token : tokens) {
            token.customerId = newPermanentId;
            token.saveWithoutRelations();
        }

        for (DBCustomerSale customerSale : sales) {
            // Sales are relinked through setCustomer with this record instead of a raw id
            // assignment.
            customerSale.setCustomer(this);
            customerSale.saveWithoutRelations();
        }

        for (DBMembershipActivation activation : activations) {
            activation.customerId = newPermanentId;
            activation.saveWithoutRelations();
        }

        // Signed waivers come from DBSignedWaiver.getForCustomer rather than a mobile-id query,
        // and every waiver it returns gets the new id, whether or not it already had one.
        for (DBSignedWaiver signedWaiver : DBSignedWaiver.getForCustomer(this)) {
            signedWaiver.customerId = newPermanentId;
            signedWaiver.saveWithoutRelations();
        }
    }

    /**
     * Example: "Jane" and "Doe" give "Jane Doe"; an empty or null last name leaves just the first
     * name.
     */
    public void updateFullName() {
        fullName = firstName;
        if (!TextUtils.isEmpty(lastName)) {
            fullName += " " + lastName;
        }
    }

    public DBGiftCard getHouseAccount() {
        return mHouseAccount;
    }

    public void setHouseAccount(DBGiftCard houseAccount) {
        mHouseAccount = houseAccount;
    }

    /**
     * True when the other customer is non-null and not a guest, this record has a valid parent id,
     * and the other's valid server id or valid mobile id equals the matching parent id here; two
     * missing ids never count as a match.
     */
    private boolean isChildOf(DBCustomer customer) {
        return DBCustomer.isValidCustomer(customer) &&
               (this.isValidEntityId(this.parentCustomerId) || this.isValidEntityId(this.parentCustomerMobileId)) &&
               ((this.isValidEntityId(customer.id) && customer.id.equals(this.parentCustomerId)) ||
                (this.isValidEntityId(customer.mobileId) && customer.mobileId.equals(this.parentCustomerMobileId)));
    }

    /**
     * Combines three cases with a non-short-circuit OR: this is a child of the other, the other is
     * a child of this, or both share the same valid parent id of one kind. The other customer must
     * not be null, since its own isChildOf is called. Two customers that both lack a parent are
     * never relatives.
     */
    public boolean isRelativeOf(DBCustomer otherCustomer) {
        boolean result = this.isChildOf(otherCustomer) |
                         otherCustomer.isChildOf(this);

        if (this.isValidEntityId(this.parentCustomerId)) {
            result |= this.parentCustomerId.equals(otherCustomer.parentCustomerId);
        }
        if (this.isValidEntityId(this.parentCustomerMobileId)) {
            result |= this.parentCustomerMobileId.equals(otherCustomer.parentCustomerMobileId);
        }

        return result;
    }

    /**
     * Returns the family head and all its children, whether this record is the head or a child,
     * because each parent id is used when set and this record's own id otherwise. The opening
     * bracket in the where text and the closing one in the or text wrap all four alternatives, so
     * the isDeleted filter added next applies to the whole group.
     */
    public List<DBCustomer> getFamilyMembers(boolean includeDeletedRecords) {
        From fetchFamilyMembers = new Select()
                .from(DBCustomer.class)
                .where("(id = ? OR mobileId = ?",
                        String.valueOf(this.parentCustomerId != null ? this.parentCustomerId : this.id),
                        String.valueOf(this.parentCustomerMobileId != null ? this.parentCustomerMobileId : this.mobileId))
                .or("parentCustomerId = ? OR parentCustomerMobileId = ?)",
                        String.valueOf(this.parentCustomerId != null ? this.parentCustomerId : this.id),
                        String.valueOf(this.parentCustomerMobileId != null ? this.parentCustomerMobileId : this.mobileId));
        if (!includeDeletedRecords) {
            fetchFamilyMembers.and("isDeleted = 0");
        }

        // Rows without a parent reference fall into the -1 bucket of the sort key; rows with a
        // parent sort by its server id, or its mobile id when there is none, then by name ignoring
        // case.
        fetchFamilyMembers.orderBy("COALESCE(parentCustomerId, parentCustomerMobileId, -1), LOWER(fullName)");

        return fetchFamilyMembers.execute();
    }

    /**
     * Builds a SQL condition for another table of the form "(idColumn IN (...) OR mobileIdColumn
     * IN (...))" from undeleted family members; members without a server id contribute only their
     * mobile id.
     */
    public String getFamilyMembersSelection(String idColumnName, String mobileIdColumnName) {
        List<DBCustomer> familyMembers = getFamilyMembers(false);
        List<Integer> familyMembersIds = new ArrayList<>();
        List<Long> familyMembersMobileIds = new ArrayList<>();

        for (DBCustomer familyCustomer : familyMembers) {
            if (familyCustomer.id != null) {
                familyMembersIds.add(familyCustomer.id);
            }
            familyMembersMobileIds.add(familyCustomer.mobileId);
        }

        return String.format("(%s IN (%s) OR %s IN (%s))",
                idColumnName,
                ListHelper.join(familyMembersIds),
                mobileIdColumnName,
                ListHelper.join(familyMembersMobileIds));
    }

    /**
     * Same family set reduced to server ids; members without one are left out, so the list may be
     * shorter than the family.
     */
    public List<Integer> getSyncedFamilyMembersIds(boolean includeDeletedRecords) {
        List<DBCustomer> familyMembers = getFamilyMembers(includeDeletedRecords);
        List<Integer> familyMembersIds = new ArrayList<>();
        for (DBCustomer familyMember : familyMembers) {
            if (familyMember.id != null) {
                familyMembersIds.add(familyMember.id);
            }
        }
        return familyMembersIds;
    }

    /**
     * True as soon as one family member has isUpdated set; the loop stops at the first such
     * member.
     */
    public boolean anyChangedFamilyMembers(boolean includeDeletedRecords) {
        boolean result = false;
        List<DBCustomer> familyMembers = getFamilyMembers(includeDeletedRecords);
        for (DBCustomer familyMember : familyMembers) {
            if (familyMember.isUpdated) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Drops the image payload after the superclass clears its modified flags, so the image data is
     * not kept on the record once the sync state is reset.
     */
    @Override
    public void clearModifiedState() {
        super.clearModifiedState();
        this.imageData = null;
    }

    @Override
    public String toString() {
        return String.format("%s:%s", super.toString(), fullName);
    }

    @Override
    public Map<String, Object> toMapRepresentation() {
        return toMapRepresentation(false);
    }

    /**
     * Starts from the superclass map and adds the parent's own map. Siblings, when requested, are
     * added as a list of maps built without relationships, so their nesting stops there; an empty
     * sibling list adds no key. External mappings are appended last.
     */
    public Map<String, Object> toMapRepresentation(boolean includeRelationships) {
        Map<String, Object> map = super.toMapRepresentation();

        DBCustomer parent = getParentCustomer();
        // Comparing both ids skips a parent reference that resolves to this same record, which
        // would otherwise nest the record inside itself.
        if (parent != null && !(Objects.equals(parent.id, id) || Objects.equals(parent.mobileId, mobileId))) {
            map.put(MAP_REPRESENTATION_PARENT, parent.toMapRepresentation());
        }

        if (includeRelationships) {
            List<Map<String, Object>> siblings = new ArrayList<>();
            for (DBCustomer sibling : getSiblings()) {
                siblings.add(sibling.toMapRepresentation());
            }
            if (!siblings.isEmpty()) {
                map.put(MAP_REPRESENTATION_SIBLINGS, siblings);
            }
        }

        DBExternalMapping.appendMappingsToMapRepresentation(map, this);

        return map;
    }

    /**
     * Defaults syncedByWebPortal to true.
     */
    public static <T extends SyncableEntity> T replaceFromJSON(Class<T> clazz, JSONObject json) throws IllegalAccessException, InstantiationException, ParseException {
        return replaceFromJSON(clazz, json, true);
    }

    /**
     * Only DBCustomer is accepted; any other class throws a RuntimeException. The embedded parent
     * and siblings are written first through the generic SyncableEntity path, so related rows
     * exist locally before the main record is replaced. A failure in either block is logged and
     * swallowed and the main record is still processed; a failure partway through the siblings
     * leaves the earlier ones written and skips the rest.
     */
    public static <T extends SyncableEntity> T replaceFromJSON(Class<T> customerClass, JSONObject json, boolean syncedByWebPortal) throws IllegalAccessException, InstantiationException, ParseException {
        if (customerClass != DBCustomer.class) {
            throw new RuntimeException("Entity class doesn't match, expected DBCustomer. Must call generic version of this method defined in SyncableEntity.java!");
        }
        try {
            if (json.has(MAP_REPRESENTATION_PARENT)) {
                JSONObject parentJson = json.getJSONObject(MAP_REPRESENTATION_PARENT);
                if (parentJson != null) {
                    SyncableEntity.replaceFromJSON(DBCustomer.class, parentJson, syncedByWebPortal);
                }
            }
        } catch (Exception e) {
            LogManager.log("Failed to extract parent while saving customer from JSON: %s", json);
        }
        try {
            if (json.has(MAP_REPRESENTATION_SIBLINGS)) {
                JSONArray siblingsJson = json.getJSONArray(MAP_REPRESENTATION_SIBLINGS);
                if (siblingsJson != null) {
                    for (int i = 0; i < siblingsJson.length(); i++) {
                        JSONObject siblingJson = siblingsJson.getJSONObject(i);
                        SyncableEntity.replaceFromJSON(DBCustomer.class, siblingJson, syncedByWebPortal);
                    }
                }
            }
        } catch (Exception e) {
            LogManager.log("Failed to extract siblings while saving customer from JSON: %s", json);
        }
        return SyncableEntity.replaceFromJSON(customerClass, json, syncedByWebPortal);
    }

    /**
     * Converts the JSON into a map keyed by integer setting id; JSON nulls are skipped, and a key
     * that is not a decimal number has its stack trace printed and is skipped. Example:
     * {"12":"a","x":"b","13":null} gives {12="a"}. A null customFields gives an empty map, never
     * null.
     */
    public Map<Integer, String> getCustomFieldsValues() {
        Map<Integer, String> result;
        if (this.customFields == null) {
            result = new HashMap<>();
        } else {
            result = new HashMap<>();
            Iterator<String> keys = this.customFields.keys();
            while (keys.hasNext()) {
                String settingIdString = keys.next();
                try {
                    String settingValue = this.customFields.isNull(settingIdString) ? null : this.customFields.optString(settingIdString);
                    if (settingValue != null) {
                        result.put(Integer.valueOf(settingIdString), settingValue);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Replaces the stored JSON as a whole; a null or empty map sets customFields to null rather
     * than an empty object, and null keys are dropped. Keys are written as decimal strings so that
     * getCustomFieldsValues can parse them back.
     */
    public void setCustomFieldsValues(Map<Integer, String> customFieldsMapObj) {
        if (customFieldsMapObj == null || customFieldsMapObj.isEmpty()) {
            this.customFields = null;
        } else {
            JSONObject customFieldsMap = new JSONObject();
            for (Integer settingId : customFieldsMapObj.keySet()) {
                if (settingId == null) {
                    continue;
                }
                try {
                    customFieldsMap.put(settingId.toString(), customFieldsMapObj.get(settingId));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            this.customFields = customFieldsMap;
        }
    }

    /**
     * Returns custom fields for which any dates are expiring
     * @param appointmentStartDate the start date of a checkout appointment
     * @return the map of pairs: description of the expiring field -> expiring date, if date was not specified the date is {@code null}
     */
    public Map<DBFormFieldSettings, Date> getExpiringDates(java.util.Date appointmentStartDate) {
        Map<DBFormFieldSettings, Date> expiringFields = new HashMap<>();
        // Customers with a parent use the sub-contact form, others the main customer form, and
        // only visible date-type fields are examined.
        int customerType = hasParent() ? DBFormFieldSettings.SUB_CONTACT_FORM : DBFormFieldSettings.CUSTOMER_FORM;
        List<DBFormFieldSettings> formFieldSetting = DBFormFieldSettings.getVisibleCustomerFields(customerType, DBFormFieldSettings.INPUT_TYPE_DATE);
        if (formFieldSetting.isEmpty()) return expiringFields;

        Map<Integer, String> customFieldsValuesMap = getCustomFieldsValues();
        for (DBFormFieldSettings fieldSetting : formFieldSetting) {
            if (!fieldSetting.isExpirable()) {
                continue;
            }
            // A missing value, or one that parseDate turns into null, is reported with a null
            // date; a date strictly before the appointment start is reported with that date, while
            // a date equal to the start or later is not. appointmentStartDate must not be null.
            String controlTypeValue = customFieldsValuesMap.get(fieldSetting.fieldSettingDescriptorId);
            Date expiringDate = (controlTypeValue == null) ? null : SyncableEntity.parseDate(controlTypeValue);
            if (expiringDate == null || expiringDate.getTime() < appointmentStartDate.getTime()) {
                //add field names with unspecified or expiring dates to an alert
                expiringFields.put(fieldSetting, expiringDate);
            }
        }
        return expiringFields;
    }

    /**
     * Renders each alert as its type line followed by one "- field" line per entry, and joins the
     * alerts with newlines; a type "T" with fields "a" and "b" becomes "T\n- a\n- b".
     */
    public String getFormattedAlerts(java.util.Date appointmentStartDate, boolean includePinned, boolean includeExpirations, boolean includeParentCustomer) {
        List<AlertInfo> alerts = getAlerts(appointmentStartDate, includePinned, includeExpirations, includeParentCustomer);
        List<String> alertsString = new ArrayList<>();
        for (AlertInfo alertInfo : alerts) {
            List<String> fields = new ArrayList<>();
            for (String field : alertInfo.getFields()) {
                fields.add("- " + field);
            }
            alertsString.add(alertInfo.getAlertType() + "\n" + ListHelper.join(fields, "\n"));
        }
        return ListHelper.join(alertsString, "\n");
    }

    /**
     * Returns complete list of the customer alerts, including notes and expiring dates
     * @param appointmentStartDate the start date of a checkout appointment
     */
    public List<AlertInfo> getAlerts(java.util.Date appointmentStartDate, boolean includePinned, boolean includeExpirations, boolean includeParentCustomer) {
        // Leaves pOSAlertsOnly off, so pinned notes come from the isAlert column.
        return getAlerts(appointmentStartDate, includePinned, includeExpirations, false, includeParentCustomer);
    }

    /**
     * Returns complete list of the customer poS alerts, including notes and expiring dates
     * @param appointmentStartDate the start date of a checkout appointment
     */
    public List<AlertInfo> getAlerts(
        java.util.Date appointmentStartDate,
        boolean includePinned,
        boolean includeExpirations,
        boolean pOSAlertsOnly,
        boolean includeParentCustomer) {
        // Result order is parent notes, own notes, parent expiry alerts, own expiry alerts. Alerts
        // are merged by type text, so the parent's and the customer's notes end up in one alert
        // with the parent's first.
        List<AlertInfo> alerts = new ArrayList<>();
        if (includePinned) {
            String isPinnedColumn = pOSAlertsOnly ? "isPosAlert" : "isAlert";
            if (includeParentCustomer) {
                DBCustomer parentCustomer = getParentCustomer();
                if (parentCustomer != null) {
                    parentCustomer.appendCustomerNotes(alerts, this.parentCustomerId, this.parentCustomerMobileId, isPinnedColumn);
                }
            }

            appendCustomerNotes(alerts, this.id, this.mobileId, isPinnedColumn);
        }
        if (includeExpirations) {
            if (includeParentCustomer) {
                DBCustomer parentCustomer = getParentCustomer();
                if (parentCustomer != null) {
                    parentCustomer.appendExpiredDateAlerts(alerts, appointmentStartDate);
                }
            }

            appendExpiredDateAlerts(alerts, appointmentStartDate);
        }
        return alerts;
    }

    /**
     * Fetches notes flagged in the given column with non-empty text, newest first; the ORDER BY
     * travels inside the where string passed to getCustomerNotes. The texts are appended to an
     * existing alert of the same localized type or added as a new one, and the given list itself
     * is returned.
     */
    private List<AlertInfo> appendCustomerNotes(List<AlertInfo> alerts, Integer customerId, Long customerMobileId, String isPinnedColumn) {
        String order = "createdDate DESC";
        String where = String.format("%s = 1 AND COALESCE(note, '') <> '' ORDER BY %s", isPinnedColumn, order);
        List<DBCustomerNote> notes = DBCustomerNote.getCustomerNotes(customerId, customerMobileId, where);

        if (!notes.isEmpty()) {
            List<String> customerNotes = new ArrayList<>();
            for (DBCustomerNote note : notes) {
                customerNotes.add(note.note);
            }
            String notePreviewText = LocalizationManager.getString(R.string.customer_alerts_format);
            AlertInfo noteAlertInfo = findAlertInfoByType(alerts, notePreviewText);
            if (noteAlertInfo != null) {
                noteAlertInfo.getFields().addAll(customerNotes);
            } else {
                alerts.add(new AlertInfo(notePreviewText, customerNotes));
            }
        }
        return alerts;
    }

    /**
     * Does nothing without an appointment date. Expiring fields are split into two alerts, fields
     * dated before the start and fields with no usable date, each merged into an existing alert of
     * the same type text; field order follows HashMap iteration and is not fixed.
     */
    private List<AlertInfo> appendExpiredDateAlerts(List<AlertInfo> alerts, java.util.Date appointmentStartDate) {
        if (appointmentStartDate == null) {
            return alerts;
        }
        Map<DBFormFieldSettings, Date>
                expiringFields = getExpiringDates(appointmentStartDate);
        if (expiringFields.isEmpty()) {
            return alerts;
        }
        List<String> expiringDateFields = new ArrayList<>();
        List<String> nullDateFields = new ArrayList<>();
        for (Map.Entry<DBFormFieldSettings, Date> entry : expiringFields.entrySet()) {
            if (entry.getValue() != null) {
                expiringDateFields.add(entry.getKey().name);
            } else {
                nullDateFields.add(entry.getKey().name);
            }
        }
        if (!expiringDateFields.isEmpty()) {
            String expiringText = LocalizationManager.getString(R.string.dates_expiring_before_appointment);
            AlertInfo expiringTextAlertInfo = findAlertInfoByType(alerts, expiringText);
            if (expiringTextAlertInfo != null) {
                expiringTextAlertInfo.getFields().addAll(expiringDateFields);
            } else {
                alerts.add(new AlertInfo(expiringText, expiringDateFields));
            }
        }
        if (!nullDateFields.isEmpty()) {
            String nullDateText = LocalizationManager.getString(R.string.date_is_not_specified_for_the_following_fields);
            AlertInfo nullDateTextAlertInfo = findAlertInfoByType(alerts, nullDateText);
            if (nullDateTextAlertInfo != null) {
                nullDateTextAlertInfo.getFields().addAll(nullDateFields);
            } else {
                alerts.add(new AlertInfo(nullDateText, nullDateFields));
            }
        }
        return alerts;
    }

    /**
     * Alerts are matched on exact type text; this is what merges a parent's entries with the
     * customer's own.
     */
    private AlertInfo findAlertInfoByType(List<AlertInfo> alerts, String type) {
        for (AlertInfo alert : alerts) {
            if (alert.getAlertType().equals(type)) {
                return alert;
            }
        }
        return null;
    }

    /**
     * Saves the external mappings from the same JSON after the base fields are mapped.
     */
    @Override
    public void mapPropertyValuesFromJSON(JSONObject jsonObj) throws IllegalAccessException, ParseException {
        super.mapPropertyValuesFromJSON(jsonObj);
        DBExternalMapping.saveMappingsFromJson(jsonObj);
    }

    /**
     * Sums the amounts of every queued AddToStoreCredit register task whose params name this
     * customer; tasks with empty params are skipped, and those whose params fail to parse are
     * logged and skipped. Example: two matching tasks of 12.5 and 7.25 give 19.75.
     */
    public double getPendingStoreCredit() {
        double result = 0.0;

        List<DBRegisterTask> tasks = new Select()
                .from(DBRegisterTask.class)
                .where("type = ?", DBRegisterTask.Type.AddToStoreCredit.getId())
                .execute();
        for (DBRegisterTask task : tasks) {
            if (!TextUtils.isEmpty(task.params)) {
                try {
                    JSONObject params = new JSONObject(task.params);
                    long customerId = params.optLong("id");
                    // The params id is compared with the server id when present and with the
                    // mobile id; a missing id reads as 0.
                    if ((this.id != null && customerId == this.id) || customerId == this.mobileId) {
                        result += params.optDouble("amount");
                    }
                } catch (Exception e) {
                    LogManager.log("Failed to parse AddToStoreCredit task params");
                    LogManager.log(e);
                }
            }
        }

        // Rounded to cents only after summing, so tiny floating errors from repeated additions are
        // not returned.
        return Money.roundToCents(result);
    }

    /**
     * A guest gets the same answer as null here.
     */
    public static boolean isValidCustomer(DBCustomer customer) {
        return customer != null && !customer.isGuest;
    }

    /**
     * Additionally requires the record to be synced.
     */
    public static boolean isValidSyncedCustomer(DBCustomer customer) {
        return isValidCustomer(customer) && customer.isSynced();
    }

    public boolean hasActiveMembership() {
        return this.hasActiveMembership(DBMembershipInfo.ProductType.Membership);
    }

    public boolean hasActiveMembership(DBMembershipInfo.ProductType productType) {
        return DBMembershipInfo.existsActiveForCustomer(this, productType);
    }

    private void resetCaches() {
        mCustomFieldsDescription = null;
    }

    /**
     * Collects a map that contains a description of a customer's relationship in a form of field name -> field value.
     * @return A map that contains a description of a customer's relationship.
     */
    public Map<String, String> getCustomFieldsForDescription() {
        // Returns null for customers without a parent. Otherwise builds, once per save cycle, a
        // map from lowercased field name to value for visible sub-contact fields whose name has a
        // whole word "breed" or "weight", splitting on non-alphanumerics: "Dog Breed" splits into
        // "dog" and "breed" and matches, while "Breeder" does not. While there are no custom
        // values or the settings list is null, the cache stays null and null is returned.
        if (!hasParent()) {
            return null;
        }

        // A cached result, even an empty map, is returned unchanged until the next save clears it.
        if (mCustomFieldsDescription != null) {
            return mCustomFieldsDescription;
        }

        Map<Integer, String> customFields = getCustomFieldsValues();
        if (customFields.isEmpty()) {
            return mCustomFieldsDescription;
        }

        List<DBFormFieldSettings> settings = DBFormFieldSettings.getVisibleCustomerFields(DBFormFieldSettings.SUB_CONTACT_FORM);
        if (settings == null) {
            return mCustomFieldsDescription;
        }

        mCustomFieldsDescription = new HashMap<>();
        for (DBFormFieldSettings setting : settings) {
            if (!setting.show || setting.name == null) {
                continue;
            }

            String lowercaseName = setting.name.toLowerCase();
            if (TextUtils.isEmpty(lowercaseName)) {
                continue;
            }

            String value = customFields.get(setting.fieldSettingDescriptorId);
            if (TextUtils.isEmpty(value)) {
                continue;
            }

            for (String subString : lowercaseName.split("[^a-zA-Z0-9]+")) {
                // For option-list fields the stored option key is replaced by its label, and
                // fields without options or without a label are skipped; the first matching word
                // stores the value and stops the word loop.
                if ("breed".equals(subString) || "weight".equals(subString)) {
                    //For list fields, the label of the selected option is shown
                    if (Objects.equals(setting.inputType, DBFormFieldSettings.INPUT_TYPE_OPTION)) {
                        Map<Integer, String> options = setting.getListValues();
                        boolean isOptionsAvailable =
                                options != null && !options.isEmpty();
                        if (!isOptionsAvailable) {
                            continue;
                        }
                        value = setting.getOptionValueLabel(value);
                        if (TextUtils.isEmpty(value)) {
                            continue;
                        }
                    }
                    if (value != null) {
                        mCustomFieldsDescription.put(lowercaseName, value);
                        break;
                    }
                }
            }
        }

        return mCustomFieldsDescription;
    }

    /**
     * Collects a list of phone numbers that fill custom fields except for the main phone number of the customer.
     * @return A list of phone numbers from custom fields of current customer.
     */
    public List<String> getAlternativePhones() {
        // Gathers each non-empty custom value whose visible field name contains "phone" in any
        // letter case, in settings order; the form number passed depends on hasParent. Only custom
        // fields are read here; the cellPhone and phone columns are not.
        List<String> result = new ArrayList<>();

        Map<Integer, String> customFields = getCustomFieldsValues();
        List<DBFormFieldSettings> settings = DBFormFieldSettings.getVisibleCustomerFields(
                hasParent() ? 3 : 0);

        if (customFields.isEmpty() || settings == null) {
            return result;
        }

        for (DBFormFieldSettings setting : settings) {
            // The name keeps its original case; only the contains test lowercases it.
            String lowercaseName = setting.name;
            if (lowercaseName == null || !lowercaseName.toLowerCase().contains("phone")) {
                continue;
            }

            String value = customFields.get(setting.fieldSettingDescriptorId);
            if (TextUtils.isEmpty(value)) {
                continue;
            }

            result.add(value);
        }

        return result;
    }

    /**
     * Pairs a localized alert heading with its entry lines; getFields returns the list itself, so
     * the append helpers extend it in place and the list given to the constructor must be mutable.
     */
    public static class AlertInfo {
        private final String alertType;
        private final List<String> fields;

        public AlertInfo(String alertType, List<String> fields) {
            this.alertType = alertType;
            this.fields = fields;
        }

        public String getAlertType() {
            return alertType;
        }

        public List<String> getFields() {
            return fields;
        }
    }

    /**
     * Copies a customer's ids and name at construction, so later changes to that customer are not
     * reflected; toString returns the copied name.
     */
    public static class SubContactInfo {
        public Integer id;
        public Long mobileId;
        public String fullName;

        public SubContactInfo(DBCustomer customer) {
            this.id = customer.id;
            this.mobileId = customer.mobileId;
            this.fullName = customer.fullName;
        }

        @Override
        public String toString() {
            return fullName;
        }
    }

    /**
     * Bit values 1, 2 and 4; All combines them into 7, so a mask can be tested against any getId
     * with AND.
     */
    public enum BonusType {
        Loyalty(1),
        StoreCredit(1 << 1),
        Deposit(1 << 2),
        All(Loyalty.getId() | StoreCredit.getId() | Deposit.getId());

        private final int id;

        BonusType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Ids 1 and 2 are the values held in the customer's gender column.
     */
    public enum Gender {
        Male(1, R.string.gender_male),
        Female(2, R.string.gender_female);

        private final int id;
        private final int nameId;

        Gender(int id, int nameId) {
            this.id = id;
            this.nameId = nameId;
        }

        public int getId() {
            return id;
        }

        /**
         * Resolved through LocalizationManager on every call, so it follows the current language;
         * toString returns the same text.
         */
        public String getName() {
            return LocalizationManager.getString(nameId);
        }

        /**
         * Returns null for a null id or any id other than 1 and 2; the comparison unboxes the
         * Integer before comparing.
         */
        public static Gender fromId(Integer id) {
            if (id == null) {
                return null;
            }
            for (Gender item : values()) {
                if (id == item.getId()) {
                    return item;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
