/*
 * Turns log lines shaped like "MM-DD HH:MM:SS.mmm pid tid L tag: message" into LogEntry objects,
 * using the constructor's year because the lines carry none. parse matches the pattern, joins tag
 * and message, looks up the process name through an optional resolver, maps the level letter and
 * builds the timestamp. Divider lines and lines that do not match give null. Entry IDs come from
 * one static counter shared by all parsers.
 */
package com.ixnevan.incomingsessionlib.systemlogs;

import com.ixnevan.corelib.logging.Logging;

import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogParser
{


    /**
     * This year goes into every parsed timestamp, because a line has only month and day.
     */
    private int year;

    // Internal counter to uniquely identify a log entry within the list.
    private static final AtomicInteger entryCounter = new AtomicInteger(0);


    /**
     * The tag group is lazy and the trailing spaces before ": " are dropped, so "Tag   : hi"
     * yields tag "Tag" and message "hi".
     */
    private static final Pattern LINE_PATTERN = Pattern.compile(
            "^(\\d{2})-(\\d{2})\\s+(\\d{2}):(\\d{2}):(\\d{2}).(\\d{3})"
                    + "\\s+(\\d+)\\s+(\\d+)\\s+([A-Z])\\s+(.+?)\\s*: (.*)$");

    public LogParser(int year)
    {
        this.year = year;
    }

    private long parseTimestamp(Matcher matcher)
    {
        // month is 0-based
        GregorianCalendar date = new GregorianCalendar(year,
                parseIntOrZero(matcher.group(1)) - 1,
                parseIntOrZero(matcher.group(2)),
                parseIntOrZero(matcher.group(3)),
                parseIntOrZero(matcher.group(4)),
                parseIntOrZero(matcher.group(5)));

        // The calendar uses the default time zone and stops at whole seconds, so the three-digit
        // fraction is added after. A fraction of 250 adds 250 ms.
        return date.getTimeInMillis() + parseIntOrZero(matcher.group(6));
    }

    private static int parseIntOrZero(String value)
    {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            Logging.c("LogParser", "NumberFormatException: " + value);
            // The pattern only lets digits through, so this case comes up when a number is too
            // large for an int, such as a very long pid, and then it becomes 0.
            return 0;
        }
    }

    public LogEntry parse(ProcessNameResolver processNameResolver, String line)
    {
        // We can parse the entry into the following groups:
        // 1-5: date + time information
        // 6: milliseconds
        // 7: pid
        // 8: tid
        // 9: severity
        // 10: tag
        // 11: message

        LogEntry entry = null;

        // Lines starting with eight dashes hold no entry and return null without being logged.
        if (line.startsWith("--------"))
            return null;

        Matcher m = LINE_PATTERN.matcher(line);
        if (m.matches()) {

            // The tag is folded into the message, giving "tag: text".
            String message = String.format("%s: %s", m.group(10), m.group(11));
            int processId = parseIntOrZero(m.group(7));
            // With no resolver the name is an empty string, not null.
            String processName = (processNameResolver != null)
                    ? processNameResolver.resolveProcessName(processId)
                    : "";
            entry = new LogEntry(
                        entryCounter.incrementAndGet(),
                        levelFromCode(m.group(9).charAt(0)),
                        parseTimestamp(m),
                        processId,
                        processName,
                        message
                    );
        } else {
            Logging.c("LogParser", "Couldn't parse log entry: \"" + line + "\"");
        }

        return entry;
    }

    public static LogLevel levelFromCode(char code)
    {
        LogLevel result = null;

        switch(code) {
            // LogLevel has no verbose level, so V shares Info, E and A both map to Error, and any
            // other letter gives Unknown. The result is never null.
            case 'V': // Log Level: VERBOSE (reserved)
            case 'I': // Log Level: INFO
                result = LogLevel.Info;
                break;
            case 'D': // Log Level: DEBUG
                result = LogLevel.Debugging;
                break;
            case 'W': // Log Level: WARNING
                result = LogLevel.Warning;
                break;
            case 'E': // Log Level: ERROR
            case 'A': // Log Level: ASSERT
                result = LogLevel.Error;
                break;
            case 'F': // Log Level: FATAL
                result = LogLevel.CritialError;
                break;
            default:
                    result = LogLevel.Unknown;
        }

        return result;
    }
}
