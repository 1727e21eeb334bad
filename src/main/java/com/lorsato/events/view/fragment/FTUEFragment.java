/*
 * Shows a frameless dialog whose title, message and image come from resource ids passed in through
 * newInstance. onCreateView reads those ids back from the arguments bundle and fills the layout,
 * and the continue button dismisses the dialog.
 */
package com.lorsato.events.view.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsato.events.R;

public class FTUEFragment extends DismissableDialogFragment {

	/**
	 * Each int is a resource id: the title and message ids go to TextView.setText and the image id
	 * to getDrawable, so each must name a resource of that kind.
	 */
	public static FTUEFragment newInstance(int title, int message, int image) {
		FTUEFragment frag = new FTUEFragment();
		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putInt("message", message);
		args.putInt("image", image);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setStyle(STYLE_NO_FRAME, 0);
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setStyle(STYLE_NO_FRAME, 0);
		View layout = inflater.inflate(R.layout.ftue_fragment, container, false);

		// The arguments are set only by newInstance, so a fragment built another way has no ids to
		// read here.
		Bundle args = getArguments();
		((TextView) layout.findViewById(R.id.ftue_title)).setText(args.getInt("title"));
		((TextView) layout.findViewById(R.id.ftue_message)).setText(args.getInt("message"));
		((ImageView) layout.findViewById(R.id.ftue_image)).setImageDrawable(getResources().getDrawable(
				args.getInt("image")));
		layout.findViewById(R.id.ftue_continue).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FTUEFragment.this.dismiss();
			}

		});

		return layout;
	}

}
