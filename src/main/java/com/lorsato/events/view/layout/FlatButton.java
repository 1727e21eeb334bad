/*
 * A rounded button built from an inflated layout with an optional icon and a text label, styled
 * from custom XML attributes or through setters. The two-argument and three-argument constructors
 * inflate first and then read attributes, because the attribute code writes into the icon, text
 * and container views that initView finds. Background styles map a numeric attribute, or the Style
 * enum, onto one of three rounded drawables. Padding falls back to fixed dp defaults when the XML
 * gives none.
 */
package com.lorsato.events.view.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsato.events.R;
import com.lorsato.events.util.Utils;

public class FlatButton extends RelativeLayout {
	
	/**
	 * Ordinal order NEUTRAL, GREEN, BLUE matches the numeric background codes 0, 1 and 2 read from
	 * XML, where any other number also falls back to neutral.
	 */
	public enum Style {
		NEUTRAL, GREEN, BLUE
	}
	
	private ImageView icon;
	private TextView text;
	private View container;
	
	/**
	 * Without attributes, extractAttributes is skipped, so icon visibility, text, colour,
	 * background and padding stay as the inflated layout sets them.
	 */
	public FlatButton(Context context) {
		super(context);
		initView(context);
	}
	
	public FlatButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		extractAttributes(context, attrs);
	}
	
	public FlatButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
		
		extractAttributes(context, attrs);
	}
	
	private void extractAttributes(Context context, AttributeSet attrs) {
		// Indices 0 to 5 of this array follow the attribute order of R.styleable.FlatButton.
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs,
				R.styleable.FlatButton,
				0, 0);
		// Indices into this array follow the order of the int array given here, so paddingLeft is
		// 0 and paddingBottom is 3.
		TypedArray b = context.obtainStyledAttributes(
				attrs,
				new int[] { android.R.attr.paddingLeft,
						android.R.attr.paddingTop,
						android.R.attr.paddingRight,
						android.R.attr.paddingBottom,
						android.R.attr.textSize });
		try {
			// The icon shows only when the attribute is present and true; a drawable given without
			// it is set but stays GONE.
			boolean showIcon = a.getBoolean(0, false);
			if (showIcon) {
				icon.setVisibility(View.VISIBLE);
			} else {
				icon.setVisibility(View.GONE);
			}
			Drawable drawable = a.getDrawable(1);
			if (drawable != null) {
				icon.setImageDrawable(drawable);
			}
			text.setText(a.getString(2));
			text.setTextColor(a.getColor(3, context
					.getResources().getColor(R.color.white)));
			// A default of -1 marks the size as unset, so only positive values are applied;
			// setTextSize with a bare number uses sp units.
			int textSize = a.getInteger(4, -1);
			if (textSize > 0) {
				text.setTextSize(textSize);
			}
			int bgColor = a.getInteger(5, 0);
			switch (bgColor) {
				case 1:
					container
							.setBackgroundResource(R.drawable.rounded_green_buttons);
					break;
				case 2:
					container
							.setBackgroundResource(R.drawable.rounded_blue_buttons);
					break;
				default:
					container
							.setBackgroundResource(R.drawable.rounded_neutral_buttons);
					break;
			}
			
			// When the XML sets no padding, 30 dp on the sides and 10 dp on top and bottom are
			// converted with Utils.dpToPx and used.
			int left = b.getDimensionPixelSize(0,
					Utils.dpToPx(context, 30));
			int top = b.getDimensionPixelSize(1,
					Utils.dpToPx(context, 10));
			int right = b.getDimensionPixelSize(2,
					Utils.dpToPx(context, 30));
			int bottom = b.getDimensionPixelSize(3,
					Utils.dpToPx(context, 10));
			container.setPadding(left, top, right, bottom);
			
		} finally {
			// Recycling in finally returns both arrays even if a setter above throws.
			a.recycle();
			b.recycle();
		}
	}
	
	private void initView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.flat_button_layout, this);
		
		// During construction this view has no parent yet, so getRootView returns the view itself
		// and background and padding land on the FlatButton.
		this.container = this.getRootView();
		
		this.icon = (ImageView) this.findViewById(R.id.icon);
		this.text = (TextView) this.findViewById(R.id.text);
	}
	
	public void setIcon(int resId) {
		this.icon.setImageResource(resId);
	}
	
	public void enableIcon(boolean enable) {
		if (enable) {
			this.icon.setVisibility(View.VISIBLE);
		} else {
			this.icon.setVisibility(View.GONE);
		}
	}
	
	public void setText(String value) {
		this.text.setText(value);
	}
	
	public void setBackground(int resId) {
		this.container.setBackgroundResource(resId);
	}
	
	/**
	 * Uses the same drawables as the XML codes, and a null style would throw in the switch rather
	 * than fall to neutral.
	 */
	public void setStyle(Style style) {
		switch (style) {
			case GREEN:
				container
						.setBackgroundResource(R.drawable.rounded_green_buttons);
				break;
			case BLUE:
				container
						.setBackgroundResource(R.drawable.rounded_blue_buttons);
				break;
			case NEUTRAL:
			default:
				container
						.setBackgroundResource(R.drawable.rounded_neutral_buttons);
				break;
		}
	}
	
	public void setOnClickListener(OnClickListener listener) {
		super.setOnClickListener(listener);
	}
	
}
