/*
 * Shows one unit as a list row. It is a compound LinearLayout that inflates
 * widget_switch_view_for_list into itself, keeps its icon, name and zone views, and fills them
 * from a UnitItem in setItem. Every constructor runs init, so the views exist before setItem is
 * called.
 */
package com.norrizo.client.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.data.UnitItem;

public class SwitchViewForList extends LinearLayout
{
	private Context context;
	private View rootView;
	private ImageView switchIconImageView;
	private TextView nameTextView;
	private TextView zoneTextView;
	
	
	public SwitchViewForList(Context context, AttributeSet attributeSet, int defStyle) 
	{
		super(context,attributeSet,defStyle);
		init(context);
	}
	
	public SwitchViewForList(Context context, AttributeSet attributeSet) 
	{
		super(context,attributeSet);
		init(context);
	}
	
	public SwitchViewForList(Context context) 
	{
		super(context);
		init(context);
	}

	private void init(Context p_context) 
	{
		context = p_context;
		rootView = inflate(context, R.layout.widget_switch_view_for_list, this);
		
		switchIconImageView = (ImageView)rootView.findViewById(R.id.iconSwitchImageView);
		nameTextView = (TextView)rootView.findViewById(R.id.nameTextView);
		zoneTextView = (TextView)rootView.findViewById(R.id.locationTextView);
	}
		
	public void setItem(UnitItem item) 
	{
		// The icon drawable is looked up from the item's iconIndex and set as the view's
		// background, not its image.
		switchIconImageView.setBackgroundResource(Globals.getDrawableResourceID(context,item.iconIndex,false));

		nameTextView.setText(item.name);
		
		zoneTextView.setText(item.zoneName);
	}
}
