/*
 * Spinner whose tap opens a multi-choice dialog instead of a dropdown, and whose single-row
 * adapter shows only a count of chosen items. setItems builds the display strings and a parallel
 * boolean array in which index 0 acts as an "All" toggle that follows the other entries. The
 * dialog edits that array live through onClick and keeps a copy to restore on Cancel or dismiss.
 * Only the positive button reports indices and objects to the listener. setItems must run before
 * any selection method or performClick, since those read mObjects, mItemValues and mSelections.
 */
package com.velmeren.UI.Shared.Controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.velmeren.R;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class MultiSelectionSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {
	/**
	 * Both callbacks fire together on Apply, and both lists skip index 0, so the "All" entry is
	 * never reported.
	 */
	public interface OnMultipleItemsSelectedListener {
		void onIndicesSelected(List<Integer> selectedIndices);
		void onObjectsSelected(List selectedItems);
	}

	private List mObjects = null;
	private String[] mItemValues = null;
	/**
	 * Parallel to mItemValues and mObjects, and entry 0 is kept in step with whether every other
	 * entry is set.
	 */
	private boolean[] mSelections = null;
	private ListHelper.ItemDelegate<Object, String> mItemTextConverter;
	/**
	 * Field initializers run after the Spinner constructor returns, so getContext() is usable
	 * here; the adapter only ever holds one string.
	 */
	ArrayAdapter<String> mSpinnerAdapter = new ArrayAdapter<>(getContext(), R.layout.view_spinner_text);
	private OnMultipleItemsSelectedListener listener;

	protected ListHelper.ItemDelegate<Object, String> getItemTextConverter() {
		return mItemTextConverter;
	}

	public void setItemTextConverter(ListHelper.ItemDelegate<Object, String> itemTextConverter) {
		mItemTextConverter = itemTextConverter;
	}

	public MultiSelectionSpinner(Context context) {
		super(context);
		// super.setAdapter bypasses the overridden setAdapter below, which throws.
		super.setAdapter(mSpinnerAdapter);
	}

	public MultiSelectionSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setAdapter(mSpinnerAdapter);
	}

	public void setListener(OnMultipleItemsSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * True if any entry other than index 0 is set.
	 */
	private boolean hasSelection(){
		for (int i = 1; i < mSelections.length; i++) {
			if(mSelections[i]) {
					return true;
			}
		}
		return false;
	}

	private boolean allItemsSelected() {
		// Index 0 is ignored; with one entry or none the loop body never runs and the result is
		// true, so a list holding only the All item counts as fully selected.
		for(int i = 1; i < mSelections.length; i++) {
			if(!mSelections[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		if(mSelections == null || which >= mSelections.length) {
			throw new IllegalArgumentException("Argument 'which' is out of bounds.");
		}

		// because an index 0 of the array 'Selections' is Filter items about All
		if (which == 0) {
			// Ticking All gives every entry, including 0, the same state; the dialog has already
			// toggled row 0 itself, so only rows from 1 are synced to the list view.
			Arrays.fill(mSelections, isChecked);
			for (int i = 1; i < mSelections.length; i ++)
				((AlertDialog) dialog).getListView().setItemChecked(i, isChecked);
		} else {
			mSelections[which] = isChecked;
			((AlertDialog) dialog).getListView().setItemChecked(which, isChecked);

			// for set property isCheked
			mSelections[0] = allItemsSelected();
			((AlertDialog) dialog).getListView().setItemChecked(0, allItemsSelected());
		}
		// The label is refreshed on every tap, even though the listener only hears about the
		// change on Apply.
		updateSpinnerAdapter(buildSelectedItemString());
	}

	@Override
	public boolean performClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// setMultiChoiceItems takes its initial checks from mSelections; later taps go through
		// onClick above.
		builder.setMultiChoiceItems(mItemValues, mSelections, this);
		// The label and a copy of the array are captured before the dialog is shown, so Cancel or
		// dismiss can restore both.
		final String itemsAtStart = buildSelectedItemString();
		final boolean[] mSelectionAtStart = new boolean[mSelections.length];
		System.arraycopy(mSelections, 0, mSelectionAtStart, 0, mSelections.length);
		builder.setPositiveButton(LocalizationManager.getString(R.string.app_general_apply),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onIndicesSelected(getSelectedIndices());
						listener.onObjectsSelected(getSelectedObjects());
					}
				});
		builder.setNegativeButton(LocalizationManager.getString(R.string.app_general_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						updateSpinnerAdapter(itemsAtStart);
						// restore selected items when cancel
						System.arraycopy(mSelectionAtStart, 0, mSelections, 0, mSelectionAtStart.length);
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				updateSpinnerAdapter(itemsAtStart);
				System.arraycopy(mSelectionAtStart, 0, mSelections, 0, mSelectionAtStart.length);
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		// Fixed window of 500 by 590 pixels, applied after show().
		alertDialog.getWindow().setLayout(500, 590);
		// Returning true without calling super means the Spinner's own dropdown never opens.
		return true;
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		// Throws so that callers cannot replace the count adapter.
		throw new RuntimeException("setAdapter is not supported by MultiSelectSpinner.");
	}

	private void resetSelection() {
		mSelections = new boolean[mItemValues.length];
		Arrays.fill(mSelections, false);
	}

	private void updateSpinnerAdapter(String adapterString) {
		mSpinnerAdapter.clear();
		mSpinnerAdapter.add(adapterString);
	}

	public void setItems(Object[] items) {
		setItems(items, getItemTextConverter());
	}

	public void setItems(Object[] items, ListHelper.ItemDelegate<Object, String> itemTextConverter) {
		// Copying into an ArrayList keeps mObjects from writing through to the caller's array.
		setItems(new ArrayList(Arrays.asList(items)), itemTextConverter);
	}

	public void setItems(List items) {
		setItems(items, getItemTextConverter());
	}

	public void setItems(List items, ListHelper.ItemDelegate<Object, String> itemTextConverter) {
		setItemTextConverter(itemTextConverter);
		mObjects = items;
		mItemValues = new String[items.size()];
		for (int i = 0; i < items.size(); i ++) {
			Object object = items.get(i);
			String itemValue = null;
			// Converter text wins; a null converter or empty text falls back to toString(), which
			// throws for a null element.
			if (getItemTextConverter() != null) {
				itemValue = getItemTextConverter().getItem(object);
			}
			if (TextUtils.isEmpty(itemValue)) {
				itemValue = object.toString();
			}
			mItemValues[i] = itemValue;
		}
		// Any new item list clears the selection, so the label shows 0.
		resetSelection();
		updateSpinnerAdapter(buildSelectedItemString());
	}

	public void setSelectedObjects(List selection) {
		resetSelection();
		for (Object sel : selection) {
			for (int i = 0; i < mObjects.size(); i ++) {
				if (mObjects.get(i).equals(sel))
					mSelections[i] = true;
			}
		}
		// For example, items [All, A, B] with selection [A, B] set entries 1 and 2,
		// allItemsSelected() is true, and the fill also checks All. Matching uses equals(), so
		// duplicates just set the same entry again.
		if(mSelections[0] || allItemsSelected()) {
			Arrays.fill(mSelections, true);
		}
		updateSpinnerAdapter(buildSelectedItemString());
	}

	public void setSelectedIndices(int[] selection){
		resetSelection();
		for (int sel : selection){
			// Out-of-range indices are ignored.
			if (sel >= 0 && sel < mSelections.length){
				mSelections[sel] = true;
			}
			// This runs after each index, so once index 0 or the full set is reached, every entry
			// stays true for the rest of the loop.
			if(mSelections[0] || allItemsSelected()) {
				Arrays.fill(mSelections, true);
			}
		}
		updateSpinnerAdapter(buildSelectedItemString());
	}

	public List getSelectedObjects() {
		List selectedObjects = new LinkedList();
		// Starts at 1, so the All entry is excluded; a fresh LinkedList is returned on each call.
		for (int i = 1; i < mItemValues.length; ++i) {
			if (mSelections[i]) {
				selectedObjects.add(mObjects.get(i));
			}
		}
		return selectedObjects;
	}

	public List<Integer> getSelectedIndices() {
		List<Integer> selection = new LinkedList<Integer>();
		for (int i = 1; i < mItemValues.length; ++i) {
			if (mSelections[i]) {
				selection.add(Integer.valueOf(i));
			}
		}
		return selection;
	}

	private String buildSelectedItemString() {
		// For example, with [All, A, B] all checked the count is 2, because index 0 is not
		// counted; the text is the number, a space, then the localized suffix.
		int selectedItems = getSelectedIndices().size();
		return "" + selectedItems + " " + LocalizationManager.getString(R.string.option_multi_select_items_count);
	}
}
