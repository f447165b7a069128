/*
 * Shows two color samples side by side, converts each into several color notations, and reports
 * the delta-E difference between them. Tapping a swatch opens a popup menu that switches to a
 * scan, manual entry or saved-list screen and records the tapped swatch in pendingView. When the
 * fragment resumes, it reads the chosen color from the "selected_color" shared preference, clears
 * it, and fills that slot. updateSwatch paints the swatch and calls showColorValues, whose
 * per-model methods write six shared text fields; fillColorValues turns those fields into rows,
 * using the order and selection loaded by loadPreferences. Once both slots hold a sample,
 * toCompareColor turns each into Lab strings and showDeltaE prints both distances.
 */
package com.zenvetra.nixsensor.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.zenvetra.nixsensor.BaseActivity;
import com.zenvetra.nixsensor.R;
import com.zenvetra.nixsensor.util.AnalyticsTracker;
import com.zenvetra.nixsensor.util.CmykConverter;
import com.zenvetra.nixsensor.util.ColorConverter;
import com.zenvetra.nixsensor.util.ColorMath;
import com.zenvetra.nixsensor.util.ColorSample;
import com.zenvetra.nixsensor.util.ColorSample.ColorModel;
import com.zenvetra.nixsensor.util.ColorValues;
import com.zenvetra.nixsensor.util.LabColor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class CompareFragment extends android.support.v4.app.Fragment implements View.OnClickListener {
    /**
     * The left-hand sample. It is set from the "color1" argument in onAttach or from a pick for
     * the color1 swatch in onResume, and stays null until one of those happens.
     */
    ColorSample firstColor;
    /**
     * The right-hand sample, filled only through a pick in onResume. Delta-E is shown only once
     * both this and firstColor are non-null.
     */
    ColorSample secondColor;
    TextView illuminantText;
    TextView deltaEText;
    LinearLayout lab1Layout;
    LinearLayout lab2Layout;
    ImageView swatch1;
    ImageView swatch2;
    View colorValuesView;
    View rootView;
    /**
     * Scratch text for the six notations held in these six fields. Each show*Values method
     * overwrites all six before calling fillColorValues, so the fields only hold the sample shown
     * most recently, and a layout must be filled right after its own computation.
     */
    String rgbText;
    String cmykText;
    String hexText;
    String xyzText;
    String labText;
    String lchText;
    /**
     * The swatch that opened the color menu; its id tells onResume which slot the picked color
     * goes to. Null means no pick is awaited, and a stored pick is then cleared without being
     * applied.
     */
    View pendingView;
    /**
     * The notations the user chose to display. It is null until loadPreferences runs in the first
     * onCreateView, and fillColorValues depends on it being loaded first.
     */
    Set<String> shownModels;
    /**
     * Display order of the notation names, split from the "color_systems" preference. Names that
     * fillColorValues does not know produce no row.
     */
    ArrayList<String> colorOrder = new ArrayList<String>();
    /**
     * Kept so that showShowcase does not build a second overlay while this one is still showing.
     */
    ShowcaseView showcaseView;

    /**
     * Formats three numbers to one decimal each with US separators, joined by ", ", with a degree
     * sign after the last value only. For {52.0, 31.46, 210.0} it returns "52.0, 31.5, 210.0°".
     */
    private String formatTriplet(double[] values) {
        StringBuilder result = new StringBuilder();
        result.append(String.format(Locale.US, "%.1f", values[0]));
        result.append(", ");
        result.append(String.format(Locale.US, "%.1f", values[1]));
        result.append(", ");
        result.append(String.format(Locale.US, "%.1f", values[2]));
        result.append("\u00b0");
        return result.toString();
    }

    /**
     * Chooses the per-model formatter by the sample's model; any model other than HEX, CMYK or XYZ
     * is handled as Lab. Each branch fills the given layout and overwrites the shared text fields.
     */
    private void showColorValues(ColorSample sample, View layout) {
        if (sample.model == ColorModel.HEX) {
            showHexValues(sample, layout);
        } else if (sample.model == ColorModel.CMYK) {
            showCmykValues(sample, layout);
        } else if (sample.model == ColorModel.XYZ) {
            showXyzValues(sample, layout);
        } else {
            showLabValues(sample, layout);
        }
    }

    /**
     * Paints the swatch with the sample's color as an opaque ColorDrawable, then lists the
     * sample's notations in the layout that belongs to that swatch.
     */
    private void updateSwatch(ColorSample sample, ImageView swatch) {
        int color;
        if (sample.model == ColorModel.HEX) {
            // HEX samples hold the packed color; split it into its RGB channels
            int hex = Integer.parseInt(sample.values.first);
            sample.values.first = "" + Color.red(hex);
            sample.values.second = "" + Color.green(hex);
            sample.values.third = "" + Color.blue(hex);
            color = hex;
        } else if (sample.model == ColorModel.XYZ) {
            // fieldObserver is true when the sample's observer text equals the default observer
            // string; the converters receive it together with the sample's own illuminant.
            boolean fieldObserver = sample.observer.equals(getString(R.string.def_observer));
            ColorValues rgb = ColorConverter.xyzD50ToRgb(fieldObserver, sample.illuminant, Double.parseDouble(sample.values.first),
                    Double.parseDouble(sample.values.second), Double.parseDouble(sample.values.third));
            color = Color.argb(255, Integer.parseInt(rgb.first),
                    Integer.parseInt(rgb.second), Integer.parseInt(rgb.third));
        } else if (sample.model == ColorModel.CMYK) {
            // CMYK goes through cmykToRgb, which ignores the sample's observer and illuminant.
            ColorValues converted = cmykToRgb(sample);
            color = Color.argb(255, Integer.parseInt(converted.first),
                    Integer.parseInt(converted.second), Integer.parseInt(converted.third));
        } else {
            boolean fieldObserver = sample.observer.equals(getString(R.string.def_observer));
            ColorValues rgb = ColorConverter.labToRgb(fieldObserver, sample.illuminant, Double.parseDouble(sample.values.first),
                    Double.parseDouble(sample.values.second), Double.parseDouble(sample.values.third));
            color = Color.argb(255, Integer.parseInt(rgb.first),
                    Integer.parseInt(rgb.second), Integer.parseInt(rgb.third));
        }
        ColorDrawable cd = new ColorDrawable(color);
        swatch.setImageDrawable(cd);
        LinearLayout layout;
        // The swatch id picks the values layout: color1 maps to lab1Layout, and any other swatch
        // maps to lab2Layout.
        if (swatch.getId() == R.id.color1) {
            layout = lab1Layout;
        } else {
            layout = lab2Layout;
        }
        showColorValues(sample, layout);
    }

    /**
     * Returns RGB channel strings, through XYZ relative to D50. Empty CMYK components count as
     * zero, so a partly filled manual entry still yields a color.
     */
    private ColorValues cmykToRgb(ColorSample sample) {
        // empty CMYK components count as zero
        ColorValues xyz = CmykConverter.cmykToXyz(
                sample.values.first.isEmpty() ? 0 : Double.parseDouble(sample.values.first),
                sample.values.second.isEmpty() ? 0 : Double.parseDouble(sample.values.second),
                sample.values.third.isEmpty() ? 0 : Double.parseDouble(sample.values.third),
                sample.values.fourth.isEmpty() ? 0 : Double.parseDouble(sample.values.fourth));
        // The RGB step always passes true and the "D50" illuminant name, whatever the sample
        // carries, so a given CMYK entry yields the same RGB under any preference.
        return ColorConverter.xyzD50ToRgb(true, "D50",
                Double.parseDouble(xyz.first), Double.parseDouble(xyz.second),
                Double.parseDouble(xyz.third));
    }

    /**
     * Offers three sources for a color in a popup anchored on the tapped swatch. Each choice
     * stores the anchor in pendingView before switching screens, so the result can be routed when
     * this fragment resumes, and logs a COMPARE analytics event naming the source.
     */
    private void showColorMenu(final View anchor) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
        popupMenu.inflate(R.menu.color_selection_menu);
        popupMenu.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        android.support.v4.app.Fragment fragment = null;
                        Bundle args = new Bundle();
                        switch (item.getItemId()) {
                            case R.id.scan:
                                pendingView = anchor;
                                fragment = new ScanFragment();
                                // Every target screen gets "type" set to "selection"; the saved
                                // list also gets "data_type" set to "colors".
                                args.putString("type", "selection");
                                AnalyticsTracker.getInstance(getActivity()).sendEvent(AnalyticsTracker.AppSection.COMPARE.toString(), "SCAN", "", 0);
                                break;
                            case R.id.manual:
                                pendingView = anchor;
                                fragment = new ManualEntryFragment();
                                args.putString("type", "selection");
                                AnalyticsTracker.getInstance(getActivity()).sendEvent(AnalyticsTracker.AppSection.COMPARE.toString(), "MANUAL", "", 0);
                                break;
                            case R.id.saved:
                                pendingView = anchor;
                                fragment = new SelectionListFragment();
                                args.putString("type", "selection");
                                args.putString("data_type", "colors");
                                AnalyticsTracker.getInstance(getActivity()).sendEvent(AnalyticsTracker.AppSection.COMPARE.toString(), "SAVED", "", 0);
                                break;
                            // Any other item leaves fragment null, so no screen switch happens and
                            // pendingView keeps its value.
                            default:
                                break;
                        }
                        if (fragment != null) {
                            fragment.setArguments(args);
                            ((BaseActivity) getActivity()).switchFragment(fragment, 2);
                        }
                        return false;
                    }
                }
        );
        popupMenu.show();
    }

    /**
     * Treats the sample's values as XYZ. RGB and hex come from xyzD50ToRgb, and CMYK from the
     * unadapted input. The XYZ, Lab and LCh text comes from the adaptXyz result, so the XYZ shown
     * can differ from what was entered.
     */
    private void showXyzValues(ColorSample sample, View layout) {
        boolean fieldObserver = sample.observer.equals(getString(R.string.def_observer));
        ColorValues rgb = ColorConverter.xyzD50ToRgb(fieldObserver, sample.illuminant, Double.parseDouble(sample.values.first), Double.parseDouble(sample.values.second),
                Double.parseDouble(sample.values.third));
        rgbText = rgb.first + ", " + rgb.second + ", " + rgb.third;
        ColorValues cmyk = CmykConverter.xyzToCmyk(Double.parseDouble(sample.values.first), Double.parseDouble(sample.values.second),
                Double.parseDouble(sample.values.third));
        cmykText = cmyk.first + "%, " + cmyk.second + "%, " + cmyk.third + "%, " + cmyk.fourth + "%";
        // With alpha 255, Integer.toHexString always yields eight digits starting with "FF", so
        // replaceFirst strips just the alpha. RGB 18, 52, 86 gives "FF123456" and then "#123456".
        // The other formatters repeat this step.
        String hex = Integer.toHexString(Color.argb(255, Integer.parseInt(rgb.first),
                Integer.parseInt(rgb.second), Integer.parseInt(rgb.third))).toUpperCase(Locale.getDefault());
        hexText = "#" + hex.replaceFirst("FF", "");
        ColorValues xyz = ColorConverter.adaptXyz(fieldObserver, sample.illuminant, Double.parseDouble(sample.values.first),
                Double.parseDouble(sample.values.second), Double.parseDouble(sample.values.third));
        xyzText = String.format(Locale.US, "%.1f", Double.parseDouble(xyz.first)) + ", " + String.format(Locale.US, "%.1f", Double.parseDouble(xyz.second)) + ", " +
                String.format(Locale.US, "%.1f", Double.parseDouble(xyz.third));
        // Lab is computed from the adapted XYZ, not from the raw entry.
        ColorValues cielab = ColorConverter.xyzToLab(fieldObserver, sample.illuminant, Double.parseDouble(xyz.first),
                Double.parseDouble(xyz.second), Double.parseDouble(xyz.third));
        labText = String.format(Locale.US, "%.1f", Double.parseDouble(cielab.first)) + ", " + String.format(Locale.US, "%.1f", Double.parseDouble(cielab.second)) + ", " +
                String.format(Locale.US, "%.1f", Double.parseDouble(cielab.third));
        // LCh is derived from the unrounded Lab strings, so rounding happens only once, inside
        // formatTriplet.
        double[] lch = ColorMath.labToLch(new double[]{Double.parseDouble(cielab.first),
                Double.parseDouble(cielab.second), Double.parseDouble(cielab.third)});
        lchText = formatTriplet(lch);
        // The shared values area becomes visible the first time any sample is listed.
        colorValuesView.setVisibility(View.VISIBLE);
        fillColorValues((LinearLayout) layout);
    }

    /**
     * Reads which notations to show and in what order. When nothing is saved, every entry of the
     * color_systems array is shown, and the order is the array joined by colons, so ["RGB", "HEX",
     * "XYZ"] becomes "RGB:HEX:XYZ".
     */
    private void loadPreferences() {
        Set<String> defaultSet = new HashSet<String>();
        String[] systems = getActivity().getResources().getStringArray(R.array.color_systems);
        String defaultOrder = "";
        for (String name : systems) {
            // The first name starts the string, so no leading colon appears.
            if (defaultOrder.isEmpty()) defaultOrder = name;
            else defaultOrder += ":" + name;
            defaultSet.add(name);
        }
        shownModels = PreferenceManager.getDefaultSharedPreferences(getActivity()).getStringSet("show_color", defaultSet);
        String orderStr = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("color_systems", defaultOrder);
        // The stored order string must use ':' between names, matching the default built above.
        String[] orderValues = orderStr.split(":");
        // The list is cleared before refilling, so a second call does not append duplicates.
        colorOrder.clear();
        for (String order : orderValues) {
            colorOrder.add(order);
        }
    }

    /**
     * Expects values already split into decimal RGB channel strings by updateSwatch. XYZ comes
     * from rgbToXyz, and Lab from that same XYZ.
     */
    private void showHexValues(ColorSample sample, View layout) {
        ColorValues rgb = sample.values;
        rgbText = rgb.first + ", " + rgb.second + ", " + rgb.third;
        String hex = Integer.toHexString(Color.argb(255, Integer.parseInt(rgb.first),
                Integer.parseInt(rgb.second), Integer.parseInt(rgb.third))).toUpperCase(Locale.getDefault());
        hexText = "#" + hex.replaceFirst("FF", "");
        boolean fieldObserver = sample.observer.equals(getString(R.string.def_observer));
        ColorValues xyz = ColorConverter.rgbToXyz(fieldObserver, sample.illuminant, Double.parseDouble(rgb.first),
                Double.parseDouble(rgb.second), Double.parseDouble(rgb.third));
        xyzText = String.format(Locale.US, "%.1f", Double.parseDouble(xyz.first)) + ", " + String.format(Locale.US, "%.1f", Double.parseDouble(xyz.second)) + ", " +
                String.format(Locale.US, "%.1f", Double.parseDouble(xyz.third));
        // CMYK is derived from a separate adaptXyzAlternate result, not from the XYZ text shown above.
        ColorValues cmykXyz = ColorConverter.adaptXyzAlternate(fieldObserver, sample.illuminant, Double.parseDouble(xyz.first),
                Double.parseDouble(xyz.second), Double.parseDouble(xyz.third));
        ColorValues cmyk = CmykConverter.xyzToCmyk(Double.parseDouble(cmykXyz.first), Double.parseDouble(cmykXyz.second),
                Double.parseDouble(cmykXyz.third));
        cmykText = cmyk.first + "%, " + cmyk.second + "%, " + cmyk.third + "%, " + cmyk.fourth + "%";
        ColorValues cielab = ColorConverter.xyzToLab(fieldObserver, sample.illuminant, Double.parseDouble(xyz.first),
                Double.parseDouble(xyz.second), Double.parseDouble(xyz.third));
        labText = String.format(Locale.US, "%.1f", Double.parseDouble(cielab.first)) + ", " + String.format(Locale.US, "%.1f", Double.parseDouble(cielab.second)) + ", " +
                String.format(Locale.US, "%.1f", Double.parseDouble(cielab.third));
        double[] lch = ColorMath.labToLch(new double[]{Double.parseDouble(cielab.first),
                Double.parseDouble(cielab.second), Double.parseDouble(cielab.third)});
        lchText = formatTriplet(lch);
        colorValuesView.setVisibility(View.VISIBLE);
        fillColorValues((LinearLayout) layout);
    }

    /**
     * Shows the preferred illuminant and observer, falling back to the default strings when unset,
     * as "<illuminant label>: <value> <observer label>: <value>". It then sets the action bar to
     * standard navigation with an up arrow and the compare title. It runs on each onCreateView,
     * including when the cached view is reused, so a changed preference is shown when the view
     * returns.
     */
    private void updateHeader() {
        String obs = getString(R.string.observer);
        String ill = getString(R.string.illuminant);
        String selectedIlluminant = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("illuminant", getString(R.string.def_illuminant));
        String selectedIlluminantLabText = ill + ": " + selectedIlluminant;
        String selectedObserver = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("observer", getString(R.string.def_observer));
        String selectedObserverLabText = obs + ": " + selectedObserver;
        illuminantText.setText(selectedIlluminantLabText + " " + selectedObserverLabText);
        final ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getString(R.string.compare));
    }

    /**
     * All four components are parsed directly here, so each must be a number string; only
     * cmykToRgb treats empty ones as zero. RGB here uses the sample's own observer and illuminant,
     * unlike cmykToRgb.
     */
    private void showCmykValues(ColorSample sample, View layout) {
        ColorValues cmykXyz = CmykConverter.cmykToXyz(Double.parseDouble(sample.values.first), Double.parseDouble(sample.values.second),
                Double.parseDouble(sample.values.third), Double.parseDouble(sample.values.fourth));
        boolean fieldObserver = sample.observer.equals(getString(R.string.def_observer));
        ColorValues rgb = ColorConverter.xyzD50ToRgb(fieldObserver, sample.illuminant, Double.parseDouble(cmykXyz.first), Double.parseDouble(cmykXyz.second),
                Double.parseDouble(cmykXyz.third));
        rgbText = rgb.first + ", " + rgb.second + ", " + rgb.third;
        String hex = Integer.toHexString(Color.argb(255, Integer.parseInt(rgb.first),
                Integer.parseInt(rgb.second), Integer.parseInt(rgb.third))).toUpperCase(Locale.getDefault());
        hexText = "#" + hex.replaceFirst("FF", "");
        ColorValues xyz = ColorConverter.adaptXyz(fieldObserver, sample.illuminant, Double.parseDouble(cmykXyz.first),
                Double.parseDouble(cmykXyz.second), Double.parseDouble(cmykXyz.third));
        xyzText = String.format(Locale.US, "%.1f", Double.parseDouble(xyz.first)) + ", " + String.format(Locale.US, "%.1f", Double.parseDouble(xyz.second)) + ", " +
                String.format(Locale.US, "%.1f", Double.parseDouble(xyz.third));
        // The CMYK text is rebuilt from the entered fractions rather than converted back: 0.25, 0,
        // 0.5, 0.1 gives "25%, 0%, 50%, 10%".
        cmykText = String.format(Locale.CANADA, "%.0f%%, %.0f%%, %.0f%%, %.0f%%",
                Double.parseDouble(sample.values.first) * 100,
                Double.parseDouble(sample.values.second) * 100,
                Double.parseDouble(sample.values.third) * 100,
                Double.parseDouble(sample.values.fourth) * 100);
        ColorValues cielab = ColorConverter.xyzToLab(fieldObserver, sample.illuminant, Double.parseDouble(xyz.first), Double.parseDouble(xyz.second),
                Double.parseDouble(xyz.third));
        labText = String.format(Locale.US, "%.1f", Double.parseDouble(cielab.first)) + ", " + String.format(Locale.US, "%.1f", Double.parseDouble(cielab.second)) + ", " +
                String.format(Locale.US, "%.1f", Double.parseDouble(cielab.third));
        double[] lch = ColorMath.labToLch(new double[]{Double.parseDouble(cielab.first),
                Double.parseDouble(cielab.second), Double.parseDouble(cielab.third)});
        lchText = formatTriplet(lch);
        colorValuesView.setVisibility(View.VISIBLE);
        fillColorValues((LinearLayout) layout);
    }

    /**
     * Builds the tutorial overlay pointing at the second swatch unless one is already showing;
     * singleShot with id 4 lets the library show it only once. The button sits at the bottom right
     * with a 15 dp margin converted to pixels, 30 px at density 2.0.
     */
    private void showShowcase() {
        if (showcaseView == null || !showcaseView.isShowing()) {
            showcaseView = new ShowcaseView.Builder(getActivity(), true)
                    .setTarget(new com.github.amlcurran.showcaseview.targets.ViewTarget(swatch2))
                    .setContentTitle(R.string.showcase_compare)
                    .setContentText(R.string.showcase_compare_detail)
                    .setStyle(R.style.CustomShowcaseTheme2)
                    .singleShot(4L)
                    .build();
            showcaseView.setBlocksTouches(true);
            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            final float scale = getResources().getDisplayMetrics().density;
            int margin = (int) (15 * scale);
            // Without a permanent menu key, the bottom margin is four times the base: 120 px
            // instead of 30 at density 2.0.
            if (ViewConfiguration.get(getActivity()).hasPermanentMenuKey()) {
                lps.setMargins(margin, margin * 2, margin, margin);
            } else {
                lps.setMargins(margin, margin * 2, margin, margin * 4);
            }
            showcaseView.setButtonPosition(lps);
        }
    }

    /**
     * Treats the sample's values as Lab. The Lab and LCh text come straight from the entered
     * numbers. XYZ from labToXyz feeds xyzToRgbClamped for RGB and hex, and adaptXyzAlternate for
     * CMYK.
     */
    private void showLabValues(ColorSample sample, View layout) {
        boolean fieldObserver = sample.observer.equals(getString(R.string.def_observer));
        ColorValues xyz = ColorConverter.labToXyz(fieldObserver, sample.illuminant, Double.parseDouble(sample.values.first),
                Double.parseDouble(sample.values.second), Double.parseDouble(sample.values.third));
        xyzText = String.format(Locale.US, "%.1f", Double.parseDouble(xyz.first)) + ", " + String.format(Locale.US, "%.1f", Double.parseDouble(xyz.second)) + ", " +
                String.format(Locale.US, "%.1f", Double.parseDouble(xyz.third));
        labText = String.format(Locale.US, "%.1f", Double.parseDouble(sample.values.first)) + ", " + String.format(Locale.US, "%.1f", Double.parseDouble(sample.values.second)) + ", " +
                String.format(Locale.US, "%.1f", Double.parseDouble(sample.values.third));
        ColorValues rgb = ColorConverter.xyzToRgbClamped(fieldObserver, sample.illuminant, Double.parseDouble(xyz.first),
                Double.parseDouble(xyz.second), Double.parseDouble(xyz.third));
        rgbText = rgb.first + ", " + rgb.second + ", " + rgb.third;
        ColorValues cmykXyz = ColorConverter.adaptXyzAlternate(fieldObserver, sample.illuminant, Double.parseDouble(xyz.first),
                Double.parseDouble(xyz.second), Double.parseDouble(xyz.third));
        ColorValues cmyk = CmykConverter.xyzToCmyk(Double.parseDouble(cmykXyz.first), Double.parseDouble(cmykXyz.second),
                Double.parseDouble(cmykXyz.third));
        cmykText = cmyk.first + "%, " + cmyk.second + "%, " + cmyk.third + "%, " + cmyk.fourth + "%";
        String hex = Integer.toHexString(Color.argb(255, Integer.parseInt(rgb.first),
                Integer.parseInt(rgb.second), Integer.parseInt(rgb.third))).toUpperCase(Locale.getDefault());
        hexText = "#" + hex.replaceFirst("FF", "");
        double[] lch = ColorMath.labToLch(new double[]{Double.parseDouble(sample.values.first),
                Double.parseDouble(sample.values.second), Double.parseDouble(sample.values.third)});
        lchText = formatTriplet(lch);
        colorValuesView.setVisibility(View.VISIBLE);
        fillColorValues((LinearLayout) layout);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pick is handed over through the "selected_color" shared preference and erased at once
        // with commit, so each pick is consumed only once. A resume with nothing new finds the
        // empty default and only runs showShowcase.
        String colorStr = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("selected_color", "");
        if (!colorStr.isEmpty()) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("selected_color", "").commit();
            // The pick, already erased, is applied only if a swatch is waiting for it.
            if (pendingView != null) {
                ColorSample cs = null;
                ImageView swatch;
                // A pick for the color1 swatch replaces firstColor; any other anchor fills
                // secondColor.
                if (pendingView.getId() == R.id.color1) {
                    firstColor = ColorSample.parse(colorStr);
                    cs = firstColor;
                    swatch = swatch1;
                } else {
                    secondColor = ColorSample.parse(colorStr);
                    cs = secondColor;
                    swatch = swatch2;
                }
                updateSwatch(cs, swatch);
                // Both slots are listed again because the shared text fields hold only the last
                // computation. Each sample is then turned into Lab, and the two distances are
                // shown.
                if (firstColor != null && secondColor != null) {
                    showColorValues(firstColor, lab1Layout);
                    showColorValues(secondColor, lab2Layout);
                    ColorValues compareFrom = toCompareColor(firstColor);
                    ColorValues compareTo = toCompareColor(secondColor);
                    showDeltaE(compareFrom, compareTo);
                }
                // Clearing pendingView means that a later stored pick without a new menu choice is
                // dropped.
                pendingView = null;
            }
        }
        // Runs on every resume; showShowcase itself skips building while an overlay is showing.
        showShowcase();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is built once and cached in rootView, so listeners, preferences and the
        // argument color are set up only on the first call. Later calls reuse the tree and refresh
        // only the header.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.single_comparision_poly_layout, null);
            deltaEText = (TextView) rootView.findViewById(R.id.compare);
            colorValuesView = rootView.findViewById(R.id.color_values);
            lab1Layout = (LinearLayout) rootView.findViewById(R.id.lab1);
            lab2Layout = (LinearLayout) rootView.findViewById(R.id.lab2);
            swatch1 = (ImageView) rootView.findViewById(R.id.color1);
            swatch1.setOnClickListener(this);
            swatch2 = (ImageView) rootView.findViewById(R.id.color2);
            swatch2.setOnClickListener(this);
            illuminantText = (TextView) rootView.findViewById(R.id.illuminent);
            // Preferences load before updateSwatch because fillColorValues reads colorOrder and
            // shownModels.
            loadPreferences();
            // firstColor may already be set from the "color1" argument read in onAttach, which the
            // fragment lifecycle runs before onCreateView.
            if (firstColor != null) {
                updateSwatch(firstColor, swatch1);
            }
        }
        updateHeader();
        return rootView;
    }

    /**
     * Returns the sample as Lab strings for the delta-E step. HEX and CMYK go through RGB,
     * rgbToXyz and xyzToLab; XYZ goes through adaptXyz and xyzToLab. Any other model is taken as
     * Lab, and its own values object is returned.
     */
    ColorValues toCompareColor(ColorSample sample) {
        if (sample.model == ColorModel.HEX || sample.model == ColorModel.CMYK) {
            ColorValues rgb;
            if (sample.model == ColorModel.CMYK) {
                rgb = cmykToRgb(sample);
            } else {
                // HEX values are read as RGB channels, which holds only after updateSwatch has
                // split the packed color.
                rgb = sample.values;
            }
            boolean fieldObserver = sample.observer.equals(getString(R.string.def_observer));
            ColorValues xyz = ColorConverter.rgbToXyz(fieldObserver, sample.illuminant, Double.parseDouble(rgb.first),
                    Double.parseDouble(rgb.second), Double.parseDouble(rgb.third));
            return ColorConverter.xyzToLab(fieldObserver, sample.illuminant, Double.parseDouble(xyz.first),
                    Double.parseDouble(xyz.second), Double.parseDouble(xyz.third));
        } else if (sample.model == ColorModel.XYZ) {
            boolean fieldObserver = sample.observer.equals(getString(R.string.def_observer));
            ColorValues xyz = ColorConverter.adaptXyz(fieldObserver, sample.illuminant, Double.parseDouble(sample.values.first), Double.parseDouble(sample.values.second), Double.parseDouble(sample.values.third));
            return ColorConverter.xyzToLab(fieldObserver, sample.illuminant, Double.parseDouble(xyz.first), Double.parseDouble(xyz.second), Double.parseDouble(xyz.third));
        }
        return sample.values;
    }

    @Override
    public void onAttach(Activity activity) {
        // Reads an optional starting color for the first slot from the "color1" argument; a
        // missing or empty value leaves firstColor as it was.
        super.onAttach(activity);
        Bundle b = getArguments();
        if (b != null) {
            String colorStr = b.getString("color1", "");
            if (!colorStr.isEmpty()) {
                firstColor = ColorSample.parse(colorStr);
            }
        }
    }

    /**
     * Rebuilds the rows of one layout from the shared text fields. It walks colorOrder, and a name
     * gets a row only if it is one of the six known notations and is also in shownModels. With
     * order "HEX:RGB" and only RGB shown, a single "RGB:" row appears.
     */
    void fillColorValues(LinearLayout layout) {
        // Old rows are removed first, so repeated calls replace the rows rather than append to
        // them.
        layout.removeAllViews();
        for (String type : colorOrder) {
            String text = "";
            if (type.equals("RGB") && shownModels.contains("RGB")) {
                text = rgbText;
            } else if (type.equals("HEX") && shownModels.contains("HEX")) {
                text = hexText;
            } else if (type.equals("XYZ") && shownModels.contains("XYZ")) {
                text = xyzText;
            } else if (type.equals("CMYK") && shownModels.contains("CMYK")) {
                text = cmykText;
            } else if (type.equals("CIELAB") && shownModels.contains("CIELAB")) {
                text = labText;
            } else if (type.equals("LCH(ab)") && shownModels.contains("LCH(ab)")) {
                text = lchText;
            }
            // Names that match no branch leave text empty and get no row.
            if (!text.isEmpty()) {
                View labView = LayoutInflater.from(getActivity()).inflate(R.layout.compare_screen_text, null);
                TextView labHeader = (TextView) labView.findViewById(R.id.header);
                labHeader.setText(type + ":");
                TextView labValue = (TextView) labView.findViewById(R.id.lab_value);
                labValue.setText(text);
                layout.addView(labView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Parses both Lab triples and shows the results of deltaE2000 and deltaE76 on two lines, each
     * to two decimals, e.g. "Delta-E2000: 1.23" above "Delta-E76: 2.50".
     */
    void showDeltaE(ColorValues compareFrom, ColorValues compareTo) {
        LabColor lab1 = new LabColor(Double.parseDouble(compareFrom.first),
                Double.parseDouble(compareFrom.second), Double.parseDouble(compareFrom.third));
        LabColor lab2 = new LabColor(Double.parseDouble(compareTo.first),
                Double.parseDouble(compareTo.second), Double.parseDouble(compareTo.third));
        double deltaE2000 = ColorConverter.deltaE2000(lab1, lab2);
        double deltaE76 = ColorConverter.deltaE76(lab1, lab2);
        deltaEText.setText("Delta-E2000: " + String.format(Locale.US, "%.2f", deltaE2000) +
                "\nDelta-E76: " + String.format(Locale.US, "%.2f", deltaE76));
    }

    @Override
    public void onClick(View v) {
        // Both swatches open the source menu anchored on the tapped view, whose id later decides
        // which slot receives the pick; other ids are ignored.
        switch (v.getId()) {
            case R.id.color1:
            case R.id.color2:
                showColorMenu(v);
                break;
        }
    }
}
