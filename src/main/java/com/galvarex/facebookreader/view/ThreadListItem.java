/*
 * A row in a list of conversation threads. It shows participant names, updated time, a snippet, a
 * thread image, a seen indicator, an attachment icon and a status dot. The constructor inflates
 * thread_list_item and caches the child views. setThread attaches an FbThread only so that
 * getThread can return it later. showDot remembers the last color it drew so that repeated calls
 * skip work, and it fetches the dot bitmaps from AppSingleton the first time it needs them.
 */
package com.galvarex.facebookreader.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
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
import com.galvarex.facebookreader.model.FbThread;

public class ThreadListItem extends RelativeLayout {

	
	private TextView namesTextView;
	private TextView updatedTimeTextView;
	private TextView snippedTextView;
	private ImageView mImage;
	private ImageView threadSeenIndicatorImage;
	/**
	 * Stored only for getThread; no view in this row reads it.
	 */
	private FbThread thread;
	private ImageView attachmentImage;
	
	/**
	 * Colors for the single dot view; NONE hides it. This enum is distinct from
	 * UserListItem.DotColor.
	 */
	public static enum DotColor {GREEN, YELLOW, NONE};
    private ImageView greenDotImage;
    /**
     * Fetched once, on the first showDot call that changes the color, and kept for the life of the
     * row.
     */
    private Bitmap greenDotBitmap = null;
    /**
     * Starts as NONE, so a first call showDot(NONE) does nothing and the dot keeps the visibility
     * the layout gave it.
     */
    private DotColor  currentDotColor = DotColor.NONE;
    private Bitmap yellowDotBitmap = null;

	public ThreadListItem(Context context) {
		this(context, null);
	}

	
	public ThreadListItem(Context context, AttributeSet attrs) {
        super(context, attrs);    

        // Read the layout attributes from the XML.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MessageListItem, 0, 0);
        String text = a.getString(R.styleable.MessageListItem_text);
        a.recycle();       

        setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.thread_list_item, this, true);           
        namesTextView = (TextView)findViewById(R.id.threadItemNames);  
        // The XML text attribute fills the names line, not a body.
        namesTextView.setText(text);
        
        updatedTimeTextView = (TextView)findViewById(R.id.threadItemCreatedTime);
        updatedTimeTextView.setText("20:21");
        snippedTextView = (TextView)findViewById(R.id.threadItemSnipped);   
        // Starts empty; setSnippet(null) hides the view entirely.
        snippedTextView.setText("");
        threadSeenIndicatorImage = (ImageView)findViewById(R.id.openEyeImage);
        attachmentImage = (ImageView)findViewById(R.id.threadAttachmentImage);
        
        
        mImage = (ImageView)findViewById(R.id.threadItemImage);
        greenDotImage = (ImageView)findViewById(R.id.greenDotImage);
    }   
    
    public void setText(String content) {    
    	namesTextView.setText(content);     
    }     
    
    
    public void setSnippet(String content) {   
    	// Only null hides the snippet; an empty string leaves a visible, blank line.
    	if(content == null){
    		snippedTextView.setVisibility(View.GONE);
    	}else{
	    	snippedTextView.setVisibility(View.VISIBLE);
	    	snippedTextView.setText(content); 
    	}
    }     
    
    public void setSnippet(Spannable content) {   
    	if(content == null){
    		snippedTextView.setVisibility(View.GONE);
    	}else{
	    	snippedTextView.setVisibility(View.VISIBLE);
	    	snippedTextView.setText(content); 
    	}
    }     
       
    public void showImage(boolean b) {    
    	// GONE, so a hidden thread image frees its space for the text.
    	mImage.setVisibility(b? View.VISIBLE : View.GONE); 
    }  
   
  
    public void setImageResource(int resId) {    
    	mImage.setImageResource(resId); 
    } 
    
	public void setImageBitmap(Bitmap bm){
    	mImage.setImageBitmap(bm); 
		
	}
	
	/**
	 * Controls only whether the eye shows; setThreadSeen chooses which bitmap it shows, so the two
	 * calls are independent.
	 */
	public void showThreadSeenIndicatr(boolean b) {    
		threadSeenIndicatorImage.setVisibility(b? View.VISIBLE : View.GONE); 
    }
	
	/**
	 * True shows the open-eye bitmap and false the closed-eye one, both taken from AppSingleton on
	 * every call.
	 */
	public void setThreadSeen(boolean b){
		if(b){
			threadSeenIndicatorImage.setImageBitmap(AppSingleton.INSTANCE.getOpenEyeBitmap());
		}else{
			threadSeenIndicatorImage.setImageBitmap(AppSingleton.INSTANCE.getClosedEyeBitmap());
		}
	}
   
    public void setUpdatedTimeString(String content) {    
    	updatedTimeTextView.setText(content);     
    }


	public void showAttachmentImage(boolean b) {
		if(b){
			attachmentImage.setImageBitmap(AppSingleton.INSTANCE.getAttachmentBitmap());
			attachmentImage.setVisibility(View.VISIBLE);
		}else{
			attachmentImage.setVisibility(View.GONE);
		}
	}
	
	
	public void showDot(DotColor color){
		// Repeated colors are skipped: GREEN then GREEN does nothing the second time, while GREEN
		// then YELLOW swaps the bitmap. A null color takes the hiding branch and stores null, so
		// the next call always redraws.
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
				// The same view, greenDotImage, shows both colors; only its bitmap changes.
				greenDotImage.setImageBitmap(yellowDotBitmap); 
				greenDotImage.setVisibility(View.VISIBLE);
			}else{
				greenDotImage.setVisibility(View.GONE);
			}
			currentDotColor = color;
		}
	}

	public void setThread(FbThread t) {
		thread = t;
	}

	public FbThread getThread() {
		return thread;
	}
}
