/*
 * Shows a modifier's choices as a tappable list and reports the picked choice to the listener. The
 * choices come from the modifier option's comma-separated options text, with a localized "none"
 * row placed first. Tapping that row reports null, and any other row reports its own text. The
 * list is rebuilt by invalidateView, which runs both when the modifier option is set and once the
 * view exists, so either call order works.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Attributes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.Menu.DBMenuModifierOption;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ModifierOptionsFragment extends ICFragment {

    public interface EventListener extends ICFragment.EventListener {
        void onOptionSelected(String selectedOption);
    }

    /**
     * Compared by exact string match against each row's text to pick the highlighted row; null
     * highlights no row.
     */
    private String mSelectedOption;
    private DBMenuModifierOption mModifierOption;

    private ListView mModifierOptionsListView;

    /**
     * Does not rebuild the list; the adapter reads this value each time it draws a row, so set it
     * before setModifierOption to have it shown on first display.
     */
    public void setSelectedOption(String mSelectedOption) {
        this.mSelectedOption = mSelectedOption;
    }

    public void setModifierOption(DBMenuModifierOption modifierOption) {
        this.mModifierOption = modifierOption;
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_modifier_options_list, container, false);

        mModifierOptionsListView = view.findViewById(R.id.modifier_options_list_view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        invalidateView();
    }

    private void invalidateView() {
        // Returns early until both the view and the data exist; the other caller runs the same
        // work later.
        if (getView() == null || mModifierOption == null) {
            return;
        }

        final List<String> options = new ArrayList<>();
        options.add(LocalizationManager.getString(R.string.none));
        // Splits on a comma followed by a space, e.g. "Rare, Medium" gives rows [none, Rare,
        // Medium]; a comma with no space after it stays inside one option.
        options.addAll(Arrays.asList(mModifierOption.options.split(", ")));

        final ModifiersAdapter modifiersAdapter = new ModifiersAdapter(options);
        mModifierOptionsListView.setAdapter(modifiersAdapter);
        mModifierOptionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is the added "none" entry and maps to null; in the example above, position
                // 2 reports "Medium".
                String selectedOption = position == 0 ? null : options.get(position);
                EventListener eventListener = getListener();

                if (eventListener != null) {
                    eventListener.onOptionSelected(selectedOption);
                }
            }
        });
    }

    @Override
    public EventListener getListener() {
        // Throws ClassCastException if the listener set on this fragment does not implement this
        // EventListener.
        return (EventListener) super.getListener();
    }

    public class ModifiersAdapter extends BaseAdapter {
        /**
         * Colors are read when the adapter is built, which only happens after the view exists.
         */
        int colorNormal = getActivity().getResources().getColor(R.color.ic_theme_default_text_color);
        int colorChecked = getActivity().getResources().getColor(R.color.ic_theme_accent_color);

        private final List<String> mOptions;

        public ModifiersAdapter(List<String> options) {
            mOptions = options;
        }

        @Override
        public int getCount() {
            return mOptions.size();
        }

        @Override
        public String getItem(int position) {
            return mOptions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = (convertView != null) ? convertView :
                    LayoutInflater.from(getActivity()).inflate(R.layout.item_modifier_option, parent, false);

            TextView textView = view.findViewById(R.id.name_text_view);
            View checkView = view.findViewById(R.id.check_view);

            String name = getItem(position);
            boolean isChecked = mSelectedOption != null && name.equals(mSelectedOption);

            textView.setText(name);
            textView.setTextColor(isChecked ? colorChecked : colorNormal);
            checkView.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);

            return view;

        }
    }
}
