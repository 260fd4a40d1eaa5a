/*
 * Edits four tip levels, numbered 1 to 4, each bound to its own form item in the layout together
 * with the fragment manager. Saving first runs validateItemValues; if that fails, nothing is
 * written and false is returned, otherwise each item's level is saved in order from 1 to 4. The
 * form does not take focus when the page is shown.
 */
package com.velmeren.UI.Modules.Settings.Detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBTip;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.Specific.TipLevelFormItem;

public class TipSettingsFragment extends SettingsSubPageFragment {

    private TipLevelFormItem mLevel1NumberItem;
    private TipLevelFormItem mLevel2NumberItem;
    private TipLevelFormItem mLevel3NumberItem;
    private TipLevelFormItem mLevel4NumberItem;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tip_settings, container, false);

        mLevel1NumberItem = view.findViewById(R.id.level1NumberItem);
        mLevel2NumberItem = view.findViewById(R.id.level2NumberItem);
        mLevel3NumberItem = view.findViewById(R.id.level3NumberItem);
        mLevel4NumberItem = view.findViewById(R.id.level4NumberItem);

        setUpTipLevelFormItem(mLevel1NumberItem, new DBTip.Level(1));
        setUpTipLevelFormItem(mLevel2NumberItem, new DBTip.Level(2));
        setUpTipLevelFormItem(mLevel3NumberItem, new DBTip.Level(3));
        setUpTipLevelFormItem(mLevel4NumberItem, new DBTip.Level(4));

        return view;
    }

    private void setUpTipLevelFormItem(TipLevelFormItem item, DBTip.Level level) {
        item.setTipLevel(level);
        item.setFragmentManager(getFragmentManager());
    }

    @Override
    protected boolean onSave() {
        // Validation runs before any level is written, so a failure leaves all four levels
        // unsaved.
        if(!validateItemValues()) {
            return false;
        }

        saveTipLevelOfItem(mLevel1NumberItem);
        saveTipLevelOfItem(mLevel2NumberItem);
        saveTipLevelOfItem(mLevel3NumberItem);
        saveTipLevelOfItem(mLevel4NumberItem);
        return true;
    }

    private void saveTipLevelOfItem(TipLevelFormItem item) {
        DBTip.Level itemLevel = item.getTipLevel();
        // An item whose level is null is skipped, and the save still goes on to the remaining
        // items.
        if(itemLevel != null) {
            itemLevel.save();
        }
    }

    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }

}
