/*
 * A Button that toggles between a clicked and an unclicked look: bold white text versus normal
 * gray text, with an optional inline icon chosen by state. The label and icons are resource ids
 * stored by the setup methods, and setIsClicked redraws from them, so each setup method sets them
 * before setting the state. click flips the state and reports it to a BooleanCallback, which
 * InterestButtons uses to make a group of buttons exclusive. Each setup method also installs an
 * InterestListener bound to the event and a kind of interest or action.
 */
package com.lorsato.events.view.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.Button;

import com.lorsato.events.R;
import com.lorsato.events.adapter.EventListAdapter;
import com.lorsato.events.interfaces.BooleanCallback;
import com.lorsato.events.listener.InterestListener;
import com.lorsato.events.model.Event;
import com.lorsato.events.model.Interest;
import com.lorsato.events.view.fragment.DetailsFragment;

public class IButton extends Button {
	
	/**
	 * Kept only in this field; it is not the view's own selected or pressed state.
	 */
	private boolean isClicked;
	private Context context;
	/**
	 * String resource id of the label; 0 means unset, and drawIcon then leaves the text alone.
	 */
	private int text;
	/**
	 * Drawable ids for the clicked and unclicked icon; both 0 means a plain text label.
	 */
	private int enabled;
	private int disabled;
	private BooleanCallback callback;
	
	public IButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	public IButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public IButton(Context context) {
		super(context);
		this.context = context;
	}
	
	public boolean isClicked() {
		return isClicked;
	}
	
	/**
	 * Not wired to the view's own tap handling; a caller decides when to toggle, and the callback
	 * gets the new state.
	 */
	public void click() {
		isClicked ^= true;
		setIsClicked(isClicked);
		if (callback != null) {
			callback.done(isClicked);
		}
	}
	
	/**
	 * Redraws but never calls the callback, so sibling buttons can be reset from inside a callback
	 * without starting a chain of updates.
	 */
	public void setIsClicked(boolean flag) {
		isClicked = flag;
		
		if (isClicked) {
			setTypeface(null, Typeface.BOLD);
			setTextColor(context.getResources().getColor(R.color.white));
		} else {
			setTypeface(null, Typeface.NORMAL);
			setTextColor(context.getResources().getColor(
					android.R.color.darker_gray));
		}
		
		drawIcon();
	}
	
	public void drawIcon() {
		if (text != 0) {
			if (enabled == 0 && disabled == 0) {
				setText(context.getString(text));
			} else {
				// Two spaces are prepended and the span covers only index 0, so the icon replaces
				// the first space and the second separates it from the text: "  Interested" draws
				// as icon, space, "Interested".
				Spannable label = new SpannableString("  "
						+ context.getString(text));
				label.setSpan(new ImageSpan(context, isClicked ? enabled : disabled,
						ImageSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				setText(label);
			}
		}
	}
	
	public void setCallback(BooleanCallback cb) {
		callback = cb;
	}
	
	/**
	 * Only stores the id; the label changes on the next setIsClicked or drawIcon.
	 */
	public void setDefault(int textResId) {
		text = textResId;
	}
	
	public void setIcons(int enabled, int disabled) {
		this.enabled = enabled;
		this.disabled = disabled;
	}
	
	/*
	 * Setup Button for Interested Click
	 */
	public void setupInterestedButton(FragmentActivity activity, Event event,
			DetailsFragment fragment, EventListAdapter adapter, String location) {
		// Text and icons are set before setIsClicked because that call redraws the label from
		// them.
		text = R.string.event_interested_button;
		setIcons(R.drawable.enabled_heart, R.drawable.disabled_heart);
		setIsClicked(event.isInterestState(Interest.INTERESTED));
		setOnClickListener(new InterestListener(activity, event,
				Interest.INTERESTED, fragment, adapter, null, location));
	}
	
	/*
	 * Setup Button for In Click
	 */
	public void setupInButton(FragmentActivity activity, Event event,
			DetailsFragment fragment, EventListAdapter adapter, String location) {
		text = R.string.event_in_button;
		setIcons(R.drawable.checkmark_green, R.drawable.checkmark_gray);
		setIsClicked(event.isInterestState(Interest.IN));
		setOnClickListener(new InterestListener(activity, event, Interest.IN,
				fragment, adapter, null, location));
	}
	
	/*
	 * Setup Button for Here Click
	 */
	public void setupHereButton(FragmentActivity activity, Event event,
			DetailsFragment fragment, EventListAdapter adapter, String location) {
		text = R.string.event_here_button;
		setIcons(R.drawable.here_pin_pink,
				R.drawable.here_pin_gray);
		setIsClicked(event.isInterestState(Interest.HERE));
		setOnClickListener(new InterestListener(activity, event, Interest.HERE,
				fragment, adapter, null, location));
	}
	
	/*
	 * Setup Button for Invite Click
	 */
	public void setupInviteButton(FragmentActivity activity, Event event,
			DetailsFragment fragment, EventListAdapter adapter, String location) {
		text = R.string.invite;
		setIcons(0, 0);
		// Invite has no icons and always uses the clicked look, bold white text.
		setIsClicked(true);
		setOnClickListener(new InterestListener(activity, event, null,
				fragment, adapter, "Host", location));
	}
	
	/*
	 * Setup Button for Share Click
	 */
	public void setupShareButton(FragmentActivity activity, Event event,
			DetailsFragment fragment, EventListAdapter adapter, String location) {
		text = R.string.actionbar_share;
		setIcons(R.drawable.share_button_icon, R.drawable.share_button_icon);
		// Share uses the same icon for both states and always starts in the unclicked look.
		setIsClicked(false);
		setOnClickListener(new InterestListener(activity, event, null,
				fragment, adapter, "Share", location));
	}
}
