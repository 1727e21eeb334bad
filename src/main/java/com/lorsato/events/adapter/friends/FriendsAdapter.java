/*
 * Draws checkable friend rows: a row shows its check mark when its person is in the checked set,
 * which a caller can share through the four-argument constructor. Profile pictures load only when
 * showProfilePic is set. Each drawn person is stamped with the draw time and added to rendered.
 */
package com.lorsato.events.adapter.friends;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.helper.NetworkManager;
import com.lorsato.events.model.Person;
import com.lorsato.events.util.Utils;

import java.util.HashSet;
import java.util.Set;

public class FriendsAdapter extends FriendBaseAdapter {

	public final static String TAG = FriendsAdapter.class.getSimpleName();

	Context mContext;
	
	boolean showProfilePic;

	static public class ItemHolder {
		public RelativeLayout outer;
		public ImageView check;
		public NetworkImageView icon;
		public ImageView groupIcon;
		public TextView name;
	}

	public FriendsAdapter( final Context context, boolean showProfilePic, FriendLoader friendLoader ) {
		// Without a shared set, checks start empty and belong to this adapter alone.
		this( context, showProfilePic, friendLoader, new HashSet<Person>() );
	}

	public FriendsAdapter( final Context context, boolean showProfilePic, FriendLoader friendLoader, Set<Person> checked ) {
		super( context, R.layout.friends_list_row, friendLoader, checked );
		mContext = context;
		
		this.showProfilePic = showProfilePic;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		final ItemHolder holder;

		if( convertView == null ) {
			// Inflates the layout id stored by the base class, friends_list_row here.
			convertView = ((LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE )).inflate( resource, parent, false );

			holder = new ItemHolder();

			holder.icon = (NetworkImageView) convertView.findViewById( R.id.friendsList_profpic );
			holder.groupIcon = (ImageView) convertView.findViewById( R.id.friendsList_groupicon );
			holder.name = (TextView) convertView.findViewById( R.id.friendsList_friendname );
			holder.check = (ImageView) convertView.findViewById( R.id.friendsList_checkmark );

			holder.outer = (RelativeLayout) convertView.findViewById( R.id.friendsList_outer_box );

			// Shown until the network image arrives; set once per inflated row.
			holder.icon.setDefaultImageResId( R.drawable.event_box_default_image );

			convertView.setTag( holder );

		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		final Person friend = getItem( position );
		friend.timeStamp = System.currentTimeMillis();

		rendered.add( friend );

		// The tags let code holding the outer box or the name view get back the holder or the
		// person.
		holder.outer.setTag( holder );
		holder.name.setText( friend.name );
		holder.name.setTag( friend );
		// INVISIBLE, unlike GONE, still takes its space in the layout.
		holder.groupIcon.setVisibility( View.INVISIBLE );

		// If a caller passed a null set, no row is marked.
		if( checked != null && checked.contains( friend ) ) {
			holder.check.setVisibility( View.VISIBLE );
		} else {
			holder.check.setVisibility( View.GONE );
		}
		
		if(showProfilePic){
			holder.icon.setVisibility( View.VISIBLE );
			String profURL = LorsaTo.theApp.getApi().getPersonProfileImageUrl( friend.userId, 100 );
			if( Utils.safeNullCheck( profURL ) ) {
				holder.icon.setImageUrl( profURL, NetworkManager.getInstance( mContext ).getImageLoader() );
			}
		}else{
			holder.icon.setVisibility( View.GONE );
		}
		

		return convertView;

	}

	@Override
	public Person getItem( int index ) {
		// Reads the shown list, which is the search subset while a filter is active.
		return personList.get( index );
	}

	@Override
	public int getCount() {
		return personList.size();
	}

	public boolean contains(Person friend){
		// Checks only the shown list, so a person hidden by a search is not found; matching uses
		// Person.equals.
		return personList.contains( friend );
	}
}
