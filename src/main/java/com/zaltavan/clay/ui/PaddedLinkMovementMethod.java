package com.zaltavan.clay.ui;

import android.content.res.Resources;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltavan.clay.R;
import com.zaltavan.clay.utils.Log;

/**
 * A {@link LinkMovementMethod} based on {@link android.text.method.LinkMovementMethod} but
 * which uses a tweaked algorithm so that links are more easily touched.
 * 
 * The {@link #LINK_PADDING_X} and {@link #LINK_PADDING_Y} values determine the extent by which
 * the regions of links are expanded.
 */

public class PaddedLinkMovementMethod extends android.text.method.LinkMovementMethod implements View.OnTouchListener {

    private static PaddedLinkMovementMethod sInstance;
    private CharacterStyle highlight;

    /**
     * Lazily built shared instance that is not synchronized; the highlight colour comes from the
     * first Resources passed and is never refreshed.
     */
    public static PaddedLinkMovementMethod getInstance(Resources res) {
        if (sInstance == null) {
            sInstance = new PaddedLinkMovementMethod();
            sInstance.highlight = new BackgroundColorSpan(res.getColor(R.color.linkColorHighlightBackground));
        }

        return sInstance;
    }
    
    private final static int LINK_PADDING_X = 15, LINK_PADDING_Y = 20;
    /**
     * Used to quickly add padding to a TextView to make the clickable area more
     * expensive for Links. Does a couple of tricks to make this happen.
     */
    public static void setPaddingMargins(TextView textView, boolean bottomPadding) {
    	// Padding widens the touchable area; the negative margins below take back the same amount,
    	// so the layout looks unchanged.
    	textView.setPadding(LINK_PADDING_X, LINK_PADDING_Y, LINK_PADDING_X, bottomPadding ? LINK_PADDING_Y : 0);

    	// Throws ClassCastException unless the parent gives MarginLayoutParams.
    	ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)textView.getLayoutParams();
    	if(LINK_PADDING_Y > 0) {
    		//Try to lessen the actual space occupied by the TextView
    		if(bottomPadding)
    			lp.bottomMargin -= LINK_PADDING_Y;
    		lp.topMargin -= LINK_PADDING_Y;

    		//Extend the hit region a few pixels to the sides.
    		lp.rightMargin -= LINK_PADDING_X;
    		lp.leftMargin -= LINK_PADDING_X;
    	}    	
    	textView.setLayoutParams(lp);
    }

    @Override
    public boolean onTouchEvent(TextView widget, final Spannable buffer, MotionEvent event) {
    	final int action = event.getAction();

    	if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_DOWN)) {
    		Layout layout = widget.getLayout();

    		if(layout == null)  {
    			return false;
    		}


    		//Calculate a centerpoint x/y.
    		int x = (int)event.getX();
    		int y = (int)event.getY();

    		// Converts view coordinates to layout coordinates: remove padding, then add scroll.
    		x -= widget.getTotalPaddingLeft();
    		try {
    			y -= widget.getTotalPaddingTop();
    		} catch (NullPointerException npe) {
    		}

    		x += widget.getScrollX();
    		y += widget.getScrollY();

    		//Calculate corners of a bounding box
    		int upper_y = y - LINK_PADDING_Y;
    		int lower_y = y + LINK_PADDING_Y;
    		int left_x = x - LINK_PADDING_X;
    		int right_x = x + LINK_PADDING_X;

    		//Find nearest lines to use, as some points will be on the
    		//top padding and some on the bottom. But lines can vary.
    		int center_line = layout.getLineForVertical(y);
    		int top_line = layout.getLineForVertical(upper_y);
    		int bottom_line = layout.getLineForVertical(lower_y);

    		// --- Check the center line first ---
    		//Make sure we always return something from the selector, or IndexOutOfBoundsExceptions glow
    		int x_upper_left = Math.max(0, layout.getOffsetForHorizontal(center_line, left_x));
    		//Also make sure that we don't go past the legal range of the buffer. cap the value at length-1.
    		int x_upper_right = Math.min(layout.getOffsetForHorizontal(center_line, right_x), buffer.length()-1);

    		ClickableSpan[] link = buffer.getSpans(x_upper_left, x_upper_right, ClickableSpan.class);

    		// --- Nothing found: try the top line, then the bottom line ---
    		if (link.length == 0 && top_line != center_line)
    		{
        		x_upper_left = Math.max(0, layout.getOffsetForHorizontal(top_line, left_x));
        		x_upper_right = Math.min(layout.getOffsetForHorizontal(top_line, right_x), buffer.length()-1);

        		link = buffer.getSpans(x_upper_left, x_upper_right, ClickableSpan.class);

        		// The bottom line is tried only when it differs from both lines already checked.
        		if (link.length == 0 && top_line != bottom_line && center_line != bottom_line) {
        			x_upper_left = Math.max(0, layout.getOffsetForHorizontal(bottom_line, left_x));
        			x_upper_right = Math.min(layout.getOffsetForHorizontal(bottom_line, right_x), buffer.length()-1);

        			link = buffer.getSpans(x_upper_left, x_upper_right, ClickableSpan.class);
        		}
    		}

    		if (link.length != 0) {
    			if (action == MotionEvent.ACTION_UP) {
    				Log.i("PLMM", "ACTION_UP on link");
    				link[0].onClick(widget);
    				// The highlight is removed 50 ms after the click, so the press shows briefly.
    				widget.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							buffer.removeSpan(highlight);
						}
					}, 50);
    			} else if (action == MotionEvent.ACTION_DOWN) {
    				Log.i("PLMM", "ACTION_DOWN on link");
        	        // On press the highlight covers the whole first matched link.
        	        buffer.setSpan(highlight, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    			}
    			// Returning true consumes the event only when a link was hit.
    			return true;
    		}
    		else
    			buffer.removeSpan(highlight);
    	} 
    	else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE) {
    		Log.i("PLMM", "ACTION_CANCEL on link");
    		buffer.removeSpan(highlight);
    	}

    	return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        TextView tv = (TextView) v;
        Spannable buffer = null;
        boolean isCopy = false;
        
        if (tv.getText() instanceof Spannable)
            buffer = (Spannable)tv.getText();
        else {
        	// Text that is not Spannable is copied so the highlight span can be set on it.
        	buffer = new SpannableString(tv.getText());
        	isCopy = true;
        }
        
        boolean contains = onTouchEvent(tv, buffer, event);
        
        // Only a copied buffer has to be put back into the view
        if (contains == true && isCopy)
        	tv.setText(buffer, TextView.BufferType.SPANNABLE);
        
        return contains;
        
    }
}
