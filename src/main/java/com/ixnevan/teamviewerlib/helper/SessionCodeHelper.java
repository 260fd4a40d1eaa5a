package com.ixnevan.teamviewerlib.helper;

import com.ixnevan.corelib.logging.Logging;

public class SessionCodeHelper
{
    /**
     * Prefixes the session code with "s" if missing and removes all dashes.
     * If the result is not 9 characters long, the input is returned unchanged.
     *
     * @param rawSessionCode the user's input
     *
     * @return the normalized session code, or the input if it could not be normalized
     */
    public static String normalizeSessionCode(final String rawSessionCode)
    {
        // Only a lower-case 's' counts as an existing prefix; "S123..." gets a second prefix.
        String normalizedSessionCode = !rawSessionCode.startsWith("s") ? "s" + rawSessionCode : rawSessionCode;
        normalizedSessionCode = normalizedSessionCode.replace("-", "");

        // Nine characters means 's' followed by eight digits, e.g. "12-345-678" becomes
        // "s12345678".
        if(normalizedSessionCode.length() == 9)
        {
            return normalizedSessionCode;
        }
        else
        {
            return rawSessionCode;
        }
    }

    /**
     * Accepts an optional 's' or 'S' prefix and dashes, then needs 8 to 10 digits. "s12-345-678"
     * gives 12345678.
     */
    public static int parseSessionCode(String sessionCodeString) throws IllegalArgumentException
    {
        if (sessionCodeString == null)
            throw new IllegalArgumentException("invalid session code provided");

        sessionCodeString = sessionCodeString.trim();
        if (sessionCodeString.isEmpty())
            throw new IllegalArgumentException("invalid session code provided");

        if (sessionCodeString.charAt(0) == 's' || sessionCodeString.charAt(0) == 'S')
            sessionCodeString = sessionCodeString.substring(1);

        sessionCodeString = sessionCodeString.replace("-", "");
        if (!sessionCodeString.matches("^[0-9]+$"))
            throw new IllegalArgumentException("invalid session code provided");
        // Ten-digit codes above 2147483647 pass this check and are rejected by the parse below.
        if (sessionCodeString.length() < 8 || sessionCodeString.length() > 10)
            throw new IllegalArgumentException("invalid session code provided");
        try
        {
            return Integer.parseInt(sessionCodeString);
        }
        catch (NumberFormatException e)
        {
            Logging.b("InstantSupportHelper", "Unable to parse session code");
            throw new IllegalArgumentException("invalid session code provided", e);
        }
    }
}
