/*
 * Autocompletes place names as the user types by querying the app API's location search. It keeps
 * parallel description and reference lists, so getReference(position) pairs with
 * getItem(position). The filter allows one request in flight and one search every two seconds,
 * remembers the latest query typed meanwhile and searches it when the running request ends.
 * Results reach the list through notifyDataSetChanged from the response handler rather than
 * through publishResults.
 */
package com.lorsato.events.adapter;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.api.APIResponse;
import com.lorsato.events.interfaces.DoneCallback;
import com.lorsato.events.location.LocationHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
	private ArrayList<String> resultList = new ArrayList<String>();
	private ArrayList<String> referenceList = new ArrayList<String>();
	/**
	 * Set while a request is in flight; qualifying queries typed meanwhile only update
	 * currentQuery.
	 */
	private boolean alreadySearching;
	/**
	 * Time in milliseconds when the last search started, used for the two-second spacing.
	 */
	private long lastSearched;
	private String currentQuery;
	
	public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}
	
	@Override
	public int getCount() {
		return resultList.size();
	}
	
	@Override
	public String getItem(int index) {
		return resultList.get(index);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.location_result, parent, false);
			convertView.setTag(convertView.findViewById(R.id.location_result));
		}
		((TextView)convertView.getTag()).setText(getItem(position));
		
		return convertView;
	}
	
	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(final CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				
				// Queries shorter than 3 characters start no search and get the current results.
				// One typed while a request is in flight is kept and searched when it ends.
				if (constraint != null && constraint.length() > 2) {
					currentQuery = constraint.toString();
				}
				if (constraint != null && constraint.length() > 2 && !alreadySearching) {
					// search at most once every two seconds: a query typed sooner waits out the rest
					SystemClock.sleep(Math.max(0, lastSearched + 2000 - System.currentTimeMillis()));
					alreadySearching = true;
					lastSearched = System.currentTimeMillis();
					autoComplete(currentQuery, new DoneCallback() {
						@Override
						public void done(Exception e) {
							FilterResults filterResultsData = new FilterResults();
							filterResultsData.values = resultList;
							filterResultsData.count = resultList.size();
							if(filterResultsData.count > 0)
								notifyDataSetChanged();
							alreadySearching = false;
							// If the user typed on while this search ran, the newer query is
							// filtered, starting the next round.
							if (!constraint.toString().equals(currentQuery)) {
								filter(currentQuery);
							}
						}
					});
				}
				// Returns the results held now; the search started above refreshes the list later.
				filterResults.values = resultList;
				filterResults.count = resultList.size();
				return filterResults;
			}
			
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
			}
		};
		
	}
	
	private void autoComplete(String input, final DoneCallback doneCallback) {
		HashMap<String, String> params = new HashMap<String, String>();
		Location loc = LocationHandler.getCurrentLocation();
		if (loc != null) {
			// With a known location the search is biased around it with a radius of 200; without
			// one no location is sent.
			params.put("location", loc.getLatitude()+","+loc.getLongitude());
			params.put("radius", "200");
		}
		LorsaTo.theApp.getApi().getLocationSearchResults(params, input, new APIResponse<JSONObject>() {
			@Override
			public void onSuccess(JSONObject data) {
				try {
					JSONArray predsJsonArray = data.getJSONArray("predictions");
					// Both lists are replaced, not cleared, so index i of each comes from the same
					// prediction.
					resultList = new ArrayList<String>(predsJsonArray.length());
					referenceList = new ArrayList<String>(predsJsonArray.length());
					for (int i=0;i<predsJsonArray.length();i++) {
						JSONObject current = predsJsonArray.getJSONObject(i);

						resultList.add(current.getString("description"));
						referenceList.add(current.getString("reference"));
					}
					notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// done runs after success and after a parse failure, as onError also calls it, so
				// alreadySearching is cleared once any response arrives.
				doneCallback.done(null);
			}
			
			@Override
			public void onError(Exception ex) {
				ex.printStackTrace();
				doneCallback.done(ex);
			}
		});
	}
	
	public String getReference(int position) {
		return referenceList.get(position);
	}
	
}
