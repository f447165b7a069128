/*
 * Stores an int picked in a dialog with a NumberPicker. Bounds come from XML attributes, which
 * default to 1 and 10, unless the XML names other preference keys; those keys are read each time
 * the dialog opens. The value is written only when the dialog closes with a positive result.
 */
package com.zenvetra.nixsensor.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.zenvetra.nixsensor.R;

import java.lang.reflect.Field;

public class NumberPickerPreference extends DialogPreference {
    private NumberPicker picker;
    private int defaultValue;
    private int defaultMin;
    private int defaultMax;
    private String maxKey;
    private String minKey;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerPreference, 0, 0);
        maxKey = a.getString(R.styleable.NumberPickerPreference_np_max_key);
        minKey = a.getString(R.styleable.NumberPickerPreference_np_min_key);

        defaultMax = a.getInt(R.styleable.NumberPickerPreference_np_max, 10);
        defaultMin = a.getInt(R.styleable.NumberPickerPreference_np_min, 1);
        // A preference that was never saved opens at the minimum from XML, for example 1.
        defaultValue = defaultMin;

        a.recycle();
    }
    /**
     * Reaches the picker's private mInputText field by reflection so its text box cannot take
     * focus or show a cursor, which leaves only the wheel for changes. If the field is absent, the
     * error is only logged and typing stays possible.
     */
    private void disableTextInput(NumberPicker numberPicker) {
        if (numberPicker == null) return;
        final Class<?> numberPickerClass = numberPicker.getClass();
        try {
            final Field inputTextField = numberPickerClass.getDeclaredField("mInputText");
            inputTextField.setAccessible(true);
            final EditText inputText = (EditText) inputTextField.get(numberPicker);
            if (inputText != null) {
                inputText.setCursorVisible(false);
                inputText.setFocusable(false);
                inputText.setFocusableInTouchMode(false);
            }
        } catch (Exception e) {
            Log.d("trebuchet", "NumberPickerPreference disableTextInput error", e);
        }
    }
    @Override
    protected View onCreateDialogView() {
        int max = defaultMax;
        int min = defaultMin;
        // Reading the bounds here, rather than in the constructor, lets a change to the keyed
        // preferences show up the next time the dialog opens.
        if (maxKey!=null)
            max = getSharedPreferences().getInt(maxKey, defaultMax);
        if (minKey!=null)
            min = getSharedPreferences().getInt(minKey, defaultMin);

        LayoutInflater inf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inf.inflate(R.layout.number_picker_dialog, null);
        picker = (NumberPicker)v.findViewById(R.id.number_picker);

        picker.setMaxValue(max);
        picker.setMinValue(min);
        picker.setValue(getPersistedInt(defaultValue));
        picker.setWrapSelectorWheel(false);
        disableTextInput(picker);
        return v;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // A cancelled or dismissed dialog leaves the persisted value unchanged.
        if (positiveResult)
          persistInt(picker.getValue());
    }
}
