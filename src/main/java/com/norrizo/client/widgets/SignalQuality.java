/*
 * Draws a five-bar signal meter for a numeric signal value. It is a compound LinearLayout that
 * inflates widget_signal_quality into itself and also shows the number as text. The static
 * setQualityValue works on any view tree that holds the bar ImageViews, so other screens can reuse
 * it without this widget, while setValue applies it to this widget's own inflated tree. Each call
 * first turns all five bars off and then lights bars by value band through setImageQuality, which
 * maps a SignalState to a drawable.
 */
package com.norrizo.client.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrizo.client.R;

public class SignalQuality extends LinearLayout 
{
	/**
	 * Bar view IDs in meter order; setQualityValue loops over them to reset every bar to OFF
	 * before a new reading is drawn.
	 */
	public static int[] SignalIndicators = 
	{
			R.id.signal1ImageView,
			R.id.signal2ImageView,
			R.id.signal3ImageView,
			R.id.signal4ImageView,
			R.id.signal5ImageView
	};
	
	Context mContext;
	View rootView; 
	TextView signalValueText;
	
	public SignalQuality(Context context, AttributeSet attrs, int defStyle) 
	{
	    super(context, attrs, defStyle);
	    init(context);
	}
	
	public SignalQuality(Context context, AttributeSet attrs) 
	{
	    super(context, attrs);
	    init(context);
	}
	
	public SignalQuality(Context context) 
	{
	    super(context);
	    init(context);
	}
	

    private void init(Context p_context)
	{
	    mContext = p_context;
		rootView = inflate(p_context, R.layout.widget_signal_quality, this);
		signalValueText = (TextView)findViewById(R.id.signalValueText);
	}
	
	
	public void setValue(int value)
	{
		setQualityValue(rootView, value);
		signalValueText.setText(String.valueOf(value));
	}
	
	public static void setQualityValue(View view,int value)
	{
		for(int loopCnt = 0; loopCnt < SignalIndicators.length; loopCnt++)
		{
			setImageQuality(view, SignalIndicators[loopCnt],SignalState.OFF); 
		}

		// Bands: below 90 lights bar 1 as BAD, 90 to 99 lights bars 1 and 2 as POOR, and 100 and
		// up lights bars 1 to 3 as GOOD. A value of 110 or more adds bar 4 and 120 or more adds
		// bar 5, so 115 gives four GOOD bars.
		if(value < 100)
		{
			if(value >= 90)
			{
				setImageQuality(view, R.id.signal2ImageView,SignalState.POOR); 
				setImageQuality(view, R.id.signal1ImageView,SignalState.POOR); 
			}
			else
			{
				setImageQuality(view, R.id.signal1ImageView, SignalState.BAD); 	
			}
		}
		else if(value >= 100)
		{
			setImageQuality(view, R.id.signal3ImageView,SignalState.GOOD);
			setImageQuality(view, R.id.signal2ImageView,SignalState.GOOD);
			setImageQuality(view, R.id.signal1ImageView, SignalState.GOOD);
			if(value >= 120)
			{
				setImageQuality(view, R.id.signal5ImageView, SignalState.GOOD);
			}
			if(value >= 110)
			{
				setImageQuality(view, R.id.signal4ImageView, SignalState.GOOD);
			}
		}
	}
	
	private static void setImageQuality(View view, int signalImageResourceID,SignalState signalState)
	{
		ImageView imageView = (ImageView)view.findViewById(signalImageResourceID);
		// A view tree without one of the bar IDs is skipped here instead of failing, so partial
		// layouts can still use the meter.
		if(imageView != null)
		{
			if (signalState == SignalState.GOOD)
			{
				imageView.setImageResource(R.drawable.signal_shape_on);	
			}
			else if (signalState == SignalState.POOR)
			{
				imageView.setImageResource(R.drawable.signal_shape_poor);
			}
			else if (signalState == SignalState.BAD)
			{
				imageView.setImageResource(R.drawable.signal_shape_bad);
			}
			else
			{
				imageView.setImageResource(R.drawable.signal_shape_off);
			}
		}
	
	}
	
	public enum SignalState {
        OFF,
        GOOD,
        POOR,
        BAD
	}
}
