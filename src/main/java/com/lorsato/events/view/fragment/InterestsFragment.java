/*
 * Shows a frameless dialog with a grid of interests the user can check, backed by an
 * InterestsFragmentAdapter that receives the checkedInterests list. Options come through the
 * arguments bundle and are read in onCreate, which also starts InterestManager.prepare and
 * refreshes the grid when it finishes. The save button is shown only when requested. It passes the
 * checked interests to the callback in create-event mode and then dismisses the dialog.
 * InterestManager.commit runs on every pause.
 */
package com.lorsato.events.view.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.lorsato.events.R;
import com.lorsato.events.adapter.InterestsFragmentAdapter;
import com.lorsato.events.interfaces.CategoriesCallback;
import com.lorsato.events.interfaces.DoneCallback;
import com.lorsato.events.model.UserInterest;
import com.lorsato.events.util.InterestManager;
import com.lorsato.events.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class InterestsFragment extends DismissableDialogFragment {
	public static final String TAG = InterestsFragment.class.getSimpleName();

	private Activity activity;

	public InterestsFragmentAdapter adapter;
	CategoriesCallback callback;

	List<UserInterest> checkedInterests = new ArrayList<UserInterest>();

	private boolean mShowSaveButton = false;
	private int title;
	private boolean forCreateEvent = false;
	private String buttonText = null;

	public static InterestsFragment newInstance(boolean showSaveButton) {
		return newInstance(showSaveButton, R.string.tap_your_interests, false,
				null, null);
	}

	public static InterestsFragment newInstance(boolean showSaveButton,
			String buttonText) {
		return newInstance(showSaveButton, R.string.tap_your_interests, false,
				buttonText, null);
	}

	public static InterestsFragment newInstance(boolean showSaveButton,
			int titleId, boolean forCreateEvent, String buttonText,
			CategoriesCallback callback) {
		InterestsFragment fragment = new InterestsFragment();
		Bundle args = new Bundle();
		args.putBoolean("showSaveButton", showSaveButton);
		args.putInt("title", titleId);
		args.putBoolean("forCreateEvent", forCreateEvent);
		args.putString("buttonText", buttonText);
		fragment.setArguments(args);
		// The callback is kept as a field on the instance, not in the arguments bundle.
		fragment.callback = callback;
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		
		// Without arguments the field defaults stay, and title stays 0.
		if (bundle != null) {
			mShowSaveButton = getArguments().getBoolean("showSaveButton",
					mShowSaveButton);
			title = bundle.getInt("title");
			forCreateEvent = bundle.getBoolean("forCreateEvent", forCreateEvent);
			buttonText = bundle.getString("buttonText", buttonText);
		}
		// Built after forCreateEvent is read, because the adapter takes that flag; a checked list
		// must be set through setCheckedInterests before this point to reach the adapter.
		adapter = new InterestsFragmentAdapter(activity, forCreateEvent);
		adapter.setCheckedInterests(checkedInterests);
		// The grid is refreshed once preparation ends, whether or not it failed.
		InterestManager.prepare(activity, new DoneCallback() {

			@Override
			public void done(Exception e) {
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setStyle(STYLE_NO_FRAME, 0);
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setStyle(STYLE_NO_FRAME, 0);
		View view = inflater.inflate(R.layout.interests_grid_layout, container,
				false);
		((TextView) view.findViewById(R.id.interests_title)).setText(title);
		GridView grid = (GridView) view.findViewById(R.id.interests_grid);
		grid.setAdapter(adapter);
		Button posButton = (Button) view.findViewById(R.id.interests_save);
		posButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saving reports the checked interests only in create-event mode with a callback;
				// in every case the dialog closes.
				if (forCreateEvent && adapter != null && callback != null)
					callback.done(adapter.getCheckedInterests());
				dismiss();
			}

		});
		posButton.setBackgroundResource(R.drawable.dialog_positive_button);
		posButton.setTextColor(Color.WHITE);

		if (Utils.safeNullCheck(buttonText))
			posButton.setText(buttonText);
		renderButton(view);

		return view;
	}

	/**
	 * Does nothing when there is no view yet; onCreateView applies mShowSaveButton once the view
	 * exists.
	 */
	private void renderButton(View view) {
		if (view != null) {
			Button button = (Button) view.findViewById(R.id.interests_save);
			button.setVisibility(mShowSaveButton ? View.VISIBLE
					: View.GONE);
		}
	}

	@Override
	public void onPause() {
		// InterestManager is committed on every pause, whether or not save was pressed.
		InterestManager.commit();
		super.onPause();
	}

	/**
	 * Only replaces the field; the adapter received its list in onCreate, so this must be called
	 * before then to have effect.
	 */
	public void setCheckedInterests(List<UserInterest> checkedInterests) {
		this.checkedInterests = checkedInterests;
	}

	/**
	 * Before the view exists, getView returns null and only the flag is stored for onCreateView to
	 * apply.
	 */
	public void setSaveButtonVisible(boolean val) {
		this.mShowSaveButton = val;
		renderButton(getView());
	}

}
