/*
 * Converts a colour typed in one of four input modes (CIELAB, RGB, CMYK or a six-digit hex code,
 * chosen through a spinner) into text rows for RGB, HEX, XYZ, CMYK, CIELAB and LCH(ab). Each text
 * watcher calls its updateFrom method, which sets currentColor and the swatch image, then passes
 * buildSample() to showByModel. showByModel picks a showXxxResults method; each one fills the six
 * shared result strings and has addResultViews rebuild the rows, ordered and filtered by values
 * that loadOrderPrefs reads from preferences. Input filters limit what each field accepts while
 * typing. onResume schedules a delayed tip on the spinner, and that tip's listener can chain a
 * second tip on the action bar.
 */
package com.zenvetra.nixsensor.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.zenvetra.nixsensor.BaseActivity;
import com.zenvetra.nixsensor.R;
import com.zenvetra.nixsensor.util.CmykConverter;
import com.zenvetra.nixsensor.util.ColorConverter;
import com.zenvetra.nixsensor.util.ColorMath;
import com.zenvetra.nixsensor.util.ColorSample;
import com.zenvetra.nixsensor.util.ColorValues;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ColorConverterFragment extends android.support.v4.app.Fragment {

    /**
     * Spinner positions map to input modes through modeSelectedListener: 0 shows the Lab fields, 1
     * RGB, 2 CMYK, 3 hex. buildSample reads the same position to choose the sample model.
     */
    Spinner modeSpinner;
    EditText redInput;
    EditText greenInput;
    EditText blueInput;
    EditText cyanInput;
    EditText magentaInput;
    EditText yellowInput;
    EditText blackInput;
    EditText hexInput;
    EditText labLInput;
    EditText labAInput;
    EditText labBInput;
    /**
     * Each of these four containers holds one mode's input fields, and modeSelectedListener makes
     * exactly one of them visible for positions 0 to 3.
     */
    View rgbLayout;
    /**
     * Display order of the result rows, loaded from the color_systems preference.
     */
    ArrayList<String> orderedModels = new ArrayList<>();
    View cmykLayout;
    View htmlLayout;
    View labLayout;
    ImageView colorImage;
    LinearLayout valuesLayout;
    /**
     * The colour last shown in the swatch, with alpha forced to 255 by every updateFrom method.
     * buildSample reads its channels for the RGB and hex modes, and a mode change resets it to
     * white.
     */
    int currentColor = Color.WHITE;
    /**
     * The six result strings are shared state: every showXxxResults method assigns all six before
     * calling addResultViews, which is the only reader.
     */
    String rgbText;
    String cmykText;
    String hexText;
    String xyzText;
    String cielabText;
    String lchText;
    /**
     * Names of the result rows allowed to appear. addResultViews shows a row only when its name is
     * both in orderedModels and in this set.
     */
    Set<String> visibleModels;
    /**
     * Cached so onCreateView inflates and wires the layout only on its first call; later calls
     * reuse it.
     */
    View rootView;
    TextView illuminantText;
    ShowcaseView compareShowcase;
    ShowcaseView drawerShowcase;
    /**
     * Chains the tips: when the compare tip has finished hiding, the drawer tip follows only if
     * the "have_device" preference is stored as false. With the default true, no second tip is
     * shown.
     */
    com.github.amlcurran.showcaseview.OnShowcaseEventListener showcaseListener = new com.github.amlcurran.showcaseview.OnShowcaseEventListener() {
        @Override
        public void onShowcaseViewHide(ShowcaseView showcaseView) {

        }

        @Override
        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
            if (!PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getBoolean("have_device", true)) {
                showDrawerTip();
            }
        }

        @Override
        public void onShowcaseViewShow(ShowcaseView showcaseView) {

        }
    };
    /**
     * Switching modes changes only which input container is visible and resets the swatch. Typed
     * values and existing result rows stay as they were until a watcher fires again.
     */
    AdapterView.OnItemSelectedListener modeSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case 0:
                    rgbLayout.setVisibility(View.GONE);
                    cmykLayout.setVisibility(View.GONE);
                    htmlLayout.setVisibility(View.GONE);
                    labLayout.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    rgbLayout.setVisibility(View.VISIBLE);
                    cmykLayout.setVisibility(View.GONE);
                    htmlLayout.setVisibility(View.GONE);
                    labLayout.setVisibility(View.GONE);
                    break;
                case 2:
                    rgbLayout.setVisibility(View.GONE);
                    cmykLayout.setVisibility(View.VISIBLE);
                    htmlLayout.setVisibility(View.GONE);
                    labLayout.setVisibility(View.GONE);
                    break;
                case 3:
                    rgbLayout.setVisibility(View.GONE);
                    cmykLayout.setVisibility(View.GONE);
                    htmlLayout.setVisibility(View.VISIBLE);
                    labLayout.setVisibility(View.GONE);
                    break;
                // Positions past 3 leave the layouts, swatch and currentColor untouched.
                default:
                    return;
            }
            // After the reset, an RGB or hex sample built before any new input reads white, i.e.
            // 255, 255, 255.
            colorImage.setImageResource(R.drawable.ab_background_textured_example);
            currentColor = Color.WHITE;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Formats each value with one decimal, using Locale.US so the separator is always a dot, and
     * puts a degree sign after the third value only. For example, {52.34, 40.12, 123.456} gives
     * "52.3, 40.1, 123.5°".
     */
    private String formatTriple(final double[] triple) {
        return String.format(Locale.US, "%.1f", triple[0]) +
                ", " +
                String.format(Locale.US, "%.1f", triple[1]) +
                ", " +
                String.format(Locale.US, "%.1f", triple[2]) +
                "°";
    }

    /**
     * Dispatches on the sample's model. Any model other than HEX, CMYK or XYZ, LAB included, falls
     * through to showLabResults.
     */
    private void showByModel(ColorSample sample, View rootView) {
        if (sample.model == ColorSample.ColorModel.HEX) {
            showHexResults(sample, rootView);
        } else if (sample.model == ColorSample.ColorModel.CMYK) {
            showCmykResults(sample, rootView);
        } else if (sample.model == ColorSample.ColorModel.XYZ) {
            showXyzResults(sample, rootView);
        } else {
            showLabResults(sample, rootView);
        }
    }

    private void showCompareTip() {
        // The builder, resources and ViewConfiguration below all need getActivity(), so nothing is shown
        // while it is null.
        if (getActivity() == null) {
            return;
        }
        // A new tip is built only when none exists yet or the existing one fails isShowing().
        if (compareShowcase == null || !compareShowcase.isShowing()) {

            // Points the tip at the mode spinner. singleShot(5L) gives this tip its own shown-once
            // id, separate from the drawer tip's id 2.
            compareShowcase = new ShowcaseView.Builder(getActivity(), true)
                    .setTarget(new com.github.amlcurran.showcaseview.targets.ViewTarget(modeSpinner))
                    .setContentTitle(R.string.showcase_manul)
                    .setContentText(R.string.showcase_manul_detail)
                    .setStyle(R.style.CustomShowcaseTheme2)
                    .singleShot(5L)
                    .build();
            compareShowcase.setBlocksTouches(true);
            // Configure the Layout
            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The margin is 15 dp converted to pixels. At a density of 2.0 that is 30 px, giving a
            // 60 px top margin and a bottom margin of 30 px with a permanent menu key or 120 px
            // without one.
            int margin = (int) (getResources().getDisplayMetrics().density * 15);
            if (ViewConfiguration.get(getActivity()).hasPermanentMenuKey()) {
                lps.setMargins(margin, margin * 2, margin, margin);
            } else {
                lps.setMargins(margin, margin * 2, margin, margin * 4);
            }
            compareShowcase.setButtonPosition(lps);
            // Only this tip gets showcaseListener, so the drawer tip can follow the compare tip
            // but never the reverse.
            compareShowcase.setOnShowcaseEventListener(showcaseListener);
        }
    }

    /**
     * Builds the second tip on the first child of the activity's action_bar view group, with the
     * decor view as its parent. The getActivity() and isShowing() guards work as in
     * showCompareTip.
     */
    private void showDrawerTip() {
        if (getActivity() == null) {
            return;
        }
        if (drawerShowcase == null || !drawerShowcase.isShowing()) {
            // Needs the activity to contain a view with id action_bar that is a ViewGroup with at
            // least one child, because the target is that view's child at index 0.
            drawerShowcase = new ShowcaseView.Builder(getActivity(), true).useDecorViewAsParent()
                    .setTarget(new com.github.amlcurran.showcaseview.targets.ViewTarget(
                            ((ViewGroup) getActivity().findViewById(R.id.action_bar))
                                    .getChildAt(0)))
                            .setContentTitle(R.string.showcase_drawer)
                            .setContentText(R.string.showcase_drawer_detail)
                            .setStyle(R.style.CustomShowcaseTheme2).singleShot(2L)
                            .build();
            drawerShowcase.setBlocksTouches(true);
            // Configure the Layout
            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            int margin = (int) (getResources().getDisplayMetrics().density * 15);
            if (ViewConfiguration.get(getActivity()).hasPermanentMenuKey()) {
                lps.setMargins(margin, margin * 2, margin, margin);
            } else {
                lps.setMargins(margin, margin * 2, margin, margin * 4);
            }
            drawerShowcase.setButtonPosition(lps);
        }
    }

    /**
     * Reads the four CMYK fields as whole percentages and turns each into a fraction: "50" becomes
     * 0.5, and an empty field counts as 0. The fractions go through XYZ to an RGB swatch colour,
     * and the result rows are then rebuilt from a CMYK sample made by buildSample.
     */
    private void updateFromCmyk() {
        double cyan = 0;
        double magenta = 0;
        double yellow = 0;
        double black = 0;
        if (!cyanInput.getText().toString().isEmpty()) {
            cyan = ((double) Integer.parseInt(cyanInput.getText().toString()) / 100);
        }
        if (!magentaInput.getText().toString().isEmpty()) {
            magenta = ((double) Integer.parseInt(magentaInput.getText().toString()) / 100);
        }
        if (!yellowInput.getText().toString().isEmpty()) {
            yellow = ((double) Integer.parseInt(yellowInput.getText().toString()) / 100);
        }
        if (!blackInput.getText().toString().isEmpty()) {
            black = ((double) Integer.parseInt(blackInput.getText().toString()) / 100);
        }

        ColorValues xyz = CmykConverter.cmykToXyz(cyan, magenta, yellow, black);

        // Passes the fixed arguments true and "D50" here, not the stored observer and illuminant
        // that showCmykResults passes for the rows.
        ColorValues rgb = ColorConverter.xyzD50ToRgb(
                true,
                "D50",
                Double.parseDouble(xyz.first),
                Double.parseDouble(xyz.second),
                Double.parseDouble(xyz.third));

        // ColorValues carries text, so the RGB components must come back as integer strings for
        // Integer.parseInt to accept them.
        int red = Integer.parseInt(rgb.first);
        int green = Integer.parseInt(rgb.second);
        int blue = Integer.parseInt(rgb.third);

        currentColor = Color.argb(255, red, green, blue);
        colorImage.setImageDrawable(new ColorDrawable(currentColor));

        showByModel(buildSample(), valuesLayout);
    }

    /**
     * An empty channel counts as 0. For example, R "255", G empty and B "0" give currentColor
     * 0xFFFF0000. In RGB mode, buildSample then turns that colour back into a HEX-model sample.
     */
    private void updateFromRgb() {
        int red = 0;
        int green = 0;
        int blue = 0;
        if (!redInput.getText().toString().isEmpty()) {
            red = Integer.parseInt(redInput.getText().toString());
        }
        if (!greenInput.getText().toString().isEmpty()) {
            green = Integer.parseInt(greenInput.getText().toString());
        }
        if (!blueInput.getText().toString().isEmpty()) {
            blue = Integer.parseInt(blueInput.getText().toString());
        }

        currentColor = Color.argb(255, red, green, blue);
        colorImage.setImageDrawable(new ColorDrawable(currentColor));

        showByModel(buildSample(), valuesLayout);
    }

    /**
     * Builds the sample from the current spinner position and the stored illuminant and observer,
     * falling back to the def_illuminant and def_observer strings. Position 0 gives LAB from the
     * raw field text, position 2 gives CMYK fractions, and every other position gives a HEX-model
     * sample made from currentColor.
     */
    private ColorSample buildSample() {
        String illuminant = PreferenceManager
                .getDefaultSharedPreferences(getActivity()).getString("illuminant",
                        getActivity().getString(R.string.def_illuminant));
        String observer = PreferenceManager
                .getDefaultSharedPreferences(getActivity()).getString("observer",
                        getActivity().getString(R.string.def_observer));

        // Check which labels tab is currently selected

        // LAB
        if (modeSpinner.getSelectedItemPosition() == 0) {
            // The Lab text is passed on unchanged, with "0" in place of an empty field. Parsing
            // happens later in showLabResults.
            ColorValues values = new ColorValues();
            values.first = labLInput.getText().toString().isEmpty() ? "0" :
                    labLInput.getText().toString();
            values.second = labAInput.getText().toString().isEmpty() ? "0" :
                    labAInput.getText().toString();
            values.third = labBInput.getText().toString().isEmpty() ? "0" :
                    labBInput.getText().toString();

            return new ColorSample(ColorSample.ColorModel.LAB, observer, illuminant, values);
        } else if (modeSpinner.getSelectedItemPosition() == 2) {
            // CMYK
            ColorValues values = new ColorValues();
            // Whole percentages become two-decimal fractions in Locale.US, so "37" is stored as
            // "0.37". An empty field becomes "0".
            values.first = cyanInput.getText().toString().isEmpty() ?
                    "0" :
                    String.format(Locale.US,
                            "%.2f", Double.parseDouble(cyanInput.getText().toString())
                                    / 100);

            values.second = magentaInput.getText().toString().isEmpty() ?
                    "0" :
                    String.format(Locale.US,
                            "%.2f", Double.parseDouble(magentaInput.getText().toString())
                                    / 100);

            values.third = yellowInput.getText().toString().isEmpty() ?
                    "0" :
                    String.format(Locale.US,
                            "%.2f", Double.parseDouble(yellowInput.getText().toString())
                                    / 100);

            values.fourth = blackInput.getText().toString().isEmpty() ?
                    "0" :
                    String.format(Locale.US,
                            "%.2f", Double.parseDouble(blackInput.getText().toString())
                                    / 100);

            return new ColorSample(ColorSample.ColorModel.CMYK, observer, illuminant, values);
        }
        // RGB
        ColorValues values = new ColorValues();
        // Channels come from currentColor, not from the input fields. For example, 0xFFFF8000
        // gives "255", "128" and "0".
        values.first = "" + Color.red(currentColor);
        values.second = "" + Color.green(currentColor);
        values.third = "" + Color.blue(currentColor);

        return new ColorSample(ColorSample.ColorModel.HEX, observer, illuminant, values);
    }

    /**
     * Treats the sample's three values as XYZ. The RGB and CMYK rows come straight from those
     * values, while the XYZ, CIELAB and LCH rows come from the adaptXyz result.
     */
    private void showXyzResults(ColorSample sample, View rootView) {
        boolean defaultObserver = sample.observer.equals(getString(R.string.def_observer));

        ColorValues rgbResult = ColorConverter.xyzD50ToRgb(
                defaultObserver,
                sample.illuminant,
                Double.parseDouble(sample.values.first),
                Double.parseDouble(sample.values.second),
                Double.parseDouble(sample.values.third));

        rgbText = rgbResult.first +
                ", " +
                rgbResult.second +
                ", " +
                rgbResult.third;

        ColorValues cmykResult = CmykConverter.xyzToCmyk(
                Double.parseDouble(sample.values.first),
                Double.parseDouble(sample.values.second),
                Double.parseDouble(sample.values.third));

        cmykText = cmykResult.first +
                "%, " +
                cmykResult.second +
                "%, " +
                cmykResult.third +
                "%, " +
                cmykResult.fourth +
                "%";

        // Color.argb with alpha 255 always yields eight hex digits that start with "ff". After
        // upper-casing, replaceFirst removes that alpha prefix, so 255, 128, 0 gives 0xFFFF8000,
        // then "FFFF8000", then "#FF8000".
        hexText = "#" + Integer.toHexString(Color.argb(
                255,
                Integer.parseInt(rgbResult.first),
                Integer.parseInt(rgbResult.second),
                Integer.parseInt(rgbResult.third)))
                .toUpperCase(Locale.getDefault())
                .replaceFirst("FF", "");

        // This adapted triple is used twice: for the XYZ row and as the input to xyzToLab.
        ColorValues xyzAdapted = ColorConverter.adaptXyz(
                defaultObserver,
                sample.illuminant,
                Double.parseDouble(sample.values.first),
                Double.parseDouble(sample.values.second),
                Double.parseDouble(sample.values.third));

        xyzText = String.format(Locale.US, "%.1f", Double.parseDouble(xyzAdapted.first)) + ", "
                + String.format(Locale.US, "%.1f", Double.parseDouble(xyzAdapted.second)) + ", "
                + String.format(Locale.US, "%.1f", Double.parseDouble(xyzAdapted.third));

        ColorValues labResult = ColorConverter.xyzToLab(
                defaultObserver,
                sample.illuminant,
                Double.parseDouble(xyzAdapted.first),
                Double.parseDouble(xyzAdapted.second),
                Double.parseDouble(xyzAdapted.third));

        cielabText = String.format(Locale.US, "%.1f", Double.parseDouble(labResult.first)) + ", "
                + String.format(Locale.US, "%.1f", Double.parseDouble(labResult.second)) + ", "
                + String.format(Locale.US, "%.1f", Double.parseDouble(labResult.third));

        lchText = formatTriple(ColorMath.labToLch(new double[] {
                Double.parseDouble(labResult.first),
                Double.parseDouble(labResult.second),
                Double.parseDouble(labResult.third)}));

        valuesLayout.setVisibility(View.VISIBLE);

        addResultViews((LinearLayout)rootView);
    }

    /**
     * Expects exactly six characters without a leading "#", as hexWatcher guarantees.
     * Color.parseColor throws IllegalArgumentException when those characters are not a valid
     * colour code.
     */
    private void updateFromHex(String hex) {
        currentColor = Color.parseColor("#" + hex);
        colorImage.setImageDrawable(new ColorDrawable(currentColor));

        showByModel(buildSample(), valuesLayout);
    }

    /**
     * The sample already holds 0 to 255 channel strings, so the RGB row echoes them. XYZ comes
     * from rgbToXyz, CMYK from a further adaptXyzAlternate step, and CIELAB and LCH from the
     * rgbToXyz output itself.
     */
    private void showHexResults(ColorSample sample, View rootView) {
        boolean defaultObserver = sample.observer.equals(getString(R.string.def_observer));

        ColorValues rgbResult = sample.values;

        rgbText = rgbResult.first +
                ", " +
                rgbResult.second +
                ", " +
                rgbResult.third;

        hexText = "#" + Integer.toHexString(Color.argb(
                255,
                Integer.parseInt(rgbResult.first),
                Integer.parseInt(rgbResult.second),
                Integer.parseInt(rgbResult.third)))
                .toUpperCase(Locale.getDefault())
                .replaceFirst("FF", "");

        ColorValues xyzAdapted = ColorConverter.rgbToXyz(
                defaultObserver,
                sample.illuminant,
                Double.parseDouble(rgbResult.first),
                Double.parseDouble(rgbResult.second),
                Double.parseDouble(rgbResult.third));

        xyzText = String.format(Locale.US, "%.1f", Double.parseDouble(xyzAdapted.first)) + ", "
                + String.format(Locale.US, "%.1f", Double.parseDouble(xyzAdapted.second)) + ", "
                + String.format(Locale.US, "%.1f", Double.parseDouble(xyzAdapted.third));

        // Only the CMYK row uses this second transform. The Lab conversion below still reads
        // xyzAdapted.
        ColorValues chromatized = ColorConverter.adaptXyzAlternate(
                defaultObserver,
                sample.illuminant,
                Double.parseDouble(xyzAdapted.first),
                Double.parseDouble(xyzAdapted.second),
                Double.parseDouble(xyzAdapted.third));

        ColorValues cmykResult = CmykConverter.xyzToCmyk(
                Double.parseDouble(chromatized.first),
                Double.parseDouble(chromatized.second),
                Double.parseDouble(chromatized.third));

        cmykText = cmykResult.first +
                "%, " +
                cmykResult.second +
                "%, " +
                cmykResult.third +
                "%, " +
                cmykResult.fourth +
                "%";

        ColorValues labResult = ColorConverter.xyzToLab(
                defaultObserver,
                sample.illuminant,
                Double.parseDouble(xyzAdapted.first),
                Double.parseDouble(xyzAdapted.second),
                Double.parseDouble(xyzAdapted.third));

        cielabText = String.format(Locale.US, "%.1f", Double.parseDouble(labResult.first)) + ", "
                + String.format(Locale.US, "%.1f", Double.parseDouble(labResult.second)) + ", "
                + String.format(Locale.US, "%.1f", Double.parseDouble(labResult.third));

        lchText = formatTriple(ColorMath.labToLch(new double[] {
                Double.parseDouble(labResult.first),
                Double.parseDouble(labResult.second),
                Double.parseDouble(labResult.third)}));

        valuesLayout.setVisibility(View.VISIBLE);

        addResultViews((LinearLayout)rootView);
    }

    /**
     * loadOrderPrefs must run before any addResultViews call, because it fills orderedModels and
     * visibleModels, which that method reads.
     */
    private void initViews() {
        setupActionBar();
        modeSpinner.setAdapter(new LabsAdapter());
        modeSpinner.setOnItemSelectedListener(modeSelectedListener);

        loadOrderPrefs();
    }

    /**
     * The sample holds CMYK fractions. They go to XYZ through CmykConverter, and from there to RGB
     * and hex. The XYZ, CIELAB and LCH rows use the adaptXyz result, while the CMYK row simply
     * echoes the input.
     */
    private void showCmykResults(ColorSample sample, View rootView) {
        boolean defaultObserver = sample.observer.equals(getString(R.string.def_observer));

        ColorValues xyzResult = CmykConverter.cmykToXyz(
                Double.parseDouble(sample.values.first),
                Double.parseDouble(sample.values.second),
                Double.parseDouble(sample.values.third),
                Double.parseDouble(sample.values.fourth));

        // The CmykConverter output is fed to the XYZ conversions below.
        ColorValues rgbResult = ColorConverter.xyzD50ToRgb(
                defaultObserver,
                sample.illuminant,
                Double.parseDouble(xyzResult.first),
                Double.parseDouble(xyzResult.second),
                Double.parseDouble(xyzResult.third));

        rgbText = rgbResult.first +
                ", " +
                rgbResult.second +
                ", " +
                rgbResult.third;

        hexText = "#" + Integer.toHexString(Color.argb(
                255,
                Integer.parseInt(rgbResult.first),
                Integer.parseInt(rgbResult.second),
                Integer.parseInt(rgbResult.third)))
                .toUpperCase(Locale.getDefault())
                .replaceFirst("FF", "");

        ColorValues xyzAdapted = ColorConverter.adaptXyz(
                defaultObserver,
                sample.illuminant,
                Double.parseDouble(xyzResult.first),
                Double.parseDouble(xyzResult.second),
                Double.parseDouble(xyzResult.third));

        xyzText = String.format(Locale.US, "%.1f", Double.parseDouble(xyzAdapted.first)) + ", "
                + String.format(Locale.US, "%.1f", Double.parseDouble(xyzAdapted.second)) + ", "
                + String.format(Locale.US, "%.1f", Double.parseDouble(xyzAdapted.third));

        // Turns the fractions back into whole percentages, so "0.37" becomes "37%". With %.0f no
        // decimal separator is printed, so the locale does not change the output.
        cmykText = String.format(
                Locale.CANADA, "%.0f%%, %.0f%%, %.0f%%, %.0f%%",
                Double.parseDouble(sample.values.first) * 100,
                Double.parseDouble(sample.values.second) * 100,
                Double.parseDouble(sample.values.third) * 100,
                Double.parseDouble(sample.values.fourth) * 100);

        ColorValues labResult = ColorConverter.xyzToLab(
                defaultObserver,
                sample.illuminant,
                Double.parseDouble(xyzAdapted.first),
                Double.parseDouble(xyzAdapted.second),
                Double.parseDouble(xyzAdapted.third));

        cielabText = String.format(Locale.US, "%.1f", Double.parseDouble(labResult.first)) + ", "
                + String.format(Locale.US, "%.1f", Double.parseDouble(labResult.second)) + ", "
                + String.format(Locale.US, "%.1f", Double.parseDouble(labResult.third));

        lchText = formatTriple(ColorMath.labToLch(new double[] {
                Double.parseDouble(labResult.first),
                Double.parseDouble(labResult.second),
                Double.parseDouble(labResult.third)}));

        valuesLayout.setVisibility(View.VISIBLE);

        addResultViews((LinearLayout)rootView);
    }

    /**
     * Joins the color_systems array with ":" to make the default order string, so {"RGB","HEX"}
     * gives "RGB:HEX", and marks every system visible by default. It then reads the "show_color"
     * set and the "color_systems" order string from preferences.
     */
    private void loadOrderPrefs() {
        Set<String> defaultVisibility = new HashSet<>();
        String content = "";
        String[] systems = getActivity().getResources().getStringArray(R.array
                .color_systems);
        for (String system : systems) {
            if (content.isEmpty()) {
                content = system;
            } else {
                content += ":" + system;
            }
            defaultVisibility.add(system);
        }
        // load the preferences
        visibleModels = PreferenceManager
                .getDefaultSharedPreferences(getActivity()).getStringSet(
                        "show_color",
                        defaultVisibility);
        // Load order
        String order = PreferenceManager
                .getDefaultSharedPreferences(getActivity()).getString(
                        "color_systems",
                        content);
        // The order list is cleared before refilling, so repeated loads never duplicate rows. An
        // empty order string splits into one empty name, which matches no row.
        String[] orderParts = order.split(":");
        orderedModels.clear();
        for (String model : orderParts) {
            orderedModels.add(model);
        }
    }

    /**
     * Treats the sample as Lab. labToXyz gives the XYZ row directly, with no adaptation, and the
     * CIELAB and LCH rows use the input values. RGB and hex come from the clamped conversion, and
     * CMYK from the adaptXyzAlternate result.
     */
    private void showLabResults(ColorSample sample, View rootView) {
        boolean defaultObserver = sample.observer.equals(getString(R.string.def_observer));

        ColorValues xyzResult = ColorConverter.labToXyz(
                defaultObserver,
                sample.illuminant,
                Double.parseDouble(sample.values.first),
                Double.parseDouble(sample.values.second),
                Double.parseDouble(sample.values.third));

        xyzText = String.format(Locale.US, "%.1f", Double.parseDouble(xyzResult.first)) + ", "
                + String.format(Locale.US, "%.1f", Double.parseDouble(xyzResult.second)) + ", "
                + String.format(Locale.US, "%.1f", Double.parseDouble(xyzResult.third));

        // Echoes the typed Lab values at one decimal, so "50" is shown as "50.0".
        cielabText = String.format(Locale.US, "%.1f", Double.parseDouble(sample.values.first)) + ", "
                + String.format(Locale.US, "%.1f", Double.parseDouble(sample.values.second)) + ", "
                + String.format(Locale.US, "%.1f", Double.parseDouble(sample.values.third));

        ColorValues rgbResult = ColorConverter.xyzToRgbClamped(
                defaultObserver,
                sample.illuminant,
                Double.parseDouble(xyzResult.first),
                Double.parseDouble(xyzResult.second),
                Double.parseDouble(xyzResult.third));

        rgbText = rgbResult.first +
                ", " +
                rgbResult.second +
                ", " +
                rgbResult.third;

        // This transform feeds only the CMYK row. RGB and hex use the unadapted xyzResult.
        ColorValues xyzAdapted = ColorConverter.adaptXyzAlternate(
                defaultObserver,
                sample.illuminant,
                Double.parseDouble(xyzResult.first),
                Double.parseDouble(xyzResult.second),
                Double.parseDouble(xyzResult.third));

        ColorValues cmykResult = CmykConverter.xyzToCmyk(
                Double.parseDouble(xyzAdapted.first),
                Double.parseDouble(xyzAdapted.second),
                Double.parseDouble(xyzAdapted.third));

        cmykText = cmykResult.first +
                "%, " +
                cmykResult.second +
                "%, " +
                cmykResult.third +
                "%, " +
                cmykResult.fourth +
                "%";

        hexText = "#" + Integer.toHexString(Color.argb(
                255,
                Integer.parseInt(rgbResult.first),
                Integer.parseInt(rgbResult.second),
                Integer.parseInt(rgbResult.third)))
                .toUpperCase(Locale.getDefault())
                .replaceFirst("FF", "");

        lchText = formatTriple(ColorMath.labToLch(new double[] {
                Double.parseDouble(sample.values.first),
                Double.parseDouble(sample.values.second),
                Double.parseDouble(sample.values.third)}));

        valuesLayout.setVisibility(View.VISIBLE);

        addResultViews((LinearLayout)rootView);
    }

    /**
     * Writes the illuminant and observer labels with their stored values (or the defaults) into
     * illuminantText, then sets the support action bar to standard navigation with an up arrow and
     * the converter title.
     */
    private void setupActionBar() {

        String text = getString(R.string.illuminant) + ": " +
                PreferenceManager
                        .getDefaultSharedPreferences(getActivity())
                        .getString("illuminant", getString(R.string.def_illuminant)) + " "
                + getString(R.string.observer) + ": " +
                PreferenceManager
                        .getDefaultSharedPreferences(getActivity())
                        .getString("observer", getString(R.string.def_observer));
        illuminantText.setText(text);

        // getActivity() must be a BaseActivity.
        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getString(R.string.converter));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Handler is created on the thread that calls onResume, so the runnable runs there
        // after 2000 ms. Each resume posts a new runnable, and the isShowing() check in
        // showCompareTip stops a second tip while one is still showing.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Any exception from building the tip is discarded, so a failed tip never affects
                // the converter.
                try {
                    showCompareTip();
                } catch (Exception ignore) {
                }
            }
        };

        handler.postDelayed(runnable, 2000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        if (rootView == null) {
            // Inflated without a parent, and only on the first call. Field lookups, watchers,
            // filters and initViews all run just once per fragment instance.
            rootView = inflater.inflate(R.layout.color_coverter, null);

            modeSpinner = (Spinner) rootView.findViewById(R.id.labs);
            redInput = (EditText) rootView.findViewById(R.id.r_value);
            greenInput = (EditText) rootView.findViewById(R.id.g_value);
            blueInput = (EditText) rootView.findViewById(R.id.b_value);
            cyanInput = (EditText) rootView.findViewById(R.id.c_value);
            magentaInput = (EditText) rootView.findViewById(R.id.m_value);
            yellowInput = (EditText) rootView.findViewById(R.id.y_value);
            blackInput = (EditText) rootView.findViewById(R.id.k_value);
            hexInput = (EditText) rootView.findViewById(R.id.hex_value);
            labLInput = (EditText) rootView.findViewById(R.id.l_value);
            labAInput = (EditText) rootView.findViewById(R.id.a_value);
            labBInput = (EditText) rootView.findViewById(R.id.b1_value);
            rgbLayout = rootView.findViewById(R.id.rgb_layout);
            cmykLayout = rootView.findViewById(R.id.cmyk_layout);
            htmlLayout = rootView.findViewById(R.id.html_layout);
            labLayout = rootView.findViewById(R.id.lab_layout);
            colorImage = (ImageView) rootView.findViewById(R.id.color_layout);
            valuesLayout = (LinearLayout) rootView.findViewById(R.id.color_values);
            illuminantText = (TextView) rootView.findViewById(R.id.illuminent);

            // The four CMYK fields share one watcher, as do the three RGB fields and the three Lab
            // fields. Any edit in a group therefore recomputes from all of that group's fields.
            hexInput.addTextChangedListener(hexWatcher);
            cyanInput.addTextChangedListener(cmykWatcher);
            magentaInput.addTextChangedListener(cmykWatcher);
            yellowInput.addTextChangedListener(cmykWatcher);
            blackInput.addTextChangedListener(cmykWatcher);
            redInput.addTextChangedListener(rgbWatcher);
            greenInput.addTextChangedListener(rgbWatcher);
            blueInput.addTextChangedListener(rgbWatcher);
            labLInput.addTextChangedListener(labWatcher);
            labAInput.addTextChangedListener(labWatcher);
            labBInput.addTextChangedListener(labWatcher);

            // setFilters replaces any filters set in the layout. CMYK fields take whole numbers 0
            // to 100 and RGB fields 0 to 255, and the hex field gets no filter.
            cyanInput.setFilters(new InputFilter[] {new IntRangeFilter(0, 100)});
            magentaInput.setFilters(new InputFilter[] {new IntRangeFilter(0, 100)});
            yellowInput.setFilters(new InputFilter[] {new IntRangeFilter(0, 100)});
            blackInput.setFilters(new InputFilter[] {new IntRangeFilter(0, 100)});
            redInput.setFilters(new InputFilter[] {new IntRangeFilter(0, 255)});
            greenInput.setFilters(new InputFilter[] {new IntRangeFilter(0, 255)});
            blueInput.setFilters(new InputFilter[] {new IntRangeFilter(0, 255)});

            // The Lab fields accept decimals: L from 0 to 100, a and b from -128 to 128.
            labLInput.setFilters(new InputFilter[] {new DecimalRangeFilter(0, 100)});
            labAInput.setFilters(new InputFilter[] {new DecimalRangeFilter(-128, 128)});
            labBInput.setFilters(new InputFilter[] {new DecimalRangeFilter(-128, 128)});

            initViews();
        } else {
            // With the cached view, only the title and illuminant line are refreshed, so
            // preference changes show there. The result rows are not recomputed until the next
            // edit.
            setupActionBar();
        }

        return rootView;
    }

    TextWatcher hexWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Converts only when the text is exactly six characters long. Shorter or longer text
            // leaves the swatch and rows unchanged.
            if (s.length() != 6) {
                return;
            } else {
                updateFromHex(s.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Accepts a value only if the whole text after the edit matches the pattern: an optional
     * single digit from 1 to 9, then an optional dot followed by up to two digits. "5.25" and ".5"
     * pass, while "12" and "0.5" do not.
     */
    InputFilter twoDecimalFilter = new InputFilter() {
        final int digitsBeforeDecimal = 1;
        final int digitsAfterDecimal = 2;

        @Override
        public CharSequence filter(
                CharSequence source,
                int start,
                int end,
                Spanned dest,
                int dstart,
                int dend) {

            // Splices the edit into a copy of the current text, so the pattern is tested against
            // the value the field would end up holding.
            StringBuilder builder = new StringBuilder(dest);
            builder.replace(dstart, dend, source.subSequence(start, end).toString());
            if (!builder.toString().matches("(([1-9]{1})([0-9]{0," + (digitsBeforeDecimal - 1) + "})?)?(\\.[0-9]{0,"
                    + digitsAfterDecimal + "})?")) {

                // When a rejected change is a deletion (empty source), returning the removed span
                // puts it back. A rejected insertion is dropped by returning "".
                if (source.length() == 0) {
                    return dest.subSequence(dstart, dend);
                }
                return "";
            }

            return null;
        }
    };

    TextWatcher cmykWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Clearing one CMYK field does not trigger a recompute. Any non-empty edit recomputes
            // from all four fields, with the empty ones counted as 0.
            if (s.toString().isEmpty()) {
                return;
            }

            updateFromCmyk();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    TextWatcher rgbWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // As with CMYK, emptying a channel leaves the swatch and rows as they were until
            // another RGB edit.
            if (s.toString().isEmpty()) {
                return;
            }

            updateFromRgb();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Accepts an edit only if the whole resulting text parses as an int within min and max.
     * Returning null keeps the edit as typed, and returning "" drops the inserted text.
     */
    public class IntRangeFilter implements InputFilter {

        private int min;
        private int max;

        public IntRangeFilter(int min, int max) {
            this.min = min;
            this.max = max;
        }

        /**
         * Works with the bounds in either order, so (0, 255) and (255, 0) both accept 0 through
         * 255 inclusive.
         */
        private boolean isInRange(int a, int b, int c) {
            return b > a
                    ? c >= a && c <= b
                    : c >= b && c <= a;
        }

        @Override
        public CharSequence filter(
                CharSequence source,
                int start,
                int end,
                Spanned dest,
                int dstart,
                int dend) {

            try {
                // "-" cannot parse as int. Allow.
                if (source.toString().equals("-")) {
                    return null;
                }

                String newVal;

                // When the edit ends before the end of the text, a non-empty selection is replaced
                // and an empty one becomes an insertion at dstart. Otherwise the result is the
                // text before dstart followed by the source.
                if (dest.toString().length() > dend) {

                    if (!dest.toString().substring(dstart, dend).isEmpty()) {
                        newVal = new StringBuilder(dest)
                                .replace(dstart, dend, source.toString()).toString();
                    } else {
                        StringBuilder builder = new StringBuilder();
                        builder.append(dest.toString());
                        builder.insert(dstart, source.toString());
                        newVal = builder.toString();
                    }
                } else {
                    StringBuilder builder = new StringBuilder();
                    builder.append(dest.toString().substring(0, dstart));
                    builder.append(source.toString());
                    newVal = builder.toString();
                }
                // With dest "25", typing "5" at the end gives 255 and is accepted, while "6" gives
                // 256 and is rejected. A lone "-" is let through, but "-5" then parses as -5 and
                // is rejected for a 0 to 100 field.
                int input = Integer.parseInt(newVal);
                if (isInRange(min, max, input))
                    return null;
            } catch (NumberFormatException nfe) {
            }
            // Reached when the value is out of range or fails to parse. For a deletion, "" matches
            // what was requested anyway, so deleting the last digit (new text "" throws
            // NumberFormatException) still goes through.
            return "";
        }
    }

    /**
     * Range filter for the Lab fields. It stores int bounds as doubles, checks the resulting
     * number against them, and for edits that reach the end also allows at most two digits after
     * the first dot or comma.
     */
    public class DecimalRangeFilter implements InputFilter {

        private double min;
        private double max;

        public DecimalRangeFilter(int min, int max) {
            this.min = min;
            this.max = max;
        }

        /**
         * Same order-independent inclusive check as IntRangeFilter, but on doubles.
         */
        private boolean isInRange(double a, double b, double c) {
            return b > a
                    ? c >= a && c <= b
                    : c >= b && c <= a;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {
            try {
                // "-" at the start cannot parse as a number. Allow.
                if (source.toString().equals("-") && dstart == 0)
                    return null;

                // A first "." is accepted without a range or decimal-places check.
                if (source.toString().equals(".") && !dest.toString().contains(".")) {
                    return null;
                }

                double input;
                // Edits reaching the end: dest before dstart plus the typed text must parse and
                // fall within range, and then the decimal places are limited.
                if (dest.toString().length() <= dend) {
                    // Adding input to the right side
                    input = Double.parseDouble(dest.toString().substring(0, dstart) + source.toString());
                } else {
                    // Edits inside the text are checked for range only, not for decimal places. If
                    // the result is out of range, returning the replaced span undoes the edit.
                    String relevantVal = dest.toString().substring(dstart, dend);
                    String newVal = relevantVal.isEmpty() ?
                            ((new StringBuilder(dest).insert(dstart, source).toString()))
                            : new StringBuilder(dest)
                            .replace(dstart, dend, source.toString()).toString();
                    input = Double.parseDouble(newVal);
                    if (isInRange(min, max, input)) {
                        return null;
                    }
                    return relevantVal;
                }
                if (isInRange(min, max, input)) {
                    // Finds the first dot or comma in the text before the edit. Without one, any
                    // in-range value is accepted.
                    int dotPos = -1;
                    int len = dest.length();
                    for (int i = 0; i < len; i++) {
                        char c = dest.charAt(i);
                        if (c == '.' || c == ',') {
                            dotPos = i;
                            break;
                        }
                    }
                    if (dotPos >= 0) {

                        // A second separator is refused once one is already present in the field.
                        if (source.equals(".") || source.equals(",")) {
                            return "";
                        }
                        // Edits at or before the separator change the integer part, so only the
                        // range check applies to them.
                        if (dstart <= dotPos) {
                            return null;
                        }
                        // At most two digits after the separator once the selection is removed.
                        // "12.3" plus "4" is accepted, while "12.34" plus "5" is rejected (len 5 −
                        // 0 selected − dotPos 2 = 3).
                        if (len - (dend - dstart) - dotPos > 2) {
                            return "";
                        }
                        return null;
                    }
                    return null;
                } else {
                    return "";
                }

            } catch (NumberFormatException nfe) {
            }
            // Text that does not parse, such as "-." or "5.-", is refused here. Deleting the last
            // character of a field also lands here with an unparsable "", which still lets the
            // deletion through.
            return "";
        }
    }

    /**
     * Clears the container, then adds one TextView per name in orderedModels, provided the name is
     * one of the six known rows and is also in visibleModels. Unknown or hidden names produce an
     * empty result and are skipped. A row reads, for example, "RGB: 255, 128, 0".
     */
    void addResultViews(LinearLayout parent) {
        parent.removeAllViews();
        for (String model : orderedModels) {
            String result = "";
            if (model.equals("RGB") && visibleModels.contains("RGB")) {
                result = rgbText;
            } else if (model.equals("HEX") && visibleModels.contains("HEX")) {
                result = hexText;
            } else if (model.equals("XYZ") && visibleModels.contains("XYZ")) {
                result = xyzText;
            } else if (model.equals("CMYK") && visibleModels.contains("CMYK")) {
                result = cmykText;
            } else if (model.equals("CIELAB") && visibleModels.contains("CIELAB")) {
                result = cielabText;
            } else if (model.equals("LCH(ab)") && visibleModels.contains("LCH(ab)")) {
                result = lchText;
            }
            if (!result.isEmpty()) {
                // Inflated without a parent, so the width and height come from the params passed
                // to addView: full width, wrap-content height.
                TextView view = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.text_view, null);
                view.setText(model + ": " + result);
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                parent.addView(view, params);
            }
        }
    }

    TextWatcher labWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!s.toString().isEmpty()) {
                // Skips a lone minus sign, the only text the Lab filter lets through that is
                // certain not to parse.
                if (s.toString().equals("-")) {
                    return;
                }
                updateFromLab();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Reads the three Lab fields, treating empty ones as 0, and converts them through XYZ to a
     * clamped RGB swatch using the stored illuminant and observer. It then rebuilds the rows from
     * a LAB sample, which repeats the same Lab-to-XYZ-to-RGB path in showLabResults.
     */
    protected void updateFromLab() {

        double labL;
        double labA;
        double labB;

        try {
            labL = labLInput.getText().toString().isEmpty() ?
                    0 : Double.parseDouble(labLInput.getText().toString());
            labA = labAInput.getText().toString().isEmpty() ?
                    0 : Double.parseDouble(labAInput.getText().toString());
            labB = labBInput.getText().toString().isEmpty() ?
                    0 : Double.parseDouble(labBInput.getText().toString());
        } catch (Exception ignored) {
            return;
        }

        String illuminant = PreferenceManager
                .getDefaultSharedPreferences(getActivity()).getString("illuminant",
                        getActivity().getString(R.string.def_illuminant));

        String observer = PreferenceManager
                .getDefaultSharedPreferences(getActivity()).getString("observer",
                        getActivity().getString(R.string.def_observer));

        ColorValues xyzResult = ColorConverter.labToXyz(
                observer.equals(getString(R.string.def_observer)),
                illuminant,
                labL,
                labA,
                labB);

        ColorValues rgbResult = ColorConverter.xyzToRgbClamped(
                observer.equals(getString(R.string.def_observer)),
                illuminant,
                Double.parseDouble(xyzResult.first),
                Double.parseDouble(xyzResult.second),
                Double.parseDouble(xyzResult.third));

        int red = Integer.parseInt(rgbResult.first);
        int green = Integer.parseInt(rgbResult.second);
        int blue = Integer.parseInt(rgbResult.third);

        currentColor = Color.argb(255, red, green, blue);
        colorImage.setImageDrawable(new ColorDrawable(currentColor));

        showByModel(buildSample(), valuesLayout);
    }

    /**
     * Supplies the spinner labels from the labs_array resource. Their order must match the
     * position mapping used by modeSelectedListener and buildSample.
     */
    class LabsAdapter extends BaseAdapter {

        String[] labels;

        LabsAdapter() {
            labels = getResources().getStringArray(R.array.labs_array);
        }

        @Override
        public int getCount() {
            return labels.length;
        }

        @Override
        public Object getItem(int position) {
            return labels[position];
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0. Selection is handled by position only, so the id is never
            // used for lookup.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is passed in, and inflates the platform single-line
            // layout only when none is.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        android.R.layout.simple_list_item_1, null);
            }
            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(labels[position]);
            return convertView;
        }
    }

}
