package com.ixnevan.incomingsessionlib.systemlogs;

/**
 * An immutable snapshot of one parsed log line.
 */
public class LogEntry
{
    /**
     * Constructs new log entry.
     *
     * @param uid the unique ID of this log entry (must be unique in this context)
     * @param level the log level of this entry.
     * @param timestamp the timestamp when this entry was created.
     * @param processId the process ID of the log source.
     * @param processName the process name of the log source.
     * @param message the message of this log entry.
     */
    public LogEntry(int uid,
                    LogLevel level,
                    long timestamp,
                    int processId,
                    String processName,
                    String message)
    {
        this.uid = uid;
        this.level = level;
        this.timestamp = timestamp;
        this.processId = processId;
        this.processName = processName;

        this.message = message;
    }

    /**
     * Returns the unique ID of this log entry.
     */
    public final int getUid() { return uid; }

    /**
     * Returns the log level of this log entry.
     */
    public final LogLevel getLevel() { return level; }

    /**
     * Returns the timestamp when this log entry was created.
     * The format used is UNIX-ms.
     */
    public final long getTimestamp() { return timestamp; }

    /**
     * Returns the process ID from which this log entry was created.
     */
    public final int getProcessId() { return processId; }

    /**
     * Returns the process name from which this log entry was created.
     * This value may be null.
     */
    public final String getProcessName() { return processName; }

    /**
     * Returns the message of this log entry.
     * This value may be null.
     */
    public final String getMessage() { return message; }

    // === Object overrides =========================================================================

    @Override
    public String toString()
    {
        StringBuilder str = new StringBuilder();

        str.append("SystemLog: ");

        // Each field is written as Name = 'value', with null fields printed as 'null' rather than
        // throwing.
        str.append("UID = '").append(uid).append("', ");

        if(level != null) {
            str.append("LogLevel = '").append(level.name()).append("', ");
        } else {
            str.append("LogLevel = 'null', ");
        }

        str.append("Timestamp = '").append(timestamp).append("', ");
        str.append("ProcessId = '").append(processId).append("', ");

        if(processName != null) {
            str.append("ProcessName = '").append(processName).append("', ");
        } else {
            str.append("ProcessName = 'null', ");
        }

        if(message != null) {
            str.append("Message = '").append(message).append('\'');
        } else {
            str.append("Message = 'null'");
        }

        return str.toString();
    }

    // === Instance fields ==========================================================================

    private final int uid;
    private final LogLevel level;
    private final long timestamp;
    private final int processId;
    private final String processName;
    private final String message;

}
