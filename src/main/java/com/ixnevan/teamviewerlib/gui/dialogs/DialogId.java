/*
 * Identifies a dialog by two ints, compared by value.
 */
package com.ixnevan.teamviewerlib.gui.dialogs;

public class DialogId {
	public final int primary;
	public final int secondary;
	
	public DialogId(int primaryIn, int secondaryIn) {
		primary = primaryIn;
		secondary = secondaryIn;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(this == obj) return true;
		boolean ret = false;
		
		if(obj instanceof DialogId) {
			DialogId o = (DialogId)obj;
			if(primary == o.primary
			&& secondary == o.secondary) {
				ret = true;
			}
		}
		return ret;
	}
	
	@Override
	public int hashCode() {
		// For example, (10001, 0) gives 310031. Distinct ids can collide: (0, 31) and (1, 0) both
		// give 31.
		return primary * 31 + secondary;
	}
}
