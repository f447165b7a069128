/*
 * Displays a legal page bundled in the app's assets inside a WebView, then sets the hosting
 * activity's action bar to a standard, up-enabled, titled state. onCreateView loads the page first
 * and configures the action bar second, so the host activity must be a BaseActivity.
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
 * This fragment shows the legal disclaimers page.
 */
public class DisclaimersFragment extends android.support.v4.app.Fragment {

    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, so the view is not attached here; the fragment manager attaches
        // the returned view itself.
        rootView = inflater.inflate(R.layout.web_view, null);

        WebView web = (WebView) rootView.findViewById(R.id.web_view);
        // The file name comes from a string resource, so each resource configuration can point at
        // its own page in the legal asset folder.
        web.loadUrl("file:///android_asset/legal/" + getString(R.string.legal_page_name));

        setupActionBar();

        return rootView;
    }

    private void setupActionBar() {
        // The cast fails with a ClassCastException if the host activity is not a BaseActivity.
        ActionBar ab = ((BaseActivity) getActivity()).getSupportActionBar();
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(true);
        ab.setTitle(getString(R.string.disclaimers));
    }

}
