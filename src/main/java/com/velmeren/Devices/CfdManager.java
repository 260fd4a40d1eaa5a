/*
 * Drives a two-line customer display whose width comes from getLineLength. Subclasses supply
 * connection handling and raw line writes, while this class builds padded, fixed-width text for
 * items, totals and balances. It caches the last two lines shown so that resume can redraw them
 * after pause. When nothing is cached, a welcome line with the date is shown and re-posted on the
 * main looper at each minute boundary. Every content display cancels that timer, and clear drops
 * the cache to return to the welcome screen.
 */
package com.velmeren.Devices;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.Date;

public abstract class CfdManager {
    /**
     * Null or empty in both fields means resume shows the welcome screen instead of redrawing.
     */
    private String mLineOneMessage;
    private String mLineTwoMessage;

    protected abstract boolean isConnected();
    protected abstract boolean disconnect();
    protected abstract void writeToUpperLine(String message);
    protected abstract void writeToLowerLine(String message);
    protected abstract int getLineLength();

    public abstract boolean initialize();

    /**
     * When disconnected this returns before dropping the cache, so a later resume still redraws
     * the old lines.
     */
    public void clear() {
        if(!isConnected()) {
            return;
        }
        mLineOneMessage = null;
        mLineTwoMessage = null;
        displayWelcomeMessage();
    }

    /**
     * The timer is cancelled first because displayWelcomeMessage always reposts itself, even when
     * printing is skipped for a lost connection.
     */
    public void pause() {
        LogManager.log("CFD > pause");
        cancelWelcomeMessageTimer();
        this.disconnect();
    }

    public void resume() {
        if (!this.initialize()) return;

        LogManager.log("CFD > resume");

        // Welcome is shown only if both cached lines are empty; otherwise both lines are written,
        // even if one is null or empty.
        if (TextUtils.isEmpty(mLineOneMessage) && TextUtils.isEmpty(mLineTwoMessage)) {
            displayWelcomeMessage();
        } else {
            this.writeToUpperLine(mLineOneMessage);
            this.writeToLowerLine(mLineTwoMessage);
        }
    }

    /**
     * Bound to the main looper, so the welcome refresh runs on the UI thread.
     */
    private Handler mWelcomeMessageTimerHandler = new Handler(Looper.getMainLooper());

    private Runnable mTimerRunnable = new Runnable() {
            @Override
            public void run() {
                LogManager.log("CFD > Welcome message timer fired");
                displayWelcomeMessage();
            }
    };

    private void displayWelcomeMessage() {
        printWelcomeMessage();

        // Seconds left until the next whole minute: at epoch second 125, 125 % 60 = 5, giving 55.
        // Exactly on a boundary it gives 60, never 0.
        long nextMessagePeriod = 60 - (new Date().getTime() / 1000 % 60);
        nextMessagePeriod = nextMessagePeriod * 1000;

        LogManager.log("CFD > Posting next welcome message in %s seconds", String.valueOf(nextMessagePeriod/1000));

        // Removing the callback first keeps at most one pending welcome refresh.
        mWelcomeMessageTimerHandler.removeCallbacks(mTimerRunnable);
        mWelcomeMessageTimerHandler.postDelayed(mTimerRunnable, nextMessagePeriod);
    }

    private void cancelWelcomeMessageTimer() {
        LogManager.log("CFD > Welcome message callback removed");
        mWelcomeMessageTimerHandler.removeCallbacks(mTimerRunnable);
    }

    public void displayItemInfo(DBOrder order) {
        // Skipped when disconnected, when the order is null, or when it has no items and a zero
        // total. An order with items but a zero total is still shown.
        if (!isConnected() || order == null || (order.getItems().size() == 0 && order.getTotal() == 0))
            return;

       cancelWelcomeMessageTimer();

        DBOrderItem lastItem = null;

        // The item at index 0 goes on the upper line; with no items the upper line is blank.
        if (order.getItems().size() > 0)
            lastItem = order.getItems().get(0);

        String totalLabel = LocalizationManager.getString(R.string.lcm_total);

        mLineOneMessage = (lastItem != null) ? formatTitleValue(lastItem.name, Money.formatCurrency(lastItem.total)) : "";
        mLineTwoMessage = formatTitleValue(totalLabel, Money.formatCurrency(order.getTotal()));

        writeToUpperLine(mLineOneMessage);
        writeToLowerLine(mLineTwoMessage);
    }

    public void displayBalance(double paid, double balance) {
        if (!isConnected())
            return;

        cancelWelcomeMessageTimer();

        String paidLabel = LocalizationManager.getString(R.string.lcm_balance_paid);
        String balanceLabel = LocalizationManager.getString(R.string.lcm_balance_due);

        mLineOneMessage = formatTitleValue(paidLabel, Money.formatCurrency(paid));
        mLineTwoMessage = formatTitleValue(balanceLabel, Money.formatCurrency(balance));

        writeToUpperLine(mLineOneMessage);
        writeToLowerLine(mLineTwoMessage);
    }

    /**
     * Unlike displayItemInfo, the order is not null-checked here.
     */
    public void displayOrderInfo(DBOrder order) {
        if (!isConnected())
            return;

        cancelWelcomeMessageTimer();

        String subtotalLabel = LocalizationManager.getString(R.string.lcm_subtotal);
        String taxLabel = LocalizationManager.getString(R.string.lcm_tax);
        String totalLabel = LocalizationManager.getString(R.string.lcm_total);

        // Subtotal and tax share the upper line. The tax text is passed as the value, so
        // formatTitleValue drops it when it is too long.
        String first = String.format("%s %s", subtotalLabel, Money.formatCurrency(order.getSubTotalExclTax()));
        String second = String.format("%s %s", taxLabel, Money.formatCurrency(order.getTaxAmount()));

        mLineOneMessage = formatTitleValue(first.trim(), second.trim());
        mLineTwoMessage = formatTitleValue(totalLabel, Money.formatCurrency(order.getTotal()));

        writeToUpperLine(mLineOneMessage);
        writeToLowerLine(mLineTwoMessage);
    }

    private void printWelcomeMessage() {
        if (!isConnected()) return;

        String welcomeStr = "Welcome!";

        DBCompany company = DBCompany.currentCompany();
        // The company name is used only if its length is at most getLineLength() - 11. With a
        // 20-character line, names up to 9 characters qualify; otherwise "Welcome!" stays.
        if (company != null && company.name.length() <= this.getLineLength() - 11) {
            welcomeStr = String.format("Welcome to %s!", company.name);
        }

        String formattedDate = LocalizationManager.formatDate(new Date(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_TIME);

        welcomeStr = this.centerString(welcomeStr);
        formattedDate = this.centerString(formattedDate);

        this.writeToUpperLine(welcomeStr);
        this.writeToLowerLine(formattedDate);
    }

    private String centerString(String string) {
        if (TextUtils.isEmpty(string)) return "";
        if (string.length() >= getLineLength()) return trimString(string, getLineLength());

        // With a line length of 20, "Welcome!" (8 characters) gets a padding of 12 and is
        // left-padded to 14, then right-padded to 20. A 7-character string gets a padding of 13
        // and is left-padded to (int)(1 + 6.5) + 7 = 14, then right-padded to 20.
        double paddingLength = getLineLength() - string.length();
        double halfPadding = paddingLength / 2;
        // The odd leftover space goes to the left side
        string = leftPad(string, (int)(paddingLength % 2 + halfPadding) + string.length());
        string = rightPad(string, (int)halfPadding + string.length());

        return string;
    }

    private String formatTitleValue(String title, String value) {
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(value)) return "";
        // A value alone is right-aligned, and a title alone is left-aligned across the full line.
        if (TextUtils.isEmpty(title)) return leftPad(value, getLineLength());
        if (TextUtils.isEmpty(value)) return rightPad(title, getLineLength());

        value = trimString(value, getLineLength());
        int reminder = getLineLength() - value.length() - 1;

        // With a line length of 20, "Total" and "$12.50" give reminder 13, so the title is padded
        // to 13 plus a space plus the value for 20 characters. A value of 18 or more characters
        // fails this test and only the title is shown.
        if (value.length() + 2 < getLineLength()) {
            title = rightPad(title, reminder);
            title = String.format("%s %s", title, value);
        }

        return rightPad(title, getLineLength());
    }

    /**
     * %Ns right-justifies the text. The trim keeps the first size characters when the text is
     * longer than size.
     */
    private String leftPad(String text, int size) {
        if(TextUtils.isEmpty(text) || size <= 0) return "";
        text = String.format("%" + size + "s", text);
        return trimString(text, size);
    }

    private String rightPad(String text, int size) {
        if(TextUtils.isEmpty(text) || size <= 0) return "";
        text = String.format("%-" + size + "s", text);
        return trimString(text, size);
    }

    /**
     * Keeps leading characters only; an empty string or a non-positive size yields "".
     */
    private String trimString(String string, int size) {
        if(TextUtils.isEmpty(string) || size <= 0) return "";
        return string.substring(0, Math.min(string.length(), size));
    }
}
