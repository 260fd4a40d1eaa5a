package com.velmeren.UI.RootPage.Info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.Calendar;

public class AboutDialog extends PopupFragment {

    @Override
    protected boolean setSpecificSize(Window window)
    {
        float density = getActivity().getResources().getDisplayMetrics().density;
        // The width is 600 density-independent pixels turned into real pixels, so a screen with
        // density 2.0 gets a 1200 px wide window.
        window.setLayout((int) (density * 600), WindowManager.LayoutParams.WRAP_CONTENT);
        return true;
    }

    public AboutDialog() {
        setCancelable(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about_dialog, container, false);

        // All three views must exist in fragment_about_dialog, or the setText calls below throw.
        TextView versionTextView = (TextView) rootView.findViewById(R.id.versionTextView);
        TextView titleTextView = (TextView) rootView.findViewById(R.id.titleTextView);
        TextView flavorNameTextView = (TextView) rootView.findViewById(R.id.flavorName);

        String version = LocalizationManager.getString(R.string.version,
        LocalizationManager.getAppVersion(),
        LocalizationManager.getAppBuild());
        versionTextView.setText(version);

        final String title = LocalizationManager.getString(R.string.login_copyright);
        final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        titleTextView.setText(String.format(title, currentYear) );
        flavorNameTextView.setText(Settings.appConfigName());

        return rootView;
    }
}
