/*
 * Shows a search field above a list of option models: typing filters the list and tapping a row
 * passes that row's model to the listener. The title, value, models and row layout are plain
 * fields that onCreateView reads once, so they must be set before the view is created. The title
 * becomes the search hint, and the current value is used only to scroll the list to its row.
 */
package com.velmeren.UI.Shared.Forms.Specific.Helpers.OptionFormItem;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.List;

public class OptionFormItemSearchFragment extends ICFragment {

    private EventListener mListener;
    private int mSearchItemLayoutRes;
    private Object mValue;
    private String mTitle;
    private List mOptionModels;

    @Override
    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        this.mListener = listener;
    }

    public int getSearchItemLayoutRes() {
        return mSearchItemLayoutRes;
    }

    public void setSearchItemLayoutRes(int mSearchItemLayoutRes) {
        this.mSearchItemLayoutRes = mSearchItemLayoutRes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.option_form_item_search_fragment, container, false);

        EditText searchEditText = view.findViewById(R.id.edit_text);
        ListView listView = view.findViewById(R.id.list_view);

        // The title is parsed as HTML and turned back into a string, so markup tags don't appear
        // in the hint.
        searchEditText.setHint(String.valueOf(Html.fromHtml(getTitle())));
        searchEditText.clearFocus();

        // ArrayAdapter with only a resource id needs the row layout to be a TextView, and it shows
        // and filters each model by its toString.
        final ArrayAdapter adapter = new ArrayAdapter(getActivity(),
                mSearchItemLayoutRes, getOptionModels());

        listView.setAdapter(adapter);
        // indexOf matches the current value by equals to choose the row to scroll to.
        listView.setSelection(getOptionModels().indexOf(getValue()));

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ArrayAdapter's filter runs on each keystroke against the full original list, not
                // the previous result. It keeps rows whose text, or any word in it, starts with
                // the typed prefix.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem reads the filtered list, so the position maps to the visible row rather
                // than to the index in the option models.
                if (mListener != null) {
                    mListener.onOptionSelected(adapter.getItem(position));
                }
            }
        });

        return view;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public List getOptionModels() {
        return mOptionModels;
    }

    public void setOptionModels(List models) {
        this.mOptionModels = models;
    }

    public Object getValue() {
        return mValue;
    }

    public void setValue(Object value) {
        this.mValue = value;
    }

    public interface EventListener extends ICFragment.EventListener {
        void onOptionSelected(Object model);
    }
}
