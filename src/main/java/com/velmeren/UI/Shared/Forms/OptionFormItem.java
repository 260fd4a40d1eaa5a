/*
 * A form row for choosing one value, or several, from a list the caller supplies. Depending on the
 * multiSelection attribute it drives either a plain Spinner or a MultiSelectionSpinner. When the
 * list holds more than MAX_SPINNER_ITEMS_COUNT options and a fragment manager is available, both
 * spinners are hidden and a value text view opens a search dialog instead. Every option array puts
 * a private EmptyValue sentinel at index 0, so spinner position p maps to option p-1, and getValue
 * reports the sentinel as null. The isSelectionActuallyTriggeredByUser flag separates selections
 * that follow a touch or open() from selection callbacks that have no preceding touch.
 */
package com.velmeren.UI.Shared.Forms;

import android.app.FragmentManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.LongPressDetector;
import com.velmeren.UI.Shared.Controls.MultiSelectionSpinner;
import com.velmeren.UI.Shared.Forms.Specific.Helpers.OptionFormItem.OptionForItemSearchDialog;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class OptionFormItem extends TitleValueFormItem<Object> implements AdapterView.OnItemSelectedListener, View.OnTouchListener, MultiSelectionSpinner.OnMultipleItemsSelectedListener, OptionForItemSearchDialog.EventListener {
    public OptionFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        // Overrides View's setter: the listener is not attached to this row but stored and called
        // from onTouch for the spinner, where it replaces the default tap and long-press handling.
        mOnTouchListener = listener;
    }

    /**
     * Represents an empty value option for the spinner
     */
    private class EmptyValue {
        public String title;
        /**
         * Used only by the adapter's collapsed view at position 0, and only when
         * alwaysShowEmptyValue is set.
         */
        public String selectedTitle;

        @Override
        public String toString() {
            // Label order: the configured title first, then a fixed "Select" in the layout editor
            // preview, then the localized option_select string.
            if (title != null) {
                return title;
            }

            if (OptionFormItem.this.isInEditMode()) {
                return "Select";
            }

            return LocalizationManager.getString(R.string.option_select);
        }
    }

    private LinearLayout mTitlesLayout;

    private TextView mValueTextView;

    private TextView mSubtitleTextView;
    private String mSubTitle;

    private WeakReference<FragmentManager> mManagerWeakReference;
    private View mAccessoryView;
    private Spinner mSpinner;

    /**
     * Holds the caller's list itself.
     */
    private List mOptionModels;
    /**
     * Compared by identity in getValue and setValue, so it must stay the single instance created
     * in instanceInitialize.
     */
    private EmptyValue mEmptyValue;
    private ListHelper.ItemDelegate<Object, String> mItemTextConverter;
    private DropDownItemDrawListener mDropDownItemDrawListener;

    private MultiSelectionSpinner mMultiSelectionSpinner;

    /**
     * Set by touches and open(), and cleared once a user selection has been applied or the view is
     * detached; when it is false, onItemSelected only re-syncs the spinner to the stored value.
     */
    private boolean isSelectionActuallyTriggeredByUser = false;

    public boolean showAccessoryView = true;

    public boolean isMultiSelection;

    private View.OnTouchListener mOnTouchListener;

    private LongPressDetector mLongPressDetector;
    /**
     * Set by the long-press callback so that the ACTION_UP which follows is consumed instead of
     * becoming a click.
     */
    private boolean mLongPressDetected;

    public boolean alwaysShowEmptyValue;
    public String emptyValueText;
    public int emptyValueColor;
    private String selectedEmptyValueText;
    private int selectedViewLayout;
    private int dropDownItemLayout;

    /**
     * With 10 options the spinner is used; with 11 or more, and a fragment manager set, the search
     * dialog is used.
     */
    public static final int MAX_SPINNER_ITEMS_COUNT = 10;

    public LinearLayout getTitlesLayout() {
        return mTitlesLayout;
    }

    public TextView getSubtitleTextView() {
        return mSubtitleTextView;
    }

    public void setSubtitle(String subtitle) {
        mSubTitle = subtitle;
    }

    public String getSubtitle() {
        return mSubTitle;
    }

    public void setEmptyValueText(String emptyValueText) {
        this.emptyValueText = emptyValueText;
        if (this.mEmptyValue != null)
            this.mEmptyValue.title = this.emptyValueText;
    }

    public Spinner getSpinner() {
        return isMultiSelection() ? mMultiSelectionSpinner : mSpinner;
    }

    protected ListHelper.ItemDelegate<Object, String> getItemTextConverter() {
        return mItemTextConverter;
    }

    public void setItemTextConverter(ListHelper.ItemDelegate<Object, String> itemTextConverter) {
        mItemTextConverter = itemTextConverter;
    }

    public FragmentManager getFragmentManager() {
        return mManagerWeakReference == null ? null : mManagerWeakReference.get();
    }

    public void setFragmentManager(WeakReference<FragmentManager> fragmentManagerWeakReference) {
        mManagerWeakReference = fragmentManagerWeakReference;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        setFragmentManager(new WeakReference<FragmentManager>(fragmentManager));
    }

    public void setDropDownItemDrawListener(DropDownItemDrawListener dropDownItemDrawListener) {
        mDropDownItemDrawListener = dropDownItemDrawListener;
    }

    @Override
    public Object getValue() {
        // Hides the sentinel from callers, so "nothing chosen" reads as null.
        return super.getValue() == mEmptyValue ? null : super.getValue();
    }

    @Override
    public void setValue(Object value) {
        if (isMultiSelection()) {
            // In multi-selection, null or the sentinel selects index 0 (the "select all" entry)
            // and stores the spinner's resulting object list, so the stored value stays a list.
            if (value == null || value == mEmptyValue) {
                mMultiSelectionSpinner.setSelectedIndices(new int[] {0});
                super.setValue(mMultiSelectionSpinner.getSelectedObjects());
                return;
            } else if (value instanceof List) {
                // A list is passed to the spinner first and then stored; other non-null values are
                // stored without touching the multi-selection spinner.
                mMultiSelectionSpinner.setSelectedObjects((List) value);
            }
        }

        super.setValue(value);
    }

    public List getOptionModels() {
        // Created lazily, so invalidateSpinner and isSearchable can take its size before any
        // options are set.
        if (mOptionModels == null) {
            mOptionModels = new ArrayList();
        }

        return mOptionModels;
    }

    public void setOptionsModels(List optionsList) {
        // Only this one-argument form clears the user flag; the two-argument overload leaves it as
        // it is.
        isSelectionActuallyTriggeredByUser = false;
        setOptionsModels(optionsList, getItemTextConverter());
    }

    public void setOptionsModels(List optionsList, ListHelper.ItemDelegate<Object, String> itemTextConverter) {
        mOptionModels = optionsList;
        setItemTextConverter(itemTextConverter);
        // Any earlier choice is dropped through the inherited four-argument setValue before the
        // spinner is rebuilt from the new list.
        setValue(null, false, false, false);
        invalidateSpinner();
    }

    public void setAlwaysShowEmptyValue(boolean alwaysShowEmptyValue) {
        this.alwaysShowEmptyValue = alwaysShowEmptyValue;
        invalidateSpinner();
    }

    public void setAccessoryViewHidden(boolean shouldHide) {
        this.showAccessoryView = !shouldHide;
        invalidateView();
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        // Attributes are read before the views are looked up, because the multi-selection flag and
        // empty texts decide what invalidateSpinner builds.
        init(attrs);

        mSpinner = (Spinner) findViewById(R.id.spinner);
        mMultiSelectionSpinner = (MultiSelectionSpinner) findViewById(R.id.multi_spinner);
        mValueTextView = (TextView) findViewById(R.id.valueTextView);
        mSubtitleTextView = (TextView) findViewById(R.id.subtitleTextView);
        mTitlesLayout = (LinearLayout) findViewById(R.id.titlesLayout);
        mAccessoryView = findViewById(R.id.accessoryView);

        // The sentinel is built after init so its titles take the values read from attributes.
        mEmptyValue = new EmptyValue();
        mEmptyValue.title = emptyValueText;
        mEmptyValue.selectedTitle = selectedEmptyValueText;

        setupUI();
        invalidateSpinner();
        // Starts on the sentinel: single mode shows position 0, and multi mode selects index 0 and
        // stores that list.
        setValue(mEmptyValue);

        // A long press on the spinner marks mLongPressDetected and is passed on as a long click on
        // this whole row.
        mLongPressDetector = new LongPressDetector(1000, new LongPressDetector.LongPressListener() {
            @Override
            public void onLongPress(MotionEvent motionEvent) {
                mLongPressDetected = true;
                OptionFormItem.this.performLongClick();
            }
        });
    }

    private void setupUI() {
        if (mValueTextView == null)
            return;

        // Tapping the value text opens the search dialog; with no fragment manager set the tap
        // does nothing.
        mValueTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager == null) {
                    return;
                }
                OptionForItemSearchDialog searchDialog = new OptionForItemSearchDialog();
                searchDialog.setListener(OptionFormItem.this);
                searchDialog.setTitle(getTitle());
                // The dialog receives getValue, so it sees null rather than the sentinel, and its
                // rows reuse the drop-down item layout.
                searchDialog.setValue(getValue());
                searchDialog.setOptionModels(getOptionModels());
                searchDialog.setSearchItemLayoutRes(dropDownItemLayout);
                searchDialog.show(fragmentManager, "SEARCH_DIALOG");
            }
        });
    }

    private void init(AttributeSet attrs)
    {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.OptionFormItem);
        // Multi-selection is read first because it decides the empty texts.
        setMultiSelection(a.getBoolean(R.styleable.OptionFormItem_multiSelection, false));

        // In multi-selection both empty texts are forced to the localized "select all" string and
        // the XML attributes are ignored.
        emptyValueText = isMultiSelection()
                ? LocalizationManager.getString(R.string.option_multi_select_all)
                : a.getString(R.styleable.OptionFormItem_emptyValueText);
        selectedEmptyValueText = isMultiSelection()
                ? LocalizationManager.getString(R.string.option_multi_select_all)
                : a.getString(R.styleable.OptionFormItem_selectedEmptyValueText);
        alwaysShowEmptyValue = a.getBoolean(R.styleable.OptionFormItem_alwaysShowEmptyValue, false);
        emptyValueColor = a.getColor(R.styleable.OptionFormItem_emptyValueColor, getResources().getColor(R.color.ic_empty_value_text_color));
        selectedViewLayout = a.getResourceId(R.styleable.OptionFormItem_selectedViewLayout, R.layout.view_spinner_text);
        dropDownItemLayout = a.getResourceId(R.styleable.OptionFormItem_dropDownItemLayout, R.layout.item_spinner_dropdown);

        a.recycle();
    }

    private void invalidateSpinner() {
        // Does nothing until the spinner needed for the current mode exists.
        if ((mSpinner == null && !isMultiSelection()) ||
                (mMultiSelectionSpinner == null && isMultiSelection())) {
            return;
        }

        // Builds the option array with the empty value at the front
        Object[] optionArray = new Object[getOptionModels().size() + 1];
        List optionsList = getOptionModels();
        optionArray[0] = mEmptyValue;
        System.arraycopy(optionsList.toArray(), 0, optionArray, 1, optionsList.size());

        if (isMultiSelection()) {
            mMultiSelectionSpinner.setItemTextConverter(getItemTextConverter());
            mMultiSelectionSpinner.setItems(optionArray);
            mMultiSelectionSpinner.setListener(this);
        } else {
            OptionArrayAdapter adapter = new OptionArrayAdapter(alwaysShowEmptyValue,
                    getContext(),
                    selectedViewLayout,
                    optionArray,
                    getItemTextConverter());
            adapter.setDropDownViewResource(dropDownItemLayout);
            // The item-selected listener is removed while the adapter is swapped and the current
            // position is re-selected without animation, then attached again.
            mSpinner.setOnItemSelectedListener(null);
            mSpinner.setAdapter(adapter);
            mSpinner.setSelection(mSpinner.getSelectedItemPosition(), false);
            mSpinner.setOnItemSelectedListener(this);
            // Spinner touches go through onTouch, which marks later selections as user-made and
            // handles long presses.
            mSpinner.setOnTouchListener(this);
        }

        boolean isSearchable = isSearchable();
        if (mSpinner != null) {
            // Of the spinner, the multi-selection spinner and the value text, only one is made
            // visible: the text when searchable, otherwise the spinner for the current mode.
            mSpinner.setVisibility(!isMultiSelection() && !isSearchable ? View.VISIBLE : View.GONE);
        }

        if (mMultiSelectionSpinner != null) {
            mMultiSelectionSpinner.setVisibility(isMultiSelection() && !isSearchable ? View.VISIBLE : View.GONE);
        }

        if (mValueTextView != null) {
            mValueTextView.setVisibility(isSearchable ? View.VISIBLE : View.GONE);
        }
    }

    public void open()
    {
        getSpinner().performClick();
        // The flag is set after opening, so the pick made in the drop-down is treated as the
        // user's.
        isSelectionActuallyTriggeredByUser = true;
    }

    public void showTitlesLayout(boolean isShowing){
        getTitlesLayout().setVisibility(isShowing ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();
        TextView subtitleTextView = this.getSubtitleTextView();
        if(subtitleTextView != null){
            subtitleTextView.setText(getSubtitle());
            showTitlesLayout(!TextUtils.isEmpty(getSubtitle()) ||
                             !TextUtils.isEmpty(getTitle()));
        }

        if (mAccessoryView != null) {
            mAccessoryView.setVisibility(!isInEditableState() || !showAccessoryView ? View.GONE : View.VISIBLE);
        }

        if (isSearchable()) {
            // The searchable path shows the value's text, or the sentinel's label when the value
            // is null, and returns before any spinner is synced.
            mValueTextView.setText(String.valueOf(getValue() != null ? getValue() : mEmptyValue));
            return;
        }

        if ((mSpinner == null && !isMultiSelection()) || (mMultiSelectionSpinner == null) && isMultiSelection()) {
            return;
        }

        if (isMultiSelection()) {
            mMultiSelectionSpinner.setSelectedObjects((List) getValue());
            mMultiSelectionSpinner.setEnabled(isInEditableState());
            mMultiSelectionSpinner.setClickable(isInEditableState());
        } else {
            // Maps the value to a spinner position: with options [A, B, C] and value B this is 1 +
            // 1 = 2, while null or an unknown value gives -1 + 1 = 0, the sentinel.
            int selection = getOptionModels().indexOf(getValue()) + 1;

            // The listener is detached so this programmatic selection is not handled as a choice.
            mSpinner.setOnItemSelectedListener(null);
            mSpinner.setSelection(selection);
            mSpinner.setOnItemSelectedListener(this);
        }

        mSpinner.setEnabled(isInEditableState());
        mSpinner.setClickable(isInEditableState());
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_option;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Any touch on the spinner marks the next selection as made by the user.
        isSelectionActuallyTriggeredByUser = true;

        mLongPressDetector.onTouchEvent(motionEvent);

        if (mOnTouchListener != null) {
            // An external touch listener takes over completely; its result is returned and the
            // default click and long-press handling below is skipped.
            return mOnTouchListener.onTouch(view, motionEvent);
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (!mLongPressDetected) {
                // A normal tap becomes a click on the spinner; after a long press the release is
                // consumed and the flag is reset.
                return view.performClick();
            } else {
                mLongPressDetected = false;
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            mLongPressDetected = false;
        }

        // Every touch event is reported as consumed.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isSelectionActuallyTriggeredByUser = false;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int selectedPosition, long id) {
        if (!isSelectionActuallyTriggeredByUser) {
            // For a selection with no preceding touch, the spinner is moved back to the stored
            // value and nothing is changed.
            invalidateView();
            return;
        }

        // Position 0 gives null; position 3 gives the option at index 2. The flag is then cleared
        // so later callbacks with no new touch are ignored.
        Object selectedValue = (selectedPosition > 0) ? getOptionModels().get(selectedPosition - 1) : null;
        setValue(selectedValue);
        isSelectionActuallyTriggeredByUser = false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void showFailedValidationState() {
        super.showFailedValidationState();

        if (getTitleTextView() == null) {
            // The shake on the spinner is used only when the row has no title text view.
            mSpinner.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.default_shake));
        }
    }

    /**
     * The adapter class for the spinner's selected and drop down views
     */
    private class OptionArrayAdapter<T> extends ArrayAdapter {
        public ListHelper.ItemDelegate<Object, String> itemTextConverter;
        public boolean alwaysShowEmptyValue;

        public OptionArrayAdapter() {
            super(null, 0);
        }

        public OptionArrayAdapter(boolean alwaysShowEmptyValue, Context context,
                                  int viewResourceId, T[] values,
                                  ListHelper.ItemDelegate<Object, String> itemTextConverter) {
            super(context, viewResourceId, android.R.id.text1, values);
            this.itemTextConverter = itemTextConverter;
            this.alwaysShowEmptyValue = alwaysShowEmptyValue;
        }

        /**
         * Rendering the dropdown items for spinner
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Without alwaysShowEmptyValue the sentinel's drop-down row is an empty View, which
            // still takes slot 0 so the positions stay aligned.
            if (position == 0 && !alwaysShowEmptyValue) {
                return new View(parent.getContext());
            }

            // Passing null instead of convertView inflates every row afresh, so the empty View
            // from position 0 is never reused as a row.
            View dropDownView = super.getDropDownView(position, null, parent);
            TextView textView = (TextView) dropDownView.findViewById(android.R.id.text1);

            if (itemTextConverter != null) {
                // The converter also receives the sentinel at position 0; if it returns empty
                // text, ArrayAdapter's toString label stays.
                String itemText = itemTextConverter.getItem(getItem(position));
                if (!TextUtils.isEmpty(itemText)) {
                    textView.setText(itemText);
                }
            }

            if (mDropDownItemDrawListener != null) {
                // Called after the text is set; the position counts the sentinel as 0.
                mDropDownItemDrawListener.onDropDownItemDraw(dropDownView, position);
            }

            return dropDownView;
        }

        /**
         * Rendering the selected view for spinner
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            if (itemTextConverter != null) {
                String itemText = itemTextConverter.getItem(getItem(position));
                if (!TextUtils.isEmpty(itemText)) {
                    textView.setText(itemText);
                }
            }

            // At position 0 with alwaysShowEmptyValue, the collapsed view is colored with
            // emptyValueColor, and selectedTitle, when set, replaces the converter's text.
            if (position == 0 && alwaysShowEmptyValue) {
                textView.setTextColor(emptyValueColor);
                if (mEmptyValue != null && mEmptyValue.selectedTitle != null) {
                    textView.setText(mEmptyValue.selectedTitle);
                }
            }

            return view;
        }
    }

    public boolean isMultiSelection() {
        return isMultiSelection;
    }

    public void setMultiSelection(boolean multiSelection) {
        isMultiSelection = multiSelection;
    }

    /**
     * This method determines whether the OptionFormItem should use the search dialog to search among the options
     * or the default spinner view if the options count is acceptable and a fragment manager is set
     *
     * @return Boolean
     */
    public boolean isSearchable() {
        // Needs both more than MAX_SPINNER_ITEMS_COUNT options and a fragment manager that is
        // still reachable.
        return getOptionModels().size() > MAX_SPINNER_ITEMS_COUNT && getFragmentManager() != null;
    }

    @Override
    public void onOptionSelected(Object selectedOption) {
        if(this.mValueTextView == null){
            return;
        }

        // The text shown is the option's toString, and the view is left unchanged when that text
        // is empty.
        String value = String.valueOf(selectedOption);
        setValue(selectedOption);

        if(!TextUtils.isEmpty(value)){
            mValueTextView.setText(value);
        }
    }

    @Override
    public void onObjectsSelected(List objects) {
        // Stores the list directly, skipping the overridden setValue, so the spinner is not set
        // again with the objects it has just reported.
        super.setValue(objects);
    }

    @Override
    public void onIndicesSelected(List<Integer> indices) {

    }

    public interface DropDownItemDrawListener {
        void onDropDownItemDraw(View dropDownItemView, int position);
    }
}
