/*
 * Puts a module's page on screen by replacing whatever the root activity's detail container holds
 * with the module's cached fragment.
 */
package com.velmeren.Configuration;

import android.app.FragmentManager;

import com.velmeren.R;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.RootPage.RootActivity;

import java.util.Map;

public class ReplaceModule extends Module {

    public ReplaceModule(Type type, Class<? extends ModuleDetailFragment> fragmentClass, int descriptionKeyId, int iconResourceId) {
        super(type, fragmentClass, descriptionKeyId, iconResourceId);
    }

    @Override
    public void showModuleFragmentInRootActivity(RootActivity rootActivity, Map<String, Object> userInfo) {
        FragmentManager fm = rootActivity.getFragmentManager();
        ModuleDetailFragment modeleDetailFragment = this.getModulePageFragment();
        fm.beginTransaction()
                .replace(R.id.module_detail_container, modeleDetailFragment)
                .commit();
        // Runs the commit at once so the fragment is attached before processInfoForPage; a null or
        // empty userInfo skips that call.
        fm.executePendingTransactions();
        if (userInfo != null && !userInfo.isEmpty()) {
            modeleDetailFragment.processInfoForPage(userInfo);
        }
    }
}
