/*
 * Displays a fixed regulatory HTML page from the app's assets in a WebView and sets the hosting
 * activity's action bar to a standard, up-enabled state titled with the regulatory info string.
 * The page is loaded before the action bar is configured, and the host activity must be a
 * BaseActivity.
 */
package com.zenvetra.nixsensor.fragment;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenvetra.nixsensor.BaseActivity;
import com.zenvetra.nixsensor.R;

/**
 * This fragment shows the fcc statements.
 */
public class RegulatoryInfoFragment extends android.support.v4.app.Fragment {

    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // No parent is passed, so nothing is attached here; the returned view is attached by the
        // fragment manager.
        rootView = inflater.inflate(R.layout.web_view, null);

        WebView web = (WebView) rootView.findViewById(R.id.web_view);
        // Unlike the disclaimers page, this path is fixed and does not vary by resource
        // configuration.
        web.loadUrl("file:///android_asset/fcc/fcc.html");

        setupActionBar();

        return rootView;
    }

    private void setupActionBar() {
        // The cast throws if the host activity is not a BaseActivity.
        ActionBar ab = ((BaseActivity) getActivity()).getSupportActionBar();
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(true);
        ab.setTitle(getString(R.string.regulatory_info));
    }

}
