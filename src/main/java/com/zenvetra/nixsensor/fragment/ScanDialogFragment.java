/*
 * Shows a dialog that cannot be cancelled and tracks a scan of a fixed number of steps.
 * newInstance stores the total count and the first color, onCreate seeds the list with that color,
 * and StepsAdapter draws one row per step, filled with a scanned color or a placeholder. The host
 * registers a ScanStepsListener, and the positive button either asks for the next scan (showing
 * the progress bar) or reports completion. addScannedColor hides the bar, records the color and
 * updates the title. Both buttons ignore taps while the bar is visible.
 */
package com.zenvetra.nixsensor.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvetra.nixsensor.R;

import java.util.ArrayList;

public class ScanDialogFragment extends android.support.v4.app.DialogFragment {

	/**
	 * Colors in scan order; index i fills row i. onCreate seeds it with one color, so its size
	 * starts at 1.
	 */
	ArrayList<Integer> scannedColors = new ArrayList<>();
	/**
	 * Number of rows shown, and the size of scannedColors at which the scan counts as complete.
	 */
	int totalCount;
	StepsAdapter stepsAdapter;
    ProgressBar progressBar;
    Dialog dialog;
    ScanStepsListener listener;
	Vibrator vibrator;
	
	public static ScanDialogFragment newInstance(int totalSteps, int color){
		ScanDialogFragment fragment = new ScanDialogFragment();
		Bundle args = new Bundle();
		args.putInt("color", color);
		args.putInt("count", totalSteps);
		fragment.setArguments(args);
		return fragment;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps scannedColors and totalCount when the activity is recreated.
        setRetainInstance(true);
        setCancelable(false);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
		Bundle args = getArguments();
		// Assumes the arguments exist, so instances must come from newInstance.
		totalCount = args.getInt("count");
		scannedColors.add(args.getInt("color"));
		vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
	}

    public void setListener(ScanStepsListener listener){
        this.listener = listener;
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		View scanStepsLayout = inflater.inflate(R.layout.scan_steps_layout, null);
		
		ListView listView = (ListView) scanStepsLayout.findViewById(R.id.list);
        progressBar = (ProgressBar) scanStepsLayout.findViewById(R.id.progress);
		stepsAdapter = new StepsAdapter();
		listView.setAdapter(stepsAdapter);

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder.setView(scanStepsLayout)
		// Add action buttons
		.setPositiveButton(R.string.next_scan, null)
		.setNegativeButton(R.string.cancel, null)
        .setCancelable(false)
			.setTitle(getString(R.string.scan_completed, scannedColors.size(), totalCount));
		// The buttons are built with null listeners. Their handlers are set in onStart() on the created
		// buttons, so a tap does not simply dismiss the dialog.
		dialog = builder.create();
		return dialog;
	}

	/**
	 * Needs onCreateDialog to have run, since it uses progressBar, stepsAdapter and the dialog.
	 * With totalCount 3, the onCreate color plus two calls make the size 3, and the positive
	 * button then reads done.
	 */
	public void addScannedColor(int color){
        // Hiding the bar lets both button handlers respond again.
        progressBar.setVisibility(View.GONE);
		scannedColors.add(color);
		stepsAdapter.notifyDataSetChanged();
		getDialog().setTitle(getString(R.string.scan_completed, scannedColors.size(), totalCount));
		if(scannedColors.size() == totalCount){
			((AlertDialog)getDialog()).getButton(Dialog.BUTTON_POSITIVE).setText(R.string.done);
		}
	}

	class StepsAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// The count is always totalCount, so steps not scanned yet still get rows.
			return totalCount;
		}

		@Override
		public Object getItem(int position) {
			// Positions not scanned yet return null, which getView draws with the placeholder
			// color.
			return position < scannedColors.size() ? scannedColors.get(position) : null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			if(view == null)
				view = LayoutInflater.from(getActivity()).inflate(R.layout.scan_steps_item, null);
			Integer color = (Integer) getItem(position);
			if(color != null)
			  ((ImageView)view.findViewById(R.id.color_layout)).setImageDrawable(new ColorDrawable(color));
			else
				((ImageView)view.findViewById(R.id.color_layout)).setImageResource(R.color.background_floating_material_dark);
			((TextView)view.findViewById(R.id.title)).setText(getString(R.string.scan_number, position +1));
			return view;
		}
	}

    @Override
    public void onStart() {
        super.onStart();

        // Handlers are set here because the buttons only exist once the dialog has been created.
        // Replacing the default listener keeps a tap from dismissing the dialog.
        final AlertDialog d = (AlertDialog)getDialog();
        Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Taps do nothing without a listener or while the bar is visible, that is, while a
                // requested scan is pending.
                if(listener != null && progressBar.getVisibility() == View.GONE){
                    //scanning is finished
                    if(scannedColors.size() == totalCount)
                        listener.onScanFinished();
                    else {
                        // The bar is shown before the request, so repeated taps are ignored until
                        // addScannedColor hides it.
                        progressBar.setVisibility(View.VISIBLE);
                        listener.onScanRequested();
                    }
                }
            }
        });

        Button negativeButton = d.getButton(Dialog.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel ends the scan early through onScanFinished, keeping whatever colors were
                // scanned so far.
                if(listener != null && progressBar.getVisibility() == View.GONE){
                    listener.onScanFinished();
                }
            }
        });
    }

    public interface ScanStepsListener{
        void onScanRequested();
        void onScanFinished();
    }
}
