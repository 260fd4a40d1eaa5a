/*
 * Compares a date-valued form item with another form item's date, using a chosen relation and
 * mode. Each Date is split into the start of its day and its offset from that start. The day parts
 * and the time-of-day parts are compared separately with the same operator. The mode then picks
 * either result, or requires both.
 */
package com.velmeren.UI.Shared.Forms.Validation;

import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.isskit.Helpers.DateUtil;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateTimeComparisonValidator extends FormItemComparisonValidator {

    public static enum Operation {
        Equal,
        Greater,
        Less,
        GreaterOrEqual,
        LessOrEqual
    }

    public static enum Mode {
        DateOnly,
        TimeOnly,
        DateAndTime
    }

    private Operation mOperation;
    private Mode mMode;

    public DateTimeComparisonValidator(FormItem formItemToCompare, Operation operation) {
        this(formItemToCompare, operation, Mode.DateAndTime);
    }

    public DateTimeComparisonValidator(FormItem formItemToCompare, Operation operation, Mode mode) {
        super(formItemToCompare);
        mOperation = operation;
        mMode = mode;
    }

    @Override
    protected boolean compareValues(Object value, Object valueToCompare) {
        // If either value is not a Date, including null, validation fails.
        if (!(value instanceof Date && valueToCompare instanceof Date)) {
            return false;
        }

        boolean compare = false;
        boolean compareDate = false;
        boolean compareTime = false;

        Date valueDate = (Date) value;
        Date compareToDate = (Date) valueToCompare;

        Date valueDateToCompare = DateUtil.beginningOfDay(valueDate);
        Date compareToDateToCompare = DateUtil.beginningOfDay(compareToDate);

        // These offsets stand for each value's time of day in milliseconds. They are measured
        // against each value's own day start, so two dates on different days can still compare on
        // clock time alone.
        long dateDiff1 = DateUtil.dateDifference(valueDate, valueDateToCompare, TimeUnit.MILLISECONDS);
        long dateDiff2 = DateUtil.dateDifference(compareToDate, compareToDateToCompare, TimeUnit.MILLISECONDS);

        long time1 = valueDateToCompare.getTime();
        long time2 = compareToDateToCompare.getTime();

        switch (mOperation) {
            case Equal:
                // time1 and time2 are the day starts, so this part ignores the clock time
                // entirely.
                compareDate = time1 == time2;
                compareTime = dateDiff1 == dateDiff2;
                break;
            case Greater:
                compareDate = time1 > time2;
                compareTime = dateDiff1 > dateDiff2;
                break;
            case Less:
                compareDate = time1 < time2;
                compareTime = dateDiff1 < dateDiff2;
                break;
            case GreaterOrEqual:
                compareDate = time1 >= time2;
                compareTime = dateDiff1 >= dateDiff2;
                break;
            case LessOrEqual:
                compareDate = time1 <= time2;
                compareTime = dateDiff1 <= dateDiff2;
                break;
            default:
                return false;
        }

        // In DateAndTime mode both parts must hold on their own. For Greater, a later day is not
        // enough: the time of day must also be later. So this is not a single chronological
        // comparison of the full timestamps.
        switch (mMode) {
            case DateOnly:
                compare = compareDate;
                break;
            case TimeOnly:
                compare = compareTime;
                break;
            case DateAndTime:
                compare = compareDate && compareTime;
                break;
            default:
                return false;
        }

        return compare;
    }
}
