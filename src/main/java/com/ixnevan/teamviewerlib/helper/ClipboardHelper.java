/*
 * Wraps the system clipboard service in a lazily created singleton that reads every clip item
 * joined into one string, writes plain text, and clears the clipboard by writing null text. The
 * writers share two flags with the clip-change listener. setText sets ignoreChange so the listener
 * swallows the notification its own write causes. clear also sets pendingClear, which the listener
 * handles before it looks at ignoreChange. Any change the listener does not swallow is passed to
 * the callback with the text current at that moment.
 */
package com.ixnevan.teamviewerlib.helper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;

public class ClipboardHelper {

    // The singleton instance
    private static ClipboardHelper instance;

    /**
     * Looked up once in the constructor; every read and write below goes through this one manager.
     */
    private final ClipboardManager clipboard;
    /**
     * Placed between non-empty items by getText, never before the first or after the last.
     */
    private final char lineSeparator = '\n';

    // User callback.
    private ClipboardListener callback = null;

    // Make sure not to announce our own changes.
    private boolean ignoreChange = false;
    // Make sure to ignore pending clear operations.
    private boolean pendingClear = false;

    /**
     * Invoked by the clipboard manager on each primary clip change, including changes made by
     * setText and clear in this class.
     */
    private final ClipboardManager.OnPrimaryClipChangedListener clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {

            // If there are empty pending clip data items, continue waiting.
            if (pendingClear) {
                // A pending clear is consumed by the first notification that arrives after it.
                pendingClear = false;
                if (getText() == null) {
                    return;
                }
                // Resetting ignoreChange here sends this notification to the callback branch below
                // instead of swallowing it.
                ignoreChange = false;
            }

            // If we did not modify the clipboard, notify the user.
            if (ignoreChange) {
                ignoreChange = false;
            } else {
                if (callback != null) {
                    callback.onTextChanged(getText());
                }
            }
        }
    };

    // Singleton instance getter.
    public static ClipboardHelper getInstance() {
        // Created on the first call and reused afterwards, so every caller shares the same flags
        // and callback.
        if (instance == null) {
            instance =
                    new ClipboardHelper();
        }
        return instance;
    }

    // Constructor.
    private ClipboardHelper() {
        clipboard = (ClipboardManager)AppContextHelper.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * @return Returns the text copied. For an empty clipboard an empty string.
     */
    public String getText() {
        // Starts as an empty string, so an absent clip or one with only empty items returns "" and
        // never null.
        String clipboardContent = "";
        ClipData clipData = clipboard.getPrimaryClip();
        if (clipData == null) {
            return clipboardContent;
        }
        int nbItems = clipData.getItemCount();

        for (int i = 0; i < nbItems; ++i) {
            ClipData.Item clipItem = clipData.getItemAt(i);
            // coerceToText turns each item into text, whether it holds text, a URI or an intent,
            // so mixed clips still produce a string.
            CharSequence newString = clipItem.coerceToText(AppContextHelper.getContext());
            // Empty items are skipped so no doubled separators appear; for example, the items "a",
            // "" and "b" give "a\nb".
            if (newString.length() > 0) {
                // Is there already data? If so add a line separator and the text.
                if (!clipboardContent.isEmpty()) {

                    // Convert text to string.
                    clipboardContent += lineSeparator + newString.toString();
                }
                else {
                    clipboardContent = newString.toString();
                }
            }
        }
        return clipboardContent;
    }

    /**
     * Sets the copied text into the clipboard (overrides old content).
     * @param text Text to set.
     */
    public void setText(final String text) {
        // Set the notification to ignore.
        ignoreChange = true;

        // ignoreChange is set before the write so that the notification this write triggers finds
        // it already true.
        try {
            //sets the text in the clipboard
            clipboard.setPrimaryClip(ClipData.newPlainText("TVClipboard", text));
        } catch (SecurityException e) {
            // SecurityException and IllegalStateException are subclasses of RuntimeException, so
            // they must be caught first; both are only logged and not retried.
            Logging.error("TVClipboard", "setText not allowed due to security exception.");
        } catch (IllegalStateException e) {
            Logging.error("TVClipboard", "setText not allowed due to illegal state.");
        } catch (RuntimeException e) {
            // Any other runtime failure is retried once through Dispatcher.MAIN, which runs the
            // task inline when the caller is already on the main thread.
            Logging.error("TVClipboard", "setText failed: " + e.getMessage());

            // Try it later in the UI thread context.
            Dispatcher.MAIN.post(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The retry handles only NullPointerException; any other exception
                            // thrown here reaches the main thread.
                            clipboard.setPrimaryClip(ClipData.newPlainText("TVClipboard", text));
                        } catch (NullPointerException e) {
                            Logging.error("TVClipboard", "setText not possible because there's no clipboard service");
                        }
                    }
                }
            );
        }
    }

    /**
     * Clears the clipboard.
     */
    public void clear() {
        // Set a pending clear operation to get the next empty clipboard content.
        pendingClear = true;
        // pendingClear is set before the write so the listener sees it on the notification this
        // write triggers; ClipData.newPlainText receives null as the text.
        setText(null);
    }

    /**
     * Interface which will be called if the clipboard has changed.
     */
    public interface ClipboardListener {
        /**
         * Receives the result of getText, which is "" for an empty clipboard.
         */
        public void onTextChanged(String newText);
    }
}
