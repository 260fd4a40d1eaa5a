/*
 * Persists a loyalty program's settings and offers static helpers that fetch the newest enabled
 * program, classify its provider and redemption type, and format reward amounts. The
 * timeframeSettings JSON is parsed by getLoyaltyTimeFrameSettings with Gson and cached.
 * getExchangeRate takes the time frame that is active now, relevant to the current company and
 * ranked highest by isHigherPriority, and scales exchangeRate by its multiplier. Call
 * resetLoyaltyTimeFrameSettings after timeframeSettings changes, or the old parse stays in use.
 * The no-argument static helpers run a new database query on each call.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.Arrays;
import java.util.List;

@Table(name = "DBLoyaltyProgram", id = "_id")
public class DBLoyaltyProgram extends SyncableEntity {

    public static final String EMPTY_PROGRAM_NAME_PLACEHOLDER = "Loyalty";

    @Column
    public Integer companyId;

    @Column
    public boolean enabled;

    @Column
    public boolean includeProductSaleForPoint;

    @Column
    public boolean includeServiceSaleForPoints;

    @Column
    public double dollarsForPurchase;

    @Column
    public double minimalRedeemableAmount;

    /**
     * A nullable id. getProvider maps null or unknown ids to Provider.None.
     */
    @Column
    public Integer loyaltyProvider;

    @Column
    public boolean showPointsOnCustomerReceipts;

    @Column
    public String programName;

    @Column
    public Double maxRedeemableAmount;

    /**
     * Stored as a raw int. getRedemptionType maps it, and unknown values fall back to Tender.
     */
    @Column
    public int redemptionType;

    @Column
    public Double rewardPointsConversionRate;

    @Column
    public boolean deductPointsOnRefund;

    @Column
    public double exchangeRate;

    /**
     * JSON using the short keys declared by the SerializedName annotations below. A null value,
     * unparsable text or a missing tf list means no time-frame multiplier applies.
     */
    @Column
    public String timeframeSettings;

    @Column
    public Integer pointsForPurchase;

    @Column
    public String by;

    @Column
    public Integer pointsForSignup;

    /**
     * Parsed cache of timeframeSettings. It is not a column, so it is rebuilt on first use and
     * after resetLoyaltyTimeFrameSettings.
     */
    private LoyaltyTimeFrameSettings mLoyaltyTimeFrameSettings;

    public enum TimeFramePriority {
        DateRange(0),
        HigherMultiplier(1);

        int mId;
        TimeFramePriority(int id) {
            this.mId = id;
        }

        /**
         * Unknown ids fall back to DateRange, so an absent p, which parses as 0, also gives
         * DateRange.
         */
        static TimeFramePriority fromId(int id) {
            for (TimeFramePriority v : values()) {
                if (id == v.mId) {
                    return v;
                }
            }

            return TimeFramePriority.DateRange;
        }
    }

    public static class LoyaltyTimeFrameSettings {

        @SerializedName("p")
        private int mPriority;

        @SerializedName("tf")
        private List<LoyaltyTimeFrame> mTimeFrames;

        private TimeFramePriority mTimeFramePriority;

        /**
         * Maps the raw p value once and caches the enum.
         */
        TimeFramePriority getTimeFramePriority() {
            if (mTimeFramePriority == null) {
                mTimeFramePriority = TimeFramePriority.fromId(mPriority);
            }
            return mTimeFramePriority;
        }

        private List<LoyaltyTimeFrame> getTimeFrames() {
            return mTimeFrames;
        }

        /**
         * Keeps only frames relevant to ForAllCompanies or ForSpecificCompany. With no current
         * company every frame is NotRelated and the result is empty. The tf list must be non-null,
         * which getLoyaltyTimeFrameSettings ensures before returning the settings.
         */
        private List<LoyaltyTimeFrame> getCompanyTimeFrames () {
            final List<LoyaltyTimeFrame.CompanyRelevance> applicableRelevances = Arrays.asList(
                    LoyaltyTimeFrame.CompanyRelevance.ForAllCompanies,
                    LoyaltyTimeFrame.CompanyRelevance.ForSpecificCompany
            );
            return ListHelper.filter(getTimeFrames(), new ListHelper.ItemDelegate<LoyaltyTimeFrame, Boolean>() {
                @Override
                public Boolean getItem(LoyaltyTimeFrame item) {
                    return applicableRelevances.contains(item.getCompanyRelevance());
                }
            });
        }
    }

    public enum TimeFrameType {
        DateRange(0),
        Day(1);

        int mId;
        TimeFrameType(int id) {
            this.mId = id;
        }

        /**
         * Unknown type ids fall back to DateRange.
         */
        public static TimeFrameType fromId(int id) {
            for (TimeFrameType v : values()) {
                if (id == v.mId) {
                    return v;
                }
            }

            return TimeFrameType.DateRange;
        }
    }

    public static class LoyaltyTimeFrame {
        @SerializedName("t")
        private int mType;

        /**
         * Bounds in seconds. They are compared with the current Unix time for DateRange frames, or
         * reduced modulo 86400 to a time of day for Day frames.
         */
        @SerializedName("s")
        private Long mStart;

        @SerializedName("e")
        private Long mEnd;

        // 0 for Sunday
        @SerializedName("d")
        private Integer mDayOfTheWeek;

        /**
         * Company ids this frame applies to. Null or empty means every company.
         */
        @SerializedName("l")
        private List<Integer> mLocations;

        /**
         * The factor applied to exchangeRate when this frame wins in getExchangeRate.
         */
        @SerializedName("m")
        private double mMultiplier;

        private TimeFrameType mTimeFrameType;

        public enum CompanyRelevance {
            NotRelated(0),
            ForAllCompanies(1),
            ForSpecificCompany(2);

            /**
             * A higher value wins the first comparison in isHigherPriority, so a frame naming the
             * current company beats one for all companies.
             */
            private int mPriority;
            CompanyRelevance(int priority) {
                mPriority = priority;
            }

            public int getPriority() {
                return mPriority;
            }
        }

        public TimeFrameType getTimeFrameType() {
            if (mTimeFrameType == null) {
                mTimeFrameType = TimeFrameType.fromId(mType);
            }
            return mTimeFrameType;
        }

        /**
         * Inactive whenever either bound is missing. Both bounds are inclusive.
         */
        public boolean isActive() {
            boolean isActive = false;

            if (mStart != null && mEnd != null) {
                long day = 0;
                long now = DateUtil.unixTimestamp(DateUtil.now());
                long start = mStart;
                long end = mEnd;

                // Day frames first require today to match mDayOfTheWeek, then compare only the
                // time of day.
                if (getTimeFrameType() == TimeFrameType.Day) {
                    day = 86400L;

                    final int currentDayOfTheWeek = DateUtil.dayOfWeek() - 1;
                    if (currentDayOfTheWeek != mDayOfTheWeek) {
                        return false;
                    }

                    // Seconds since midnight, to match the modulo-86400 bounds. For example,
                    // bounds reducing to 32400 (09:00) and 61200 (17:00) with now at 43200 (12:00)
                    // make the frame active.
                    now = DateUtil.millisSinceBeginningOfDay() / 1000L;
                    start = (start % day);
                    end = (end % day);
                }

                isActive = start <= now && now <= end;
            }

            return isActive;
        }

        /**
         * Ranks this frame against the current best. Company relevance is compared first, then the
         * multiplier when compareByMultiplier is set. Otherwise the frame type decides, then the
         * longer duration. A tie at the deciding step returns false, so getExchangeRate keeps the
         * frame it met first.
         */
        boolean isHigherPriority(LoyaltyTimeFrame loyaltyTimeFrame, boolean compareByMultiplier) {
            if (loyaltyTimeFrame == null) {
                return true;
            }

            int thisPriority = this.getCompanyRelevance().getPriority();
            int thatPriority = loyaltyTimeFrame.getCompanyRelevance().getPriority();
            if (thisPriority != thatPriority) {
                return thisPriority > thatPriority;
            }

            if (compareByMultiplier) {
                return this.mMultiplier > loyaltyTimeFrame.mMultiplier;
            }

            if (getTimeFrameType() != loyaltyTimeFrame.getTimeFrameType()) {
                // A date range time frame takes priority over a day time frame
                return getTimeFrameType() == TimeFrameType.DateRange;
            }

            // Uses the raw start and end, not the time-of-day values that isActive uses for Day
            // frames.
            return getDurationInSeconds() > loyaltyTimeFrame.getDurationInSeconds();
        }


        /**
         * Returns 0 when either bound is missing, so such a frame loses duration comparisons.
         */
        private long getDurationInSeconds() {
            if (mStart != null && mEnd != null) {
                return mEnd - mStart;
            }
            return 0;
        }

        CompanyRelevance getCompanyRelevance() {
            // Looks up the current company on every call, so relevance follows company switches
            // without reparsing.
            DBCompany currentCompany = DBCompany.currentCompany();
            if (currentCompany == null) {
                return CompanyRelevance.NotRelated;
            }

            if (mLocations == null || mLocations.isEmpty()) {
                return CompanyRelevance.ForAllCompanies;
            } else if (mLocations.contains(currentCompany.id)) {
                return CompanyRelevance.ForSpecificCompany;
            }
            return CompanyRelevance.NotRelated;
        }

        @Override
        public String toString() {
            // Calls isActive and getCompanyRelevance, so the text reflects the clock and the
            // company at the moment of logging.
            return  new StringBuilder()
                    .append(getClass().getSimpleName())
                    .append("@")
                    .append(getTimeFrameType())
                    .append(":multiplier ")
                    .append(mMultiplier)
                    .append(":")
                    .append(isActive() ? "active" : "inactive")
                    .append(":duration ")
                    .append(getDurationInSeconds())
                    .append(":relevance ")
                    .append(getCompanyRelevance())
                    .toString();
        }
    }

    public enum Provider {
        None(-1),
        BuiltIn(0),
        Synergy(1),
        LevelUp(30),
        Sumup(40);

        private final int mId;
        Provider(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        /**
         * Null or unmatched ids give None, which fails every provider check below.
         */
        public static Provider fromId(Integer id) {
            if (id == null) {
                return Provider.None;
            }

            for (Provider v : values()) {
                if (id.equals(v.getId())) {
                    return v;
                }
            }

            return Provider.None;
        }

        /**
         * True only for BuiltIn and the constant with id 40.
         */
        public boolean requiresPointsCalculation () {
            return Arrays.asList(
                    Provider.BuiltIn,
                    Provider.Sumup
            ).contains(this);
        }
    }

    public static final String BIRTHDAY_REWARD_KEYWORD = "birthday";

    public enum RedemptionType {
        Tender(0),
        Discount(1),
        PointBasedDiscount(2);

        private final int mId;
        RedemptionType(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        public static RedemptionType fromId(Integer id) {
            if (id == null) {
                return RedemptionType.Tender;
            }

            for (RedemptionType v : RedemptionType.values()) {
                if (id.equals(v.getId())) {
                    return v;
                }
            }

            return RedemptionType.Tender;
        }
    }

    /**
     * The 1.0f literal widens exactly to 1.0.
     */
    private static final double DEFAULT_REWARD_POINTS_CONVERSION_RATE = 1.0f;

    public DBLoyaltyProgram() {
        super();
    }

    // returns current enabled loyalty program
    public static DBLoyaltyProgram currentProgram() {
        // When several programs are enabled, the highest _id wins. Returns null when none is
        // enabled.
        return new Select()
                .from(DBLoyaltyProgram.class)
                .where("enabled = 1")
                .orderBy("_id DESC")
                .executeSingle();
    }

    /**
     * A missing program matches no provider.
     */
    private static boolean checkProvider(DBLoyaltyProgram loyaltyProgram, Provider provider) {
        if (loyaltyProgram != null) {
            return loyaltyProgram.getProvider() == provider;
        }

        return false;
    }

    public static boolean isBuiltIn() {
        return isBuiltIn(currentProgram());
    }

    public static boolean isBuiltIn(DBLoyaltyProgram loyaltyProgram) {
        return checkProvider(loyaltyProgram, Provider.BuiltIn);
    }

    public static boolean isSynergy() {
        return isSynergy(currentProgram());
    }

    public static boolean isSynergy(DBLoyaltyProgram loyaltyProgram) {
        return checkProvider(loyaltyProgram, Provider.Synergy);
    }

    public static boolean isSumup() {
        return isSumup(currentProgram());
    }

    public static boolean isSumup(DBLoyaltyProgram loyaltyProgram) {
        return checkProvider(loyaltyProgram, Provider.Sumup);
    }

    public static boolean requiresPointsCalculation() {
        return requiresPointsCalculation(currentProgram());
    }

    /**
     * No program means no points calculation.
     */
    public static boolean requiresPointsCalculation(DBLoyaltyProgram loyaltyProgram) {
        if (loyaltyProgram != null) {
            return loyaltyProgram.getProvider().requiresPointsCalculation();
        }

        return false;
    }

    public static boolean isPointBasedDiscount() {
        return isPointBasedDiscount(currentProgram());
    }

    public static boolean isPointBasedDiscount(DBLoyaltyProgram loyaltyProgram) {
        if (loyaltyProgram != null) {
            return loyaltyProgram.getRedemptionType() == RedemptionType.PointBasedDiscount;
        }

        return false;
    }

    public static String getCurrentProgramName() {
        String defaultValue = LocalizationManager.getString(R.string.payment_method_RewardPoints);
        return getCurrentProgramName(defaultValue);
    }

    /**
     * Falls back to defaultValue when there is no program or its name is null or empty.
     */
    public static String getCurrentProgramName(String defaultValue) {
        DBLoyaltyProgram loyaltyProgram = currentProgram();
        if (loyaltyProgram != null && !TextUtils.isEmpty(loyaltyProgram.programName)) {
            return loyaltyProgram.programName;
        }

        return defaultValue;
    }

    public Provider getProvider() {
        return Provider.fromId(loyaltyProvider);
    }

    public RedemptionType getRedemptionType() {
        return RedemptionType.fromId(redemptionType);
    }

    public boolean isRewardRedeemable(Double amount) {
        // Null or zero is never redeemable. BuiltIn programs also need at least
        // minimalRedeemableAmount, so 4.99 against 5.0 fails. Other providers accept any nonzero
        // amount.
        if(amount == null || amount == 0) {
            return false;
        } else if (isBuiltIn(this)) {
            return amount >= minimalRedeemableAmount;
        }
        return true;
    }

    public static String formatReward(double amount, boolean asPartOfThePayment) {
        // With no program, both provider checks fail and the amount is formatted as currency.
        DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();

        if(DBLoyaltyProgram.isBuiltIn(loyaltyProgram)) {
            if(DBLoyaltyProgram.isPointBasedDiscount(loyaltyProgram)) {
                // Point-based discounts show the amount as whole points, dropping any fraction.
                return LocalizationManager.getString(R.string.customer_reward_points_format, (int)amount);
            } else if(loyaltyProgram.showPointsOnCustomerReceipts) {
                if(asPartOfThePayment && loyaltyProgram.isRewardRedeemable(amount)) {
                    // amount in the reward dollars
                    return Money.formatCurrency(amount);
                } else {
                    // amount in the reward points
                    double conversionRate = loyaltyProgram.rewardPointsConversionRate != null ? loyaltyProgram.rewardPointsConversionRate : DEFAULT_REWARD_POINTS_CONVERSION_RATE;
                    // Converts to points as amount times 100 times the rate, truncated. For
                    // example, 2.5 at the default rate 1.0 gives 250 points.
                    return LocalizationManager.getString(R.string.customer_reward_points_format, (int)Money.multiply(amount * 100, conversionRate));
                }
            }
        }

        // The provider with id 40 shows the amount as whole points, truncated.
        if (DBLoyaltyProgram.isSumup(loyaltyProgram)) {
            return LocalizationManager.getString(R.string.customer_reward_points_format, (int)amount);
        }

        return Money.formatCurrency(amount);
    }

    double getExchangeRate () {
        // Without parsed settings the plain exchangeRate applies. For example, exchangeRate 1.5
        // with active all-company frames of 2 and 3 under HigherMultiplier picks 3 and returns
        // 4.5.
        LoyaltyTimeFrameSettings settings = getLoyaltyTimeFrameSettings();
        if (settings == null) {
            return exchangeRate;
        }

        boolean compareByMultiplier = settings.getTimeFramePriority() == TimeFramePriority.HigherMultiplier;
        LoyaltyTimeFrame highestPriorityTimeFrame = null;
        // Against null, the first active frame always wins. Later frames replace it only when they
        // rank strictly higher.
        for (LoyaltyTimeFrame timeFrame : settings.getCompanyTimeFrames()) {
            if (timeFrame.isActive()
                    && timeFrame.isHigherPriority(highestPriorityTimeFrame, compareByMultiplier)) {
                highestPriorityTimeFrame = timeFrame;
            }
        }

        double rate = this.exchangeRate;
        if (highestPriorityTimeFrame != null) {
            rate *= highestPriorityTimeFrame.mMultiplier;
        }

        return rate;
    }

    private LoyaltyTimeFrameSettings getLoyaltyTimeFrameSettings() {
        if (mLoyaltyTimeFrameSettings == null) {
            Gson gson = new Gson();
            try {
                // A parse exception is logged and then treated like missing settings.
                mLoyaltyTimeFrameSettings = gson.fromJson(this.timeframeSettings, LoyaltyTimeFrameSettings.class);
            } catch (Exception ex) {
                LogManager.log(ex);
            }

            // A failed parse leaves the cache null, so every later call parses again until the
            // JSON yields a tf list.
            if (mLoyaltyTimeFrameSettings == null || mLoyaltyTimeFrameSettings.getTimeFrames() == null) {
                mLoyaltyTimeFrameSettings = null;
                return null;
            } else {
                // Logging each frame's toString also evaluates isActive and getCompanyRelevance
                // once per frame.
                StringBuilder sb = new StringBuilder();
                sb.append("Current loyalty timeframes:")
                    .append(System.lineSeparator());

                // Settings without a tf list were treated as absent above.
                for (LoyaltyTimeFrame loyaltyTimeFrame : mLoyaltyTimeFrameSettings.getTimeFrames()) {
                    sb.append(loyaltyTimeFrame.toString())
                        .append(System.lineSeparator());
                }

                LogManager.log(sb.toString());
            }
        }

        return mLoyaltyTimeFrameSettings;
    }

    /**
     * Call this after timeframeSettings changes so the next getExchangeRate parses it again.
     */
    public void resetLoyaltyTimeFrameSettings() {
        mLoyaltyTimeFrameSettings = null;
    }
}
