/*
 * Describes one dialog button event: which button was pressed, on which dialog, and the name under
 * which a callback is looked up. Parcelling writes the name, both id parts and the button in that
 * order, and the private constructor reads them back in the same order. There are two equalities:
 * equals compares all three parts, while sameTargetAs ignores the name. hashCode uses only the id
 * and the button, so it agrees with both.
 */
package com.ixnevan.teamviewerlib.gui.dialogs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 
 *
 * This event class determines which button was pressed and where we must handle this event.
 */
public class DialogEvent implements Parcelable {
	private final String eventName;
	private final DialogId dialogId;
	private final ButtonType button;
	
	/**
	 * Each constant keeps a byte code, but its parcel form is the ordinal, not the code. For
	 * example, Cancelled has code -1 but ordinal 0.
	 */
	public enum ButtonType implements Parcelable{ 
		Cancelled(-1),
		Positive(0),
		Negative(1),
		Neutral(2),
		MiscButton(3),
		ButtonCnt(4);
		
		private final byte code;
		
		private ButtonType (int code) {
			this.code = (byte)code;
		}
		
		public final byte getCode() {
			return code;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			// The ordinal is read back by createFromParcel as an index into values(); for example,
			// Negative writes 2.
			out.writeInt(this.ordinal());
		}
		
		public static final Parcelable.Creator<ButtonType> CREATOR = new Parcelable.Creator<DialogEvent.ButtonType>() {
			
			@Override
			public ButtonType[] newArray(int size) {
				return new ButtonType[size];
			}
			
			@Override
			public ButtonType createFromParcel(Parcel source) {
				// An index outside 0 to 5 throws ArrayIndexOutOfBoundsException.
				return ButtonType.values()[source.readInt()];
			}
		};
	}
	
	public DialogEvent(String eventName, DialogId dialogId, ButtonType button) {
		this.eventName = eventName;
		this.dialogId = dialogId;
		this.button = button;
	}

	/**
	 * The reads must follow the order of writeToParcel exactly: name, primary, secondary, button.
	 */
	private DialogEvent(Parcel source) {
		this.eventName = source.readString();
		this.dialogId = new DialogId(source.readInt(), source.readInt());
		// The class loader lets readParcelable find ButtonType's CREATOR from the class name that
		// writeParcelable stored.
		this.button = source.readParcelable(getClass().getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(eventName);
		out.writeInt(dialogId.primary);
		out.writeInt(dialogId.secondary);
		out.writeParcelable(button,flags);
	}
	
	/**
	 * Matches on button and dialog id only. Two events with different names for the same button on
	 * the same dialog therefore match here, even though equals tells them apart.
	 */
	public boolean sameTargetAs(Object obj) {
		if (obj instanceof DialogEvent) {
			DialogEvent o = (DialogEvent) obj;
			if(o.getButton().equals(getButton()) 
			&& o.getDialogId().equals(getDialogId())) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(this == obj) return true;
		boolean ret = false;
		if (obj instanceof DialogEvent) {
			DialogEvent o = (DialogEvent) obj;
			if(o.getButton().equals(getButton())
			&& o.getDialogId().equals(getDialogId())
			&& o.getEventName().equals(getEventName())) {
				ret = true;
			}
		}
		return ret;
	}
	
	@Override
	public int hashCode() {
		// The event name is left out, so events that are equal, or that match by sameTargetAs, get
		// the same hash. The product may overflow and wrap.
		return dialogId.hashCode() * 17 + getButton().hashCode();
	}

	@Override
	public String toString() {
		return dialogId + " " + button.toString() + " " + eventName;
	}

	public String getEventName() {
		return eventName;
	}

	public DialogId getDialogId() {
		return dialogId;
	}

	public ButtonType getButton() {
		return button;
	}
	
	public static final Parcelable.Creator<DialogEvent> CREATOR = new Parcelable.Creator<DialogEvent>() {
		
		@Override
		public DialogEvent[] newArray(int size) {
			return new DialogEvent[size];
		}
		
		@Override
		public DialogEvent createFromParcel(Parcel source) {
			return new DialogEvent(source);
		}
	};
}
