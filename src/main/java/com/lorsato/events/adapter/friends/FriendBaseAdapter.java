/*
 * Base list adapter with two lists: personList, which rows are drawn from, and cached, the full
 * result of the last load. load() hands a fresh list to a FriendLoader, and its callback copies
 * that list into cached and re-runs any active search. The filter builds personList as a subset of
 * cached, and restores a copy of cached on a blank search. Subclasses draw the rows and record
 * each drawn person in rendered.
 */
package com.lorsato.events.adapter.friends;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.lorsato.events.model.Person;
import com.lorsato.events.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class FriendBaseAdapter extends ArrayAdapter<Person> implements Filterable {

	/**
	 * Full unfiltered result of the last finished load; searches read only from it, never from
	 * personList.
	 */
	List<Person> cached = new ArrayList<Person>();

	List<Person> personList = new ArrayList<Person>();

	Set<Person> rendered = new HashSet<Person>();

	FriendLoader friendLoader;

	int resource;

	boolean checkAll;

	Set<Person> checked;

	View loading;

	/**
	 * Last constraint given to the filter, or null once a blank search is published; load()
	 * re-applies it.
	 */
	CharSequence searching;

	public FriendBaseAdapter( final Context context, final int resource, FriendLoader friendLoader, Set<Person> checked ) {
		super( context, resource );
		this.friendLoader = friendLoader;
		this.checked = checked;
		this.resource = resource;
	}

	@Override
	public Person getItem( int position ) {
		return personList.get( position );
	}

	@Override
	public int getCount() {
		return personList.size();
	}

	public FriendBaseAdapter( final Context context, final int resource, FriendLoader friendLoader ) {
		this( context, resource, friendLoader, new HashSet<Person>() );
	}

	public void load() {
		// The loader fills an empty list, so neither a search's subset nor an earlier load stays
		// in it.
		personList = new ArrayList<Person>();
		notifyDataSetChanged();
		friendLoader.loadFriends( personList, new Runnable() {
			@Override
			public void run() {
				cached = new ArrayList<Person>( getPersonList() );

				//If we're currently filtering, re-apply the filter to the new list
				if( searching != null ) {
					getFilter().filter( searching );
				}

				FriendBaseAdapter.this.notifyDataSetChanged();

				if( loading != null ) {
					loading.setVisibility( View.GONE );
				}
			}
		} );
	}

	public List<Person> getPersonList() {
		return personList;
	}

	public List<String> getPeople( int start, int end, boolean reverse ) {
		// Collects user ids for positions start to end inclusive, skipping any outside the list;
		// with reverse, each id is inserted at the front. Example: with four rows, start 2 and end
		// 5 give rows 2 and 3, or 3 then 2 when reversed. If end is below start - 1 the capacity
		// is negative and ArrayList throws.
		List<String> ids = new ArrayList<String>( end - start + 1 );
		for( int i = start; i <= end; i++ ) {
			if( i < getCount() && i >= 0 ) {
				ids.add( reverse ? 0 : ids.size(), personList.get( i ).userId );
			}
		}
		return ids;
	}

	public void setLoading( View loading ) {
		this.loading = loading;
		// If the load already finished, its callback found no view to hide, so hide it here.
		if( cached.size() > 0 ) {
			loading.setVisibility( View.GONE );
		}
	}

	@Override
	public Filter getFilter() {
		return new Filter() {

			@Override @SuppressWarnings( "unchecked" )
			protected void publishResults( CharSequence constraint, FilterResults results ) {
				if( results == null ) {
					searching = null;
					personList = new ArrayList<Person>( cached );
				} else {
					personList = (List<Person>) results.values;
				}
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering( CharSequence constraint ) {
				searching = constraint;

				FilterResults results = new FilterResults();

				// A constraint that is blank after trimming yields null results, which
				// publishResults takes as the signal to show all of cached.
				if( !Utils.safeNullCheck( constraint.toString().trim() ) ) {
					results = null;
				} else {

					String search = constraint.toString().toLowerCase();

					List<Person> searchedFriends = new ArrayList<Person>( cached.size() );
					for( Person cachedPerson : cached ) {
						// A name matches if any space-separated word starts with the whole
						// lowercased search, so "li" finds "Ana Lima" but "ana li" finds nothing.
						for( String name : cachedPerson.name.toLowerCase().split( " " ) ) {
							if( name.startsWith( search ) ) {
								searchedFriends.add( cachedPerson );
								break; //Breaks out of the inner loop. We've already added.
							}
						}
					}

					results.values = searchedFriends;
					results.count = searchedFriends.size();
				}

				return results;
			}
		};
	}

	public Set<Person> getRendered() {
		return rendered;
	}

	public List<Person> getCached() {
		return cached;
	}

	public void toggleCheckAll() {
		// checkAll records the last toggle, not the checked set's contents, so the next call
		// reverses it for whoever is shown now.
		if( checkAll ) {
			checked.removeAll( personList );
			checkAll = false;
		} else {
			checked.addAll( personList );
			checkAll = true;
		}
	}
}
