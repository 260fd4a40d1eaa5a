/*
 * Manages the InputFilter array of an EditText. applyFilter swaps in a filter by class and keeps
 * the rest. validateValue runs a value through the first ValueInputFilter attached to the field,
 * so text set in code can be cleaned the same way typed text is.
 */
package com.velmeren.Helpers.Input;

import android.text.InputFilter;
import android.widget.EditText;

import com.velmeren.isskit.Helpers.ListHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InputFilterHelper {
    // Replaces any existing filter of the same class with the given one
    public static <T extends InputFilter> void applyFilter(EditText editText, T filter) {
        // A null EditText is ignored without error.
        if (editText == null) {
            return;
        }

        InputFilter[] inputFilters = editText.getFilters();
        List<InputFilter> filters = new ArrayList<>();

        for (InputFilter inputFilter : inputFilters) {
            // isInstance also matches subclasses of the new filter's class, so those are dropped
            // too. The new filter is appended last and runs after the kept ones.
            if (!filter.getClass().isInstance(inputFilter)) {
                filters.add(inputFilter);
            }
        }
        filters.add(filter);

        editText.setFilters(filters.toArray(new InputFilter[0]));
    }

    public static String validateValue(EditText editText, String value) {
        ValueInputFilter moneyFilter = (ValueInputFilter) ListHelper.firstOrDefault(Arrays.asList(editText.getFilters()), new ListHelper.ItemDelegate<InputFilter, Boolean>() {
            @Override
            public Boolean getItem(InputFilter item) {
                return item instanceof ValueInputFilter;
            }
        });

        // If the field has no ValueInputFilter, the value comes back unchanged.
        if (moneyFilter != null) {
            return moneyFilter.validateValue(value);
        }

        return value;
    }
}
