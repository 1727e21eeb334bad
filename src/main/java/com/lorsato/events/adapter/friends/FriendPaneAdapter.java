/*
 * Draws friend rows with a picture, a name and action buttons whose state depends on the display
 * group and, for Friend rows, on their relation mask. Friend, follow and ignore clicks go through
 * one RelationManager, while contacts are invited by SMS. Each click redraws that row's buttons at
 * once, without waiting for a reply. The manager reports to the shared response object, which runs
 * relationCallback on success and only logs on failure.
 */
package com.lorsato.events.adapter.friends;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.toolbox.NetworkImageView;
import com.crashlytics.android.Crashlytics;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.api.APIResponse;
import com.lorsato.events.helper.ImageLoader;
import com.lorsato.events.helper.NetworkManager;
import com.lorsato.events.helper.SmsHelper;
import com.lorsato.events.helper.TrackingHelper;
import com.lorsato.events.interfaces.ContactsCallback;
import com.lorsato.events.listener.YesNoDialogListener;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.model.Contact;
import com.lorsato.events.model.Friend;
import com.lorsato.events.model.Person;
import com.lorsato.events.model.Relation;
import com.lorsato.events.model.handler.UserHandler;
import com.lorsato.events.util.RelationManager;
import com.lorsato.events.util.Utils;
import com.lorsato.events.view.layout.FlatButton;

import java.util.ArrayList;
import java.util.List;

public class FriendPaneAdapter extends FriendBaseAdapter {

	final static String TAG = FriendPaneAdapter.class.getSimpleName();

	/**
	 * Listeners read person at click time, so on a recycled row they act on whoever the row shows
	 * then.
	 */
	private static class ChildViewHolder {
		NetworkImageView image;
		TextView name;

		FlatButton buttonR, buttonIgnore, buttonConfirm;

		Person person;

		public void hideIgnoreConfirm() {
			buttonIgnore.setVisibility( View.GONE );
			buttonConfirm.setVisibility( View.GONE );
			buttonR.setVisibility( View.VISIBLE );
		}

		public void showIgnoreConfirm() {
			buttonIgnore.setVisibility( View.VISIBLE );
			buttonConfirm.setVisibility( View.VISIBLE );
			buttonR.setVisibility( View.GONE );
		}

		public int getRelationMask() {
			// Contacts have no relation mask and count as 0; any other Person here must be a
			// Friend, or the cast throws.
			return person instanceof Contact ? 0 : ((Friend) person).relationMask;
		}
	}

	/**
	 * Values for group. Since group starts at 0, an adapter acts as PENDING until setGroup is
	 * called.
	 */
	public static final int PENDING = 0;
	public static final int SUGGESTED = 2;
	public static final int FOLLOWS = 3;
	public static final int CONTACTS = 4;

	int group;

	FragmentActivity context;

	ImageLoader imageLoader;

	RelationManager man;

	Runnable relationCallback;

	public FriendPaneAdapter( FragmentActivity context, FriendLoader friendLoader, Runnable relationCallback ) {
		super( context, R.layout.friends_pane_child, friendLoader );
		this.context = context;

		imageLoader = NetworkManager.getInstance( context ).getImageLoader();
		this.relationCallback = relationCallback;

		// response is declared further down, but field initializers run before this constructor
		// body, so the manager receives a non-null handler.
		man = new RelationManager( HTLoginManager.getInstance().getUserId(), response );
	}

	@Override
	public View getView( int position, View container, ViewGroup parent ) {
		final ChildViewHolder holder;
		if( container == null ) {
			holder = new ChildViewHolder();

			container = LayoutInflater.from( context ).inflate( R.layout.friends_pane_child, parent, false );
			holder.image = (NetworkImageView) container.findViewById( R.id.friend_pane_child_profile );
			holder.name = (TextView) container.findViewById( R.id.friend_pane_child_name );
			holder.buttonR = (FlatButton) container.findViewById( R.id.friend_pane_child_second );
			holder.buttonIgnore = (FlatButton) container.findViewById( R.id.friend_pane_ignore );
			holder.buttonConfirm = (FlatButton) container.findViewById( R.id.friend_pane_confirm );

			container.setTag( holder );
		} else {
			holder = (ChildViewHolder) container.getTag();
		}

		holder.person = getItem( position );
		// Stamps the draw time and records the person as rendered, for callers of getRendered.
		holder.person.timeStamp = System.currentTimeMillis();

		rendered.add( holder.person );

		String profURL = LorsaTo.theApp.getApi().getPersonProfileImageUrl( holder.person.userId, 100 );

		// CONTACTS rows never show a picture; in other groups the URL must pass the check, and the
		// image is preloaded at high priority before binding.
		if( Utils.safeNullCheck( profURL ) && group != CONTACTS ) {
			holder.image.setVisibility( View.VISIBLE );
			holder.image.setErrorImageResId( R.drawable.event_null_image );
			imageLoader.preload( profURL, Request.Priority.HIGH );
			holder.image.setImageUrl( profURL, imageLoader );
		} else {
			holder.image.setVisibility( View.GONE );
		}

		holder.name.setText( holder.person.name );

		// In SUGGESTED and FOLLOWS, strict LorsaTo friends show Friends, and Facebook-only or
		// leading relations get the add flow. Everyone else shows Following.
		switch( group ) {
		case SUGGESTED:
		case FOLLOWS:
			if( Relation.isStrictlyHTFriend( holder.getRelationMask() ) ) {
				setupIsFriend( holder );
			} else if( Relation.isStrictlyFBFriend( holder.getRelationMask() ) || Relation.isLeading( holder.getRelationMask() ) ) {
				addFriendHelper( holder );
			} else {
				setupFollowing( holder );
			}
			break;
		// PENDING, CONTACTS and any other group value go straight to the request flow.
		default:
			addFriendHelper( holder );
			break;
		}

		return container;
	}

	public FriendPaneAdapter setGroup( int group ) {
		this.group = group;
		return this;
	}

	/**
	 * A strict LorsaTo friend gets the Friends button. An existing request gives the Requested or
	 * Confirmed label. Anyone else gets Add, or Confirm and Ignore.
	 */
	private void addFriendHelper( ChildViewHolder holder ) {
		if( Relation.isStrictlyHTFriend( holder.getRelationMask() ) ) {
			setupIsFriend( holder );
		} else if( Relation.isFriendRequested( holder.getRelationMask() ) ) {
			setupConfirmedFriend( holder );
		} else {
			setupConfirmFriend( holder );
		}
	}

	private void setupIsFriend( ChildViewHolder holder ) {
		holder.hideIgnoreConfirm();

		holder.buttonR.setText( context.getString( R.string.friends ) );
		holder.buttonR.setIcon( R.drawable.ic_check_white );
		holder.buttonR.enableIcon( true );
		holder.buttonR.setStyle( FlatButton.Style.GREEN );
		holder.buttonR.setOnClickListener( unFriendListener( holder ) );
	}

	private void setupConfirmFriend( ChildViewHolder holder ) {
		// In PENDING the Confirm and Ignore pair replaces the single button.
		if( group == PENDING ) {
			holder.showIgnoreConfirm();
			holder.buttonConfirm.setOnClickListener( confirmFriendListener( holder ) );
			holder.buttonIgnore.setOnClickListener( ignoreFriendListener( holder ) );
		} else {
			holder.hideIgnoreConfirm();

			// A contact already recorded by sendSmsInvite gets an inert Requested button, so it
			// can't be invited twice from here.
			if( holder.person instanceof Contact && UserHandler.contactIsInvited( (Contact) holder.person ) ) {
				holder.buttonR.setText( context.getString( R.string.requested ) );
				holder.buttonR.setIcon( R.drawable.ic_check_white );
				holder.buttonR.enableIcon( true );
				holder.buttonR.setStyle( FlatButton.Style.NEUTRAL );
				holder.buttonR.setOnClickListener( null );
			} else {
				holder.buttonR.setText( context.getString( R.string.menu_friends_add ) );
				holder.buttonR.setIcon( R.drawable.ic_add_white );
				holder.buttonR.enableIcon( true );
				holder.buttonR.setStyle( FlatButton.Style.BLUE );
				holder.buttonR.setOnClickListener( confirmFriendListener( holder ) );
			}
		}
	}

	private void setupConfirmedFriend( ChildViewHolder holder ) {
		holder.hideIgnoreConfirm();
		// Same state under two labels: in PENDING the user accepted a request, while in other
		// groups the user sent one.
		switch( group ) {
		case PENDING:
			holder.buttonR.setText( context.getString( R.string.confirmed ) );
			holder.buttonR.setIcon( R.drawable.ic_check_white );
			holder.buttonR.enableIcon( true );
			holder.buttonR.setStyle( FlatButton.Style.GREEN );
			break;
		default:
			holder.buttonR.setText( context.getString( R.string.requested ) );
			holder.buttonR.setIcon( R.drawable.ic_check_white );
			holder.buttonR.enableIcon( true );
			holder.buttonR.setStyle( FlatButton.Style.NEUTRAL );
			break;
		}

		// With no listener, the request can't be sent again from this row.
		holder.buttonR.setOnClickListener( null );
	}

	private void setupFollowing( ChildViewHolder holder ) {
		holder.hideIgnoreConfirm();

		holder.buttonR.setText( context.getString( R.string.following ) );
		holder.buttonR.setIcon( R.drawable.ic_check_white );
		holder.buttonR.enableIcon( true );
		holder.buttonR.setStyle( FlatButton.Style.GREEN );
		holder.buttonR.setOnClickListener( unFollowFriend( holder ) );
	}

	private void setupUnFollowed( ChildViewHolder holder ) {
		holder.hideIgnoreConfirm();

		holder.buttonR.setText( context.getString( R.string.follow ) );
		holder.buttonR.setIcon( R.drawable.ic_add_white );
		holder.buttonR.enableIcon( true );
		holder.buttonR.setStyle( FlatButton.Style.BLUE );
		holder.buttonR.setOnClickListener( followFriend( holder ) );
	}

	private void setupIgnoredFriend( ChildViewHolder holder ) {
		holder.hideIgnoreConfirm();

		holder.buttonR.setText( context.getString( R.string.ignored ) );
		holder.buttonR.setIcon( R.drawable.ic_close_white );
		holder.buttonR.enableIcon( true );
		holder.buttonR.setStyle( FlatButton.Style.NEUTRAL );
	}

	/**
	 * Only the label changes; the icon and style stay from the previous state.
	 */
	private void setupRemovedFriend( ChildViewHolder holder ) {
		holder.hideIgnoreConfirm();

		holder.buttonR.setText( context.getString( R.string.removed ) );
	}

	private View.OnClickListener confirmFriendListener( final ChildViewHolder holder ) {
		return new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				// group is read at click time, not bind time. In PENDING a click accepts the
				// incoming request.
				if( group == PENDING ) {
					man.friend( holder.person.userId );
				} else {
					Person person = holder.person;

					if( person instanceof Contact ) {
						final ArrayList<Contact> contacts = new ArrayList<Contact>();
						contacts.add( (Contact) person );

						// When settings ask for it, the invite waits for a yes/no dialog whose
						// text is smsConfirmationText formatted with a count of 1. The row turns
						// to Requested only on yes.
						if( LorsaTo.theApp.getSettings().smsShowConfirmation ) {
							String messageString = String.format( LorsaTo.theApp.getSettings().smsConfirmationText, 1 );
							Utils.showYesNoDialog( context, messageString, new YesNoDialogListener() {

								@Override
								public void onConfirm() {
									TrackingHelper.trackModalAction( "Client SMS Confirmation", "Send", null, "Friends Pane" );
									sendSmsInvite( contacts );
									setupConfirmedFriend( holder );
								}

								@Override
								public void onClose() {
									TrackingHelper.trackModalAction( "Client SMS Confirmation", "Cancel", null, "Friends Pane" );
								}
							} );

							TrackingHelper.trackViewedModal( "Client SMS Confirmation", "Friends Pane" );
						} else {
							sendSmsInvite( contacts );
							setupConfirmedFriend( holder );
						}
					} else {
						// Non-contacts get a friend request, and the row shows Requested before
						// the server answers.
						man.requestFriend( person.userId );
						TrackingHelper.trackInviteFriends( "Friends Add Friends", 1, 0, 0 );
						setupConfirmedFriend( holder );
					}
				}
			}
		};
	}

	private static void sendSmsInvite( final ArrayList<Contact> contacts ) {
		//Send out an SMS invite to the contacts.
		SmsHelper.sendSmsToContacts( new ArrayList<Contact>( contacts ), null, new ContactsCallback() {
			@Override
			public void done( final List<Contact> failedContacts, Exception e ) {

				// The attempted count is passed twice along with the failure count, and failed
				// contacts are handed to the API invite instead.
				TrackingHelper.trackInviteFriends( "Friends Add Friends", contacts.size(), contacts.size(), failedContacts.size() );

				if( failedContacts.size() > 0 ) {
					LorsaTo.theApp.getApi().inviteContacts( failedContacts, null );
				}

				// Only the first contact is recorded as invited; confirmFriendListener always
				// passes exactly one.
				if( !contacts.isEmpty() ) {
					UserHandler.addInvitedContact( contacts.get( 0 ) );
				}
			}
		} );
	}

	private View.OnClickListener unFriendListener( final ChildViewHolder holder ) {
		return new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Removal needs a yes in the dialog; No only dismisses and leaves the row
				// unchanged.
				new AlertDialog.Builder( context )
						.setTitle( R.string.remove_friend_title )
						.setMessage( String.format( context.getString( R.string.remove_friend_confirmation ), holder.person.name ) )
						.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialogInterface, int i ) {
								man.unFriend( holder.person.userId );
								setupRemovedFriend( holder );
							}
						} )
						.setNegativeButton( R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialogInterface, int i ) {
								dialogInterface.dismiss();
							}
						} ).show();
			}
		};
	}

	private View.OnClickListener ignoreFriendListener( final ChildViewHolder holder ) {
		return new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Ignore, unfollow and follow each send the change and redraw the row at once;
				// follow and unfollow switch the row between each other's states.
				man.ignoreRequest( holder.person.userId );
				setupIgnoredFriend( holder );
			}
		};
	}

	private View.OnClickListener unFollowFriend( final ChildViewHolder holder ) {
		return new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				man.unFollow( holder.person.userId );
				setupUnFollowed( holder );
			}
		};
	}

	private View.OnClickListener followFriend( final ChildViewHolder holder ) {
		return new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				man.follow( holder.person.userId );
				setupFollowing( holder );
			}
		};
	}

	/**
	 * Shared by every RelationManager call from this adapter. Success runs relationCallback when
	 * one was given. A failure is logged and reported to Crashlytics, and rows already redrawn are
	 * not reverted.
	 */
	APIResponse<String> response = new APIResponse<String>() {
		@Override
		public void onSuccess( String data ) {
			Log.i( "FriendsPane", "Server update successful" );
			if( relationCallback != null ) {
				relationCallback.run();
			}
		}

		@Override
		public void onError( Exception ex ) {
			Log.i( "FriendsPane", "Server update FAILED" );
			Crashlytics.logException( ex );
			ex.printStackTrace();
		}
	};
}
