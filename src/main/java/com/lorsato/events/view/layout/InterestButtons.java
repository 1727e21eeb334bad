/*
 * Sets up the three interest buttons of an event screen: interested and in, plus a third that is
 * either a here button or a share button. The third button is a here button only when the event
 * shows here and the user is really logged in; otherwise it is a share button whose visibility
 * follows the share-button test flag in Preferences. When no list adapter is given, each button
 * gets a callback that unselects the other two, making the group act like one exclusive choice.
 */
package com.lorsato.events.view.layout;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.lorsato.events.LorsaTo;
import com.lorsato.events.adapter.EventListAdapter;
import com.lorsato.events.helper.Preferences;
import com.lorsato.events.interfaces.BooleanCallback;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.model.ABTest;
import com.lorsato.events.model.Event;
import com.lorsato.events.view.fragment.DetailsFragment;

public class InterestButtons {
	
	public static void setupSegmentedButtons(FragmentActivity activity, Event event, IButton interested,
			IButton in, IButton here,
			EventListAdapter adapter, DetailsFragment fragment, String location) {
		
		interested.setupInterestedButton(activity, event, fragment, adapter, location);
		in.setupInButton(activity, event, fragment, adapter, location);
		if (event.displayHere() && HTLoginManager.getInstance().isReallyLoggedIn()) {
			here.setupHereButton(activity, event, fragment, adapter, location);
			here.setVisibility(View.VISIBLE);
		} else {
			here.setupShareButton(activity, event, fragment, adapter, location);
			// INVISIBLE rather than GONE keeps the share button's space in the row, so the other
			// two keep their positions when the test is off.
			here.setVisibility(Preferences
					.get(LorsaTo.theApp.getApplicationContext()).isATest(ABTest.SHARE_BUTTON) 
					? View.VISIBLE : View.INVISIBLE);
		}
		// Exclusive callbacks are wired only when adapter is null; with an adapter the three
		// buttons toggle independently.
		if (adapter == null) {
			interested.setCallback(getSegmentedCallbacks(in, here));
			in.setCallback(getSegmentedCallbacks(interested, here));
			here.setCallback(getSegmentedCallbacks(interested, in));
		}
	}
	
	private static BooleanCallback getSegmentedCallbacks(final IButton one, final IButton two) {
		return new BooleanCallback() {
			@Override
			public void done(boolean isClicked) {
				// Only a button turning on clears the other two; turning one off leaves them as
				// they are.
				if (isClicked) {
					one.setIsClicked(false);
					two.setIsClicked(false);
					one.drawIcon();
					two.drawIcon();
				}
			}
		};
	}
}
