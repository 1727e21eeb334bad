/*
 * Adapts a list of deals to list rows in one of two layouts, chosen by the layout resource passed
 * to the constructor: a simple row with a picture and a highlighted title, or a detailed card with
 * prices, discount, distance and a buy button. getView inflates or reuses the row, then hands it
 * to the matching filler method. The filler methods draw on the helper methods below for
 * formatting.
 */
package com.lorsato.events.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lorsato.events.R;
import com.lorsato.events.helper.NetworkManager;
import com.lorsato.events.location.LocationHandler;
import com.lorsato.events.model.Deal;
import com.lorsato.events.util.Utils;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DealsAdapter extends ArrayAdapter<Deal> {
	
	private Context context;
	private List<Deal> deals;
	private int resource;
	/**
	 * Discount phrases, tried in order against the lowercased title; the first pattern that finds
	 * a non-empty match decides what gets highlighted.
	 */
	private String[] regex = new String[] {"([0-9]{2})\\s*%\\s*off", "[a-z]+\\s*off", "\\$[0-9]*\\.?[0-9]*\\s*off", "buy.*get.*free", "[0-9]*%", "\\$[0-9]*"};
	
	public DealsAdapter(Context context, int resource, List<Deal> deals) {
		// The list is kept in the field rather than handed to the superclass, so getCount and
		// getItem are overridden to read it, and a null list shows as empty.
		super(context, resource);
		this.context = context;
		this.deals = deals;
		this.resource = resource;
	}
	
	@Override
	public int getCount() {
		return deals == null ? 0 : deals.size();
	}
	
	@Override
	public Deal getItem(int position) {
		return deals == null ? null : deals.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(resource, parent, false);
		}
		
		// A layout matching neither case returns the inflated row unfilled.
		switch (resource) {
		case R.layout.item_detailed_deal:
			convertView = getDetailedView(position, convertView);
			break;
		case R.layout.item_simple_deals:
			convertView = getSimpleView(position, convertView);
			break;
		}
		
		return convertView;
	}
	
	private View getSimpleView(int position, View v) {
		Deal deal = getItem(position);
		
		final NetworkImageView image = (NetworkImageView) v.findViewById(R.id.deals_picture);
		// Passing 0 clears any background, so the row shows only the loaded image or the
		// placeholder.
		image.setBackgroundResource(0);
		image.setDefaultImageResId(R.drawable.event_null_image);
		image.setErrorImageResId(R.drawable.event_null_image);
		image.setImageUrl(deal.image, NetworkManager.getInstance(context).getImageLoader());
		
		TextView textView = (TextView) v.findViewById(R.id.deals_description);

		textView.setText(getFormattedTitle(deal.title));
		

		return v;
	}
		
	private View getDetailedView(int position, View v) {
		final Deal deal = getItem(position);
		
		TextView original_price = (TextView) v.findViewById(R.id.detailed_deal_original_price);
		// A value with only zeros after the point drops them, so "20.00" shows as "20" and "20.50"
		// stays "20.50".
		original_price.setText(context.getString(R.string.money_sign) + (deal.value.matches(".*\\.0+") ? deal.value.split("\\.")[0] : deal.value));
		original_price.setPaintFlags(original_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

		TextView new_price = (TextView) v.findViewById(R.id.detailed_deal_new_price);
		new_price.setText(context.getString(R.string.money_sign) + (deal.price.matches(".*\\.0+") ? deal.price.split("\\.")[0] : deal.price));
		
		TextView discount = (TextView) v.findViewById(R.id.detailed_deal_discount);
		// Value is the price before the discount and price is the price after it.
		discount.setText(getDiscount(deal.value, deal.price));
		
		TextView description = (TextView) v.findViewById(R.id.detailed_deal_description);
		description.setText(deal.long_title);
		
		NetworkImageView image = (NetworkImageView) v.findViewById(R.id.detailed_deal_image);
		image.setImageUrl(deal.image_big, NetworkManager.getInstance(context).getImageLoader());
		image.setErrorImageResId(R.drawable.event_null_image);
		
		TextView distance = (TextView) v.findViewById(R.id.detailed_deal_distance);
		String distanceString = getDistanceFromEvent(deal.geoLocation);
		// Keeps one digit after the point, so "3.14159" becomes "3.1"; text without a point gets
		// ".0" added, so "?" shows as "?.0".
		distance.setText((distanceString.contains(".") ? distanceString.substring(0, distanceString.indexOf(".") + 2) : distanceString + ".0") + context.getString(R.string.deals_distance_miles_from));
		
		TextView location = (TextView) v.findViewById(R.id.detailed_deal_location);
		location.setText(deal.merchant_name);
		
		TextView title = (TextView) v.findViewById(R.id.detailed_deal_title);
		title.setText(deal.title);
		
		// The listener captures this row's deal, so a recycled view gets a new listener on each
		// bind.
		v.findViewById(R.id.detailed_buy).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Utils.openUrlInWebview(context, deal.url);
				
			}
		});
		
		return v;
	}

	// Highlights the first discount phrase found in the title
	private SpannableStringBuilder getFormattedTitle(String title) {
		
		SpannableStringBuilder sb = new SpannableStringBuilder(title);
		
		title = title.toLowerCase(Locale.US);
		
		ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(0, 255, 0));
		StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD);
		
		// If no pattern matches, start and end stay 0, so both spans are empty and the space is
		// inserted at the front.
		int start = 0, end = 0;
		
		for(String reg : regex) {
			Matcher matcher = Pattern.compile(reg).matcher(title);
			if (matcher.find()) {
				// Positions are found in the lowercased copy but applied to the original text; for
				// "Get 50% off dinner" the first pattern matches "50% off", giving start 4 and end
				// 11.
				start = title.indexOf(matcher.group());
				end = matcher.group().length() + start;
			}
			if (start != end)
				break;
		}
		
		sb.setSpan(fcs, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		sb.setSpan(bss, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		// The space goes after the styled run; it is inserted only after the spans are set, so the
		// computed positions still hold.
		sb.insert(end, " ");
		
		return sb;
		
	}
	
	private String getDiscount(String price, String new_price) {
		double old = Double.parseDouble(price);
		double now = Double.parseDouble(new_price);
		// The percent saved, rounded down; for value "40" and price "30", (40-30)/40*100 is 25,
		// giving "25% Off".
		return String.valueOf((int) Math.floor(((old-now)/old)*100)) + "% Off";
	}
		
	private String getDistanceFromEvent(String geoLocation) {
		
		// Without a known current location, "?" is returned instead of a number.
		if (LocationHandler.getCurrentLocation() == null)
			return "?";
			
	    // geoLocation is expected as "latitude,longitude".
	    String[] latlang = geoLocation.split(",");
	    double latitude = Double.parseDouble(latlang[0]);
	    double longitude = Double.parseDouble(latlang[1]);

	    float[] result = new float[1];
	    Location.distanceBetween(LocationHandler.getCurrentLocation().getLatitude(), LocationHandler.getCurrentLocation().getLongitude(), latitude, longitude, result);
		
		// distanceBetween writes the distance in meters into result[0]; multiplying by 0.000621371
		// turns it into miles.
		return String.valueOf(result[0]*0.000621371); // in miles
	}
	
}
