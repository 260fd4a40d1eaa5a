/*
 * Interface through which callers supply the day header and hour label text for the week view.
 */
package com.alamkanak.weekview;

import java.util.Calendar;

/**
 * Gives the texts of the day headers and of the hour labels of the week view.
 */
public interface DateTimeInterpreter {
    String interpretDate(Calendar date);

    String interpretTime(int hour, int minutes);
}
