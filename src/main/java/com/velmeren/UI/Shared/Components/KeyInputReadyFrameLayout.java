/*
 * When enabled and given a listener, this layout takes key events and builds a string from the
 * typed characters. The buffer is handed to onKeyInputCompleted and cleared when the terminating
 * key (Enter by default) arrives or when the listener's onKeyEvent returns true. Otherwise the
 * event goes through normal FrameLayout dispatch.
 */
package com.velmeren.UI.Shared.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.velmeren.isskit.Helpers.LogManager;

public class KeyInputReadyFrameLayout extends FrameLayout {
	private boolean mHandleKeyEvents = false;
	protected KeyInputListener mKeyInputListener;
	protected String mKeyInputBuffer = "";
	/**
	 * Null turns off completion by key code, so only the listener's onKeyEvent result can complete
	 * input.
	 */
	private Integer mTerminatingKeyCode = KeyEvent.KEYCODE_ENTER;

	public interface KeyInputListener {
        void onKeyInputCompleted(String input);
        boolean onKeyEvent(KeyEvent event, String buffer);
    }

	public KeyInputReadyFrameLayout(Context context) {
		super(context);
	}

	public KeyInputReadyFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KeyInputReadyFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	private boolean isHandlingKeyEvents() {
		return mHandleKeyEvents;
	}

    /**
     * Changing the mode always starts from an empty buffer; setting the value it already has keeps
     * the buffer.
     */
    public void setHandleKeyEvents(boolean value) {
        if (mHandleKeyEvents == value) {
            return;
        }

        mHandleKeyEvents = value;
        clearBuffer();
    }

	public void setTerminatingKeyCode(Integer keyCode) {
		mTerminatingKeyCode = keyCode;
	}

	public String getBuffer() {
		return mKeyInputBuffer;
	}

	public void clearBuffer() {
		mKeyInputBuffer = "";
	}

	public void setBuffer(String buffer){
		mKeyInputBuffer = buffer;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		KeyInputListener listener = getKeyInputListener();

		// While handling is on, every event is consumed, including key-ups and repeats, so child
		// views never receive keys.
		if (isHandlingKeyEvents() && listener != null) {
			// Only the first down event of each press counts, so a held key adds one character.
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				// The listener sees the buffer before this key is added. If it returns true, input
				// completes with that buffer, and the current key is not added.
				boolean handled = listener.onKeyEvent(event, mKeyInputBuffer);

				if ((mTerminatingKeyCode != null && event.getKeyCode() == mTerminatingKeyCode) || handled) {
					LogManager.log("Scanner input received, length: %s", mKeyInputBuffer.length());
					listener.onKeyInputCompleted(mKeyInputBuffer);
					clearBuffer();
				} else {
					String result = processKeyEvent(event, mKeyInputBuffer);

					if (result != null) {
						mKeyInputBuffer = result;
					}
				}
			}

			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Backspace drops the last character ("ab" becomes "a", and "a" becomes ""). Any other key
	 * appends its unicode char, then every control or format character in the whole buffer is
	 * removed. A key with no character (0), or Enter's newline, leaves the text unchanged. If an
	 * exception is thrown, the buffer as it stood is returned.
	 */
	public static String processKeyEvent(KeyEvent event, String buffer) {
		String keyInputBuffer = buffer;

		try {
			int keyCode = event.getKeyCode();

			if (keyCode == KeyEvent.KEYCODE_DEL) {
				if (keyInputBuffer.length() > 1) {
					keyInputBuffer = keyInputBuffer.substring(0, keyInputBuffer.length() - 1);
				} else {
					keyInputBuffer = "";
				}
			} else {
				char c = (char) event.getUnicodeChar();
				keyInputBuffer = (keyInputBuffer + c).replaceAll("\\p{C}", "");
			}
		} catch (Exception e) {
			Log.v("KeyInputError", e.getMessage());
		}

		return keyInputBuffer;
	}

	protected KeyInputListener getKeyInputListener() {
		return mKeyInputListener;
	}

    /**
     * A new listener always starts with an empty buffer.
     */
    public void setKeyInputListener(KeyInputListener listener) {
        mKeyInputListener = listener;
		clearBuffer();
    }
}
