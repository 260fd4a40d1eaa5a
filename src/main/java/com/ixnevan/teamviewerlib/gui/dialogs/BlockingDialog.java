package com.ixnevan.teamviewerlib.gui.dialogs;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.helper.Dispatcher;

/**
 * Use a blocking tv dialog where a result from the dialog is awaited before returning. (For code that is not expecting android lifecycle stuff) 
 */
public class BlockingDialog {
	/**
	 * The awaiting thread and the negative callback both sync on this one object. It is a new
	 * instance per dialog, so no other dialog shares this monitor.
	 */
	private final Object responseLock = new Object();
	private DialogHandle dialog;

	public BlockingDialog(int title, int message, int negativeButton) {
		// The manager has to be set on DialogProvider before any BlockingDialog is built, or this
		// call has nothing to create from.
		this.dialog = DialogProvider.getDialogManager().createDialog();
		// Not cancelable, so the negative button is the only path that wakes the waiting thread.
		this.dialog.setCancelable(false);
		this.dialog.setTitle(title);
		this.dialog.setMessage(message); 
		this.dialog.setNegativeButton(negativeButton);
	}	
	
	public BlockingDialog(int title, String message, int negativeButton) {
		// Passes 0 as a placeholder message id; the string message set next takes its place.
		this(title, 0, negativeButton);
		dialog.setMessage(message);
	}
	
	/**
	 * Show the dialog and wait for the response and disposal of dialog.
	 */
	public void showAndWait() {
		// Registration and show run on the main thread, so this method must not be called from the
		// main thread itself, or the posted work could never run while it waits.
		Dispatcher.MAIN.post(new Runnable() {

			@Override
			public void run() {
				DialogManager dm = DialogProvider.getDialogManager();
				dm.registerEvent(BlockingDialog.this,new DialogEvent("dialogNegative",dialog.getDialogID(),DialogEvent.ButtonType.Negative));
				dialog.show();
			}});
		
		// If the callback fires before this thread reaches wait(), the notify is lost and the wait
		// never ends. An interrupt ends the wait early with only a log line.
		synchronized(responseLock) {
			try {
				responseLock.wait();
			} catch (InterruptedException e) {
				Logging.d("TVBlockingDialog", "runResponse(): Interrupt Exception on waiting");
			}
		}
	}
	
	/**
	 * Public, and named to match the event name "dialogNegative", because the manager finds this
	 * field by reflection using that name.
	 */
	public DialogCallback dialogNegative = new DialogCallback() {

		@Override
		public void onResult(DialogHandle handle) {
			synchronized(responseLock) {
				responseLock.notify();
			}
			// Notify comes first, so the waiting thread can resume before dismiss runs.
			handle.dismiss();
		}
	};
}
