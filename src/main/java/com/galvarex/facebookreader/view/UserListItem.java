/*
 * A row in a user list with name, time, status text, an image and a presence dot on a white
 * background. The constructor inflates user_list_item and caches its child views. Setters update
 * each part; the status line hides on null. showDot follows the same logic as ThreadListItem: it
 * skips redundant calls, fetches bitmaps lazily and swaps them on one view.
 */
package com.galvarex.facebookreader.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvarex.facebookreader.AppSingleton;
import com.galvarex.facebookreader.R;

public class UserListItem extends RelativeLayout {

	
	private TextView nameTextView;
	private TextView timeTextView;
	private TextView statusTextView;
	private ImageView mImage;

    private ImageView greenDotImage;
    private Bitmap greenDotBitmap = null;
    /**
     * A separate enum type from ThreadListItem.DotColor, so the values of one class cannot be
     * passed to the other.
     */
    public static enum DotColor {GREEN, YELLOW, NONE};
    private DotColor currentDotColor = DotColor.NONE;
    private Bitmap yellowDotBitmap = null;

	public UserListItem(Context context) {
		this(context, null);
	}

	
	public UserListItem(Context context, AttributeSet attrs) {
        super(context, attrs);    

        // Read the layout attributes from the XML.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MessageListItem, 0, 0);
        String text = a.getString(R.styleable.MessageListItem_text);
        a.recycle();       

        setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.user_list_item, this, true);           
        nameTextView = (TextView)findViewById(R.id.userItemName);  
        nameTextView.setText(text);
        
        timeTextView = (TextView)findViewById(R.id.userItemTime);
        // Initial text, kept until setTimeString replaces it.
        timeTextView.setText("20:21");
        statusTextView = (TextView)findViewById(R.id.userItemStatus);   
        statusTextView.setText("");
        mImage = (ImageView)findViewById(R.id.userItemImage);
        
        greenDotImage = (ImageView)findViewById(R.id.greenDotImage);
        // Set after inflation, so it overrides a background given through this view's XML
        // attributes.
        setBackgroundColor(Color.WHITE);
    }   
    
    public void setName(String content) {    
    	nameTextView.setText(content);     
    }     
    
    public void setStatus(String content) {   
    	// Only null collapses the status line; an empty string leaves it visible and blank.
    	if(content == null){
    		statusTextView.setVisibility(View.GONE);
    	}else{
	    	statusTextView.setVisibility(View.VISIBLE);
	    	statusTextView.setText(content); 
    	}
    }     
    
    public void setStatus(Spannable content) {   
    	if(content == null){
    		statusTextView.setVisibility(View.GONE);
    	}else{
	    	statusTextView.setVisibility(View.VISIBLE);
	    	statusTextView.setText(content); 
    	}
    }     
       
    public void showImage(boolean b) {    
    	// GONE, so a hidden avatar frees its space.
    	mImage.setVisibility(b? View.VISIBLE : View.GONE); 
    }  
   
  
    public void setImageResource(int resId) {    
    	mImage.setImageResource(resId); 
    } 
    
	public void setImageBitmap(Bitmap bm){
    	mImage.setImageBitmap(bm); 
		
	}
    
    
    
    public void setTimeString(String content) {    
    	timeTextView.setText(content);     
    }
    
    public void showDot(DotColor color){
		// Starting from NONE, only a change of color reaches the body; a null color hides the dot
		// and stores null, which forces the next call to redraw.
		if(currentDotColor == null || !currentDotColor.equals(color)){
			if(greenDotBitmap == null){
				greenDotBitmap = AppSingleton.INSTANCE.getGreenDotBitmap();
			}
			if(yellowDotBitmap == null){
				yellowDotBitmap = AppSingleton.INSTANCE.getYellowDotBitmap();
			}
			if(DotColor.GREEN.equals(color)){
				greenDotImage.setImageBitmap(greenDotBitmap); 
				greenDotImage.setVisibility(View.VISIBLE);
			}else if(DotColor.YELLOW.equals(color)){
				// The yellow bitmap goes into the same greenDotImage view; no separate view exists
				// for it.
				greenDotImage.setImageBitmap(yellowDotBitmap); 
				greenDotImage.setVisibility(View.VISIBLE);
			}else{
				greenDotImage.setVisibility(View.GONE);
			}
			currentDotColor = color;
		}
	}

}
