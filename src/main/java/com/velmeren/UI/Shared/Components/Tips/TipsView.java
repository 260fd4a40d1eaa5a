/*
 * Lets a customer pick a tip for a payment and reports the chosen amount through EventListener.
 * setTipsInfo builds one tile per tip level from TipsInfo plus a custom-amount tile. An optional
 * no-tip view in the layout uses the same click handler, and each tile carries its TipModel as the
 * view tag. Choosing a level sets the tip from the tippable total, rounds it to cents, refreshes
 * the header and notifies the listener at once. The custom tile instead opens a NumpadFragment
 * through the FragmentManager given to setFragmentManager, and that amount is reported only when
 * Enter is pressed with a nonzero value.
 */
package com.velmeren.UI.Shared.Components.Tips;

import android.app.FragmentManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBTip;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.TipsInfo;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TipsView extends LinearLayout implements NumpadFragment.EventListener {
    /**
     * Pairs a tile kind with its tip level; only TIP models get a level, so NO_TIP and CUSTOM_TIP
     * are shared instances with a null level.
     */
    private static class TipModel {
        protected static final TipModel NO_TIP = new TipModel(TipType.NO_TIP, null);
        protected static final TipModel CUSTOM_TIP = new TipModel(TipType.CUSTOM, null);

        protected TipType mType;
        protected DBTip.Level mLevel;

        public DBTip.Level getTipLevel() {
            return this.mLevel;
        }

        protected TipModel(TipType type, DBTip.Level level) {
            this.mType = type;
            this.mLevel = level;
        }

        public TipType getType() {
            return this.mType;
        }

        /**
         * Delegates to the level when there is one; with a null level the tip is 0, which is how
         * choosing the no-tip view yields a zero tip.
         */
        public Double getTipAmountFor(Double paymentTotal) {
            if (this.mLevel != null) {
                return this.mLevel.getTipAmountFor(paymentTotal);
            }

            return 0d;
        }

        /**
         * Gives the tile title: localized labels for the no-tip and custom kinds, otherwise the
         * level's own text, or "?" if a TIP model has no level.
         */
        @Override
        public String toString() {
            if (this.getType() == TipType.NO_TIP) {
                return LocalizationManager.getString(R.string.tips_no_tips);
            }

            if (this.getType() == TipType.CUSTOM) {
                return LocalizationManager.getString(R.string.tips_custom_amount);
            }

            DBTip.Level level = getTipLevel();
            return (level != null) ? level.toString() : "?";
        }
    }

    private enum TipType {
        TIP,
        NO_TIP,
        CUSTOM,
    }

    public interface EventListener {
        void onTipAmountSelected(double tipAmount);

        void onBackButtonClick();
    }

    private EventListener mListener;

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    /**
     * The chosen tip, stored rounded to cents when set through setTipAmount; setup resets it to 0
     * directly without refreshing the header.
     */
    private double mTipAmount = 0;
    /**
     * Held weakly so this view does not keep the fragment manager alive; until setFragmentManager
     * is called the numpad cannot be shown.
     */
    private WeakReference<FragmentManager> mManagerWeakReference = new WeakReference<>(null);

    public void setFragmentManager(FragmentManager fragmentManager) {
        mManagerWeakReference = new WeakReference<>(fragmentManager);
    }

    private TipsInfo mTipsInfo;
    private MaterialGlyphView mBackButton;
    protected TextView mTotalTextView;
    protected TextView mDetailedTotalTextView;
    private FrameLayout mTipsScrollView;
    private ViewGroup mTipsLayout;
    private ViewGroup mCustomTipNumpadContainer;
    private View mNoTipView;
    private View mCustomTipView;
    private NumpadFragment mNumPadFragment;

    public TipsInfo getTipsInfo() {
        return mTipsInfo;
    }

    /**
     * Rebuilds the tiles and then redraws the header, which reads its totals from this info, so it
     * must be set before a tip is chosen.
     */
    public void setTipsInfo(TipsInfo tipsInfo) {
        this.mTipsInfo = tipsInfo;
        setup();
        invalidateView();
    }

    private ArrayList<DBTip.Level> getTipLevels() {
        return getTipsInfo().getTipLevels();
    }

    private double getPaymentTotal() {
        return getTipsInfo().getPaymentTotal();
    }

    protected double getTippableTotal() {
        return getTipsInfo().getTippableTotal();
    }

    public double getTipAmount() {
        return mTipAmount;
    }

    /**
     * Rounding before storing means the header, the percentage label and the listener all see the
     * same cents value.
     */
    private void setTipAmount(double mTipAmount) {
        this.mTipAmount = Money.roundToCents(mTipAmount);
        invalidateView();
    }

    /**
     * Whether the custom-tip numpad is meant to be open; invalidateCustomTip styles the custom
     * tile from it.
     */
    private boolean mCustomTipInputState;
    private void setCustomTipInputVisibility(boolean show) {
        mCustomTipInputState = show;

        // The flag is recorded before this check, so without a fragment manager the flag changes
        // but the container, the no-tip view and the custom tile are left as they were.
        FragmentManager fragmentManager = mManagerWeakReference.get();
        if (fragmentManager == null) {
            return;
        }

        // The fragment is placed into the container only when opening; closing just hides the
        // container and leaves the fragment in place.
        if (this.mNumPadFragment != null && mCustomTipInputState) {
            fragmentManager.beginTransaction().replace(R.id.custom_tip_numpad_container, this.mNumPadFragment).commit();
            this.mNumPadFragment.setEnterButtonTitle(LocaleHelper.CLOSE);
        }

        this.mCustomTipNumpadContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        if (this.mNoTipView != null) {
            this.mNoTipView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        invalidateCustomTip();
    }

    public TipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        instanceInitialize(context);
    }

    private void instanceInitialize(Context context) {
        // The layout comes from getLayoutResId; several views looked up below are null-checked
        // later, so a layout may omit them.
        LayoutInflater.from(context).inflate(getLayoutResId(), this, true);

        mBackButton = (MaterialGlyphView) findViewById(R.id.back_button);
        mTotalTextView = (TextView) findViewById(R.id.total_text_view);
        mDetailedTotalTextView = (TextView) findViewById(R.id.detailed_total_text_view);
        mTipsScrollView = (FrameLayout) findViewById(R.id.tips_scroll_view);
        mTipsLayout = (ViewGroup) findViewById(R.id.tips_layout);
        mCustomTipNumpadContainer = (ViewGroup) findViewById(R.id.custom_tip_numpad_container);
        mNoTipView = findViewById(R.id.no_tip_view);
        if (mNoTipView != null) {
            mNoTipView.setTag(TipModel.NO_TIP);
            mNoTipView.setOnClickListener(mTipClickListener);
        }

        // Runs before setTipsInfo can have been called, so here it returns without building tiles.
        setup();
    }

    private void setup() {
        if (this.mTipsLayout == null || this.mTipsInfo == null) {
            return;
        }

        List<TipModel> tipsModels = new ArrayList<>();
        for (DBTip.Level tipLevel : getTipLevels()) {
            tipsModels.add(new TipModel(TipType.TIP, tipLevel));
        }

        // Custom goes first in the model list, but setupTips adds each view at index 0, so levels
        // [10%, 15%, 20%] give models [custom, 10%, 15%, 20%] and tiles 20%, 15%, 10%, custom.
        tipsModels.add(0, TipModel.CUSTOM_TIP);
        mTipAmount = 0;
        setupTips(tipsModels);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (this.mBackButton == null) {
            return;
        }

        // The back button is hidden in the customer-display app configuration, or when this view
        // sits on a display other than the window manager's default one.
        WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        boolean hidden = Settings.isCustomerDisplayAppConfig() || this.getDisplay().getDisplayId() != defaultDisplay.getDisplayId();

        this.mBackButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
        this.mBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener()!= null) {
                    getListener().onBackButtonClick();
                }
            }
        });
    }

    /**
     * Open state shows the amount and its share of the tippable total in white on the selected
     * shape; closed state hides the amount and shows the custom-amount label in caps on the normal
     * selector background.
     */
    private void invalidateCustomTip() {
        if (this.mCustomTipView == null) {
            return;
        }

        TextView valueTextView = (TextView) this.mCustomTipView.findViewById(R.id.tip_title);
        TextView titleTextView = (TextView) this.mCustomTipView.findViewById(R.id.tip_subtitle);

        if (mCustomTipInputState) {
            valueTextView.setText(Money.formatCurrency(getTipAmount()));
            // One decimal of the percentage, e.g. a 3.00 tip on a 20.00 tippable total gives 100 *
            // 3 / 20 = 15 and shows "15.0%".
            titleTextView.setText(String.format(Locale.US, "%.1f%%", Money.roundToCents(100 * getTipAmount() / getTippableTotal())));
        } else {
            titleTextView.setText(R.string.tips_custom_amount);
        }

        int textColor = this.getContext().getResources().getColor(mCustomTipInputState ? android.R.color.white : R.color.selected_text_color);
        valueTextView.setTextColor(textColor);
        titleTextView.setTextColor(textColor);
        titleTextView.setAllCaps(!mCustomTipInputState);

        int tipsBackgroundResId = mCustomTipInputState ? R.drawable.shape_selected_rounded_item : R.drawable.selector_tip_type_background;
        this.mCustomTipView.setBackgroundResource(tipsBackgroundResId);

        valueTextView.setVisibility(!mCustomTipInputState ? GONE : VISIBLE);
    }

    /**
     * The tile currently highlighted, so the next click can unhighlight it.
     */
    private View mLastSelectedTipModelView;

    /**
     * Clears old tiles and closes the numpad first; the custom tile becomes mCustomTipView, while
     * other tiles show the model title and the tip it would give on the tippable total.
     */
    private void setupTips(List<TipModel> tipsModels) {
        this.mTipsLayout.removeAllViews();
        setCustomTipInputVisibility(false);

        for (TipModel model : tipsModels) {
            View tipView = LayoutInflater.from(this.getContext()).inflate(R.layout.item_tip, this.mTipsLayout, false);
            if (model.mType == TipType.CUSTOM) {
                this.mCustomTipView = tipView;
                invalidateCustomTip();
            } else {
                TextView titleTextView = (TextView) tipView.findViewById(R.id.tip_title);
                TextView subtitleTextView = (TextView) tipView.findViewById(R.id.tip_subtitle);
                titleTextView.setText(model.toString());
                subtitleTextView.setText(Money.formatCurrency(model.getTipAmountFor(getTippableTotal())));
            }

            this.mTipsLayout.addView(tipView, 0);

            tipView.setTag(model);
            tipView.setOnClickListener(mTipClickListener);
        }
    }

    /**
     * The total charge is the payment total plus the tip, and the detail line splits it: payment
     * 20.00 and tip 3.00 give a total of 23.00 and "20.00 + 3.00 tip", while a zero tip shows the
     * add-tip prompt instead. Layout editors get fixed placeholder text, since isInEditMode is
     * true there.
     */
    @SuppressWarnings("ConstantConditions")
    protected void invalidateView() {
        if (this.mTotalTextView == null || this.mDetailedTotalTextView == null) {
            return;
        }

        String totalText;
        String detailedText;

        if (!this.isInEditMode()) {
            totalText = String.format("%s: %s", LocalizationManager.getString(R.string.tips_header_total_charge), Money.formatCurrency(getPaymentTotal() + getTipAmount()));
            detailedText = getTipAmount() > 0 ? String.format("%s + %s %s", Money.formatCurrency(getPaymentTotal()), Money.formatCurrency(getTipAmount()), LocalizationManager.getString(R.string.receipt_tip).toLowerCase()) :
                    LocalizationManager.getString(R.string.add_tip);
        } else {
            detailedText = "Detailed tips";
            totalText = "Tips";
        }
        this.mDetailedTotalTextView.setText(detailedText);
        this.mTotalTextView.setText(totalText);
    }

    public void onNumpadValueChanged(NumpadFragment numpadFragment, Number value) {
        double tipAmount = value.doubleValue();
        // Both this percentage and the limit go through roundToCents, so they are compared at two
        // decimals.
        double tipAmountPercentage = Money.roundToCents(100 * tipAmount / getTippableTotal());

        // Caps a typed tip at the maximum allowed percentage, applied only when the current
        // settings define one.
        DBTipSettings tipSettings = DBTipSettings.currentTipSettings();
        Double tipPercentage = null;
        if (tipSettings.maxAllowedTipPercentage != null) {
            tipPercentage = Money.roundToCents(tipSettings.maxAllowedTipPercentage);
        }
        // Example: a tippable total of 50.00 with 20.00 typed is 40%; with a 25% limit the tip
        // becomes 50 * 25 / 100 = 12.50, which is written back into the numpad while a toast
        // explains the cap.
        if (tipPercentage != null && tipPercentage < tipAmountPercentage) {
            tipAmount = (getTippableTotal() * tipPercentage) / 100;
            // The listener is detached while the capped value is written back, so any change
            // notification from setValue does not reach this method again.
            numpadFragment.setListener(null);
            numpadFragment.setValue(tipAmount);
            numpadFragment.setListener(this);
            ICAlertDialog.toastMessage(R.string.tips_custom_amount_exceeds_max_allowed);
        }
        setTipAmount(tipAmount);

        // Enter reads as close while the tip is zero and as done once there is an amount, matching
        // onNumpadDidPressEnter.
        numpadFragment.setEnterButtonTitle(LocalizationManager.getString(getTipAmount() == 0 ? R.string.app_general_close : R.string.app_general_done));

        invalidateCustomTip();
    }

    /**
     * Zero just closes the numpad; otherwise only the container is hidden and the tip reported,
     * leaving the input state on so the custom tile keeps showing the amount.
     */
    public void onNumpadDidPressEnter(NumpadFragment numpadFragment) {
        if (getTipAmount() == 0) {
            setCustomTipInputVisibility(false);
        } else {
            this.mCustomTipNumpadContainer.setVisibility(GONE);
            notifyListenerTipAmountSelected(getTipAmount());
        }
    }

    private final OnClickListener mTipClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            TipModel model = (TipModel) v.getTag();

            // Only one tile stays highlighted: the previous one returns to the normal selector
            // background.
            if (mLastSelectedTipModelView != null) {
                mLastSelectedTipModelView.setSelected(false);
                mLastSelectedTipModelView.setBackgroundResource(R.drawable.selector_tip_type_background);
            }

            mLastSelectedTipModelView = v;
            mLastSelectedTipModelView.setSelected(true);
            mLastSelectedTipModelView.setBackgroundResource(R.drawable.shape_selected_rounded_item);

            if (model.mType == TipType.CUSTOM) {
                // Custom always starts from a zero tip and a fresh numpad fragment, then opens the
                // input.
                setTipAmount(0);
                mNumPadFragment = new NumpadFragment(R.layout.fragment_custom_tip_numpad);
                mNumPadFragment.setListener(TipsView.this);
                setCustomTipInputVisibility(true);
                // Posted rather than run now, so the scroll happens after this click and the
                // visibility changes above; it aims at the chosen tile's bottom-right corner.
                mTipsScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mTipsScrollView.scrollTo((int) v.getX() + v.getWidth(), (int) v.getY() + v.getHeight());
                    }
                });
            } else {
                setCustomTipInputVisibility(false);
                onTipModelSelected(model);
            }
        }
    };


    /**
     * The rounded amount, not the level's raw result, is what the listener receives.
     */
    public void onTipModelSelected(TipModel model) {
        setTipAmount(model.getTipAmountFor(getTippableTotal()));
        notifyListenerTipAmountSelected(
                getTipAmount());
    }

    private void notifyListenerTipAmountSelected(double tipAmount) {
        if (getListener() != null) {
            getListener().onTipAmountSelected(tipAmount);
        }
    }

    protected int getLayoutResId() {
        return R.layout.view_tips;
    }
}
