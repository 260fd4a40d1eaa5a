/*
 * Parses a terminal's hex status text into a number and classifies it as blocking, ordinary, or
 * wider than one byte.
 */
package com.pax.posproto.entity;

/**
 * A progress report that the terminal sends during a command. Status 1 and 2 block the terminal
 * until the POS answers (1: an ACK, 2: an ACK and then commands from the application); other
 * statuses are only reported.
 */
public class ReportStatus {
    /**
     * Parsed in base 16: "02" is 2 and "1A" is 26.
     */
    public final int statusCode;

    private ReportStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * The status of a hex status text, or null when it is not one.
     */
    public static ReportStatus parse(String hexState) {
        // A null or empty text is no status; text made only of blanks gets past this check, fails
        // to parse after trim, and also gives null.
        if (hexState == null || hexState.isEmpty()) {
            return null;
        }
        try {
            // Leading and trailing spaces are cut first; a minus sign is accepted, so "-1" gives
            // -1, which is neither blocking nor deprecated.
            return new ReportStatus(Integer.parseInt(hexState.trim(), 16));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public boolean isBlock() {
        return statusCode == 1 || statusCode == 2;
    }

    /** Statuses outside one byte come from older terminals and are only passed on. */
    public boolean isDeprecated() {
        // Example: "100" parses to 256, which is above 0xFF, so it counts as deprecated.
        return statusCode > 0xFF;
    }
}
