/*
 * Collects a name, description and folder for a color and reports them to a SaveColorListener.
 * onCreate reads the color from the arguments and makes the fragment retained and not cancelable.
 * onCreateDialog inflates the form once and prefills the folder from default shared preferences.
 * onStart then replaces the button handlers so OK checks the name before calling onSave and Cancel
 * calls onCancel, neither closing the dialog itself. The folder button asks the listener via
 * onSelectFolder, the caller hands the choice back through setFolder, and saveColor drops the
 * folder id if the folder text was edited afterwards.
 */
package com.zenvetra.nixsensor.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenvetra.nixsensor.R;

public class SaveColorDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Views from the inflated layout, cached together with dialog and reused while the activity
     * stays the same.
     */
    EditText colorNameField;
    EditText colorDescriptionField;
    EditText folderNameField;
    View selectFolderButton;
    Dialog dialog;

    /**
     * -1 means no known folder; folderName is the text that folderId was paired with, and
     * saveColor compares the field against it.
     */
    int folderId=-1;
    String folderName;

    /**
     * May be null; every callback checks for null and then does nothing.
     */
    SaveColorListener listener;

    private int color;

    public static SaveColorDialogFragment newInstance(final int color) {

        final SaveColorDialogFragment fragment = new SaveColorDialogFragment();

        Bundle args = new Bundle();
        args.putInt("color", color);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
        // DialogFragment applies its own cancelable flag to the dialog, so this false outweighs
        // the builder's setCancelable(true).
        setCancelable(false);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);

        // Needs the arguments set by newInstance; without them getArguments() returns null and
        // this line throws.
        color = getArguments().getInt("color");

    }

    public void setListener(SaveColorListener listener) {
        this.listener = listener;
    }

    /**
     * folderNameField must already exist. Calling this before onCreateDialog() has built the view throws
     * NullPointerException.
     */
    public void setFolder(String name, int id){
        this.folderName=name;
        folderNameField.setText(folderName);
        // The id is set alongside the name so that saveColor can tell later whether the text still
        // names this folder.
        this.folderId=id;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Supplies the default folder name, "" when unset, and its id, -1 when unset.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The view and dialog are built once per activity and reused, so later calls return the
        // same instance with its field contents. A new activity, as after a rotation, gets a new
        // dialog.
        if (dialog == null || dialog.getOwnerActivity() != getActivity()) {
            LayoutInflater factory = LayoutInflater.from(getActivity());
            final View addTempView = factory.inflate(R.layout.save_layout, null);

            colorNameField = (EditText) addTempView.findViewById(R.id.color_name);
            colorDescriptionField=(EditText) addTempView.findViewById(R.id.color_description);
            folderNameField = (EditText) addTempView.findViewById(R.id.folder_name);
            selectFolderButton = addTempView.findViewById(R.id.select_folder);

            selectFolderButton.setOnClickListener(this);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Null listeners here; the buttons get their own click listeners in onStart(). A listener
            // set on the Button replaces AlertDialog's dismiss-on-click, so the dialog stays open
            // after an invalid save or a cancel.
            builder.setCancelable(true)
                    .setPositiveButton(getActivity().getString(R.string.ok), null)
                    .setNegativeButton(R.string.cancel, null)
                    .setTitle(R.string.save_color)
                    .setView(addTempView);

            dialog = builder.create();
            setFolder(prefs.getString("default_folder",""),prefs.getInt("default_folder_id",-1));
            // Focusing the folder field clears it, so typed text becomes a new name. Example:
            // default "Paints" with id 7, the user types "Walls", and onSave gets "Walls" with -1.
            folderNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if(hasFocus)
                    folderNameField.setText("");
                }
            });

        }

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // AlertDialog creates its buttons only when shown, and DialogFragment shows it in
        // super.onStart(), so that call must come first.
        final AlertDialog d = (AlertDialog)getDialog();

        if (d != null) {
            Button positive = d.getButton(Dialog.BUTTON_POSITIVE);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // An empty name sets an error and leaves the dialog open; whitespace-only
                    // names pass, as isEmpty does not trim.
                    if (colorNameField.getText().toString().isEmpty()) {
                        colorNameField.setError(getString(R.string.err_color_name));
                    } else {
                        saveColor();
                    }

                }
            });

            Button negative = d.getButton(Dialog.BUTTON_NEGATIVE);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only notifies; closing the dialog is left to the listener, as it is for a
                    // save.
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {

        // Keeps the retained fragment from removing itself when its dialog is dismissed during a
        // configuration change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onSelectFolder();
        }
    }

    protected void saveColor() {
        // With no listener nothing is sent and the dialog stays open.
        if (listener != null) {

            // if text was edited, clear the folder
            if (folderId != -1) {
                if (!folderNameField.getText().toString().equals(folderName)) {
                    folderId = -1;
                }
            }

            // The three texts are passed as typed, without trimming.
            listener.onSave(colorNameField.getText().toString(), colorDescriptionField.getText().toString(), folderNameField.getText().toString(), folderId);
        }
    }

    public interface SaveColorListener {
        public void onSelectFolder();
        public void onSave(String colorName, String colorDescription, String folderName, int folderId);
        public void onCancel();
    }
}
