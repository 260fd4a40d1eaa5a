/*
 * Extracts breed, official breed and weight from a map of custom customer fields by matching words
 * in each key, and joins them into one display description.
 */
package com.velmeren.Helpers;

import android.text.TextUtils;

import com.velmeren.isskit.Helpers.ListHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomerAttributes {
    private String officialBreed;
    private String breed;
    private String weight;

    public CustomerAttributes(Map<String, String> custom) {
        if (custom == null || custom.isEmpty()) {
            return;
        }
        // Entries with empty values are skipped; if several keys match the same attribute,
        // whichever the map iterates last wins.
        for (Map.Entry<String, String> entry : custom.entrySet()) {
            String value = entry.getValue();
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            String key = entry.getKey();
            // Splitting on non-alphanumeric runs lets a key like official_breed or dog weight
            // match on the whole word; matching is case-sensitive, so Breed is not found.
            String[] split = key.split("[^a-zA-Z0-9]+");
            for (String s : split) {
                if ("breed".equals(s)) {
                    if (key.contains("official")) {
                        officialBreed = value;
                    } else {
                        breed = value;
                    }
                } else if ("weight".equals(s)) {
                    // Weight is stored already suffixed, e.g. value 40 becomes 40 lbs.
                    weight = String.format("%s lbs", value);
                }
            }
        }
    }

    public String getOfficialBreed() {
        return officialBreed == null ? "" : officialBreed;
    }

    public String getBreed() {
        return breed == null ? "" : breed;
    }

    public String getWeight() {
        return weight == null ? "" : weight;
    }

    public String getDescription() {
        List<String> args = new ArrayList<>();
        String breed = getBreed();
        String weight = getWeight();
        String officialBreed = getOfficialBreed();
        if (!breed.isEmpty()) {
            args.add(breed);
        }
        if (!officialBreed.isEmpty()) {
            args.add(officialBreed);
        }
        if (!weight.isEmpty()) {
            args.add(getWeight());
        }
        // Order is breed, official breed, weight, with empty parts omitted, e.g. Lab / 40 lbs.
        return ListHelper.join(args, " / ");
    }
}
