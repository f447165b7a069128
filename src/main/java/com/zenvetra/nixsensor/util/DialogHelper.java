/*
 * Shows dialogs on a BaseActivity by adding support DialogFragments in transactions committed with
 * state loss allowed, all under the tag "dialog". At most one progress dialog is tracked, in a
 * static field: showProgressDialog dismisses the tracked one and replaces it, hideProgressDialog
 * dismisses it and clears the field, and isProgressDialogShowing reads it. Message dialogs are not
 * tracked, so each call adds a new one. Both fragment classes keep their text in the arguments
 * Bundle and retain their instance across configuration changes.
 */
package com.zenvetra.nixsensor.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;

import com.zenvetra.nixsensor.BaseActivity;
import com.zenvetra.nixsensor.R;

public class DialogHelper {
    /**
     * Static, so it is shared across activities and holds only the fragment from the latest
     * showProgressDialog call; null means none is tracked.
     */
    private static ProgressDialogFragment activeProgressFragment;

    /**
     * dismissAllowingStateLoss works even after the activity saved its state, and clearing the
     * field makes a second call a no-op.
     */
    public static void hideProgressDialog() {
        if (activeProgressFragment != null) {
            activeProgressFragment.dismissAllowingStateLoss();
            activeProgressFragment = null;
        }
    }

    /**
     * A null context returns silently; any other context must be a BaseActivity or the cast throws
     * ClassCastException.
     */
    public static void showMessage(Context context, String message) {
        if (context == null) {
            return;
        }

        // -1 is the same fallback that onCreateDialog() uses when it reads "gravity" back.
        MessageDialogFragment frag = MessageDialogFragment.newInstance(message, -1);
        FragmentTransaction t = ((BaseActivity)context).getSupportFragmentManager().beginTransaction();
        // Added with no container view, so the fragment shows only its dialog.
        t.add(frag, "dialog");
        t.commitAllowingStateLoss();
    }

    /**
     * Unlike showMessage there is no null check, so a null context fails at the cast.
     */
    public static void showProgressDialog(Context context, String message, boolean cancelable) {

        // Dismissing first keeps a single progress dialog; the old one goes away before the new
        // one is committed.
        if (activeProgressFragment != null) {
            activeProgressFragment.dismissAllowingStateLoss();
            activeProgressFragment = null;
        }

        activeProgressFragment = ProgressDialogFragment.newInstance(message);
        // With false, back presses and outside touches do not dismiss it, and only
        // hideProgressDialog or a replacing call does.
        activeProgressFragment.setCancelable(cancelable);
        FragmentTransaction t = ((BaseActivity)context).getSupportFragmentManager().beginTransaction();
        t.add(activeProgressFragment, "dialog");
        t.commitAllowingStateLoss();
    }

    public static boolean isProgressDialogShowing(){
        // Returns false when no fragment is tracked. A tracked fragment whose dialog is not built
        // yet, before its commit runs, is about to show and counts as showing.
        return activeProgressFragment!=null?(activeProgressFragment.getDialog()==null||activeProgressFragment.getDialog().isShowing()):false;
    }

    /**
     * Progress dialog whose message is read back from its arguments each time the dialog is built.
     */
    public static class ProgressDialogFragment extends DialogFragment {

        private String message;

        ProgressDialog progressDialog;

        /**
         * The message travels in the arguments Bundle under "msg", and onCreateDialog() reads it back from
         * there.
         */
        static ProgressDialogFragment newInstance(String message) {
            ProgressDialogFragment frag = new ProgressDialogFragment();
            Bundle args = new Bundle();
            args.putString("msg", message);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Retaining keeps this same object across a rotation, so activeProgressFragment still
            // points at the live fragment.
            setRetainInstance(true);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            message = getArguments().getString("msg");

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(message);

            return progressDialog;
        }

        @Override
        public void onDestroyView() {

            // DialogFragment listens for its dialog's dismissal and removes itself on it; clearing
            // the listener keeps a retained fragment from removing itself when the view is torn
            // down on a configuration change.
            if (getDialog() != null && getRetainInstance()) {
                getDialog().setOnDismissListener(null);
            }

            super.onDestroyView();
        }



    }

    /**
     * Shows the message in an AlertDialog with one OK button; the button's null listener just
     * closes the dialog.
     */
    public static class MessageDialogFragment extends DialogFragment {

        private String message;
        private int gravity;

        static MessageDialogFragment newInstance(String message, int gravity) {
            MessageDialogFragment frag = new MessageDialogFragment();
            Bundle args = new Bundle();
            args.putString("msg", message);
            args.putInt("gravity", gravity);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setRetainInstance(true);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            message = args.getString("msg");
            // Falls back to -1 when the key is absent.
            gravity = args.getInt("gravity", -1);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(true)
                    .setPositiveButton(getActivity().getString(R.string.ok), null)
                    .setMessage(message);

            return builder.create();
        }

        @Override
        public void onDestroyView() {

            // Same as in ProgressDialogFragment, so a retained message dialog survives a rotation.
            if (getDialog() != null && getRetainInstance()) {
                getDialog().setOnDismissListener(null);
            }

            super.onDestroyView();
        }

    }
}
