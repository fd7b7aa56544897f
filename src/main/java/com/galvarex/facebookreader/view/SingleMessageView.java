/*
 * Shows one message inside a white FrameLayout. The constructor inflates single_message_view and
 * caches its child views. setMessage then fills them from a Message model: it turns the body into
 * styled text through EmoticonsHelper with a URL click handler, builds the date header through
 * TimeHelper, and looks up the author in AppSingleton's uidToUser map. The other setters change
 * one part each.
 */
package com.galvarex.facebookreader.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvarex.facebookreader.AppSingleton;
import com.galvarex.facebookreader.R;
import com.galvarex.facebookreader.model.Message;
import com.galvarex.facebookreader.model.User;
import com.galvarex.facebookreader.util.EmoticonsHelper;
import com.galvarex.facebookreader.util.TimeHelper;

public class SingleMessageView extends FrameLayout {

	
	private TextView bodyTV;
	private ImageView mImage;
	private ImageView attachmentImage;
	private TextView timeTopTextView;
	private View msgItemTimeTop;
	private TextView nameTextView;

	public SingleMessageView(Context context) {
		this(context, null);
	}

	
	public SingleMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);    

        // Read the layout attributes from the XML.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MessageListItem, 0, 0);
        String text = a.getString(R.styleable.MessageListItem_text);
        a.recycle();       

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.single_message_view, this, true);          
        timeTopTextView = (TextView)findViewById(R.id.msgItemTimeTopText);  
    	msgItemTimeTop = findViewById(R.id.msgItemTimeTop);
    	// Initial header text, overwritten by setTopTimeText, which setMessage calls.
    	timeTopTextView.setText("DD.MM.YYYY"); 
    	
        mImage = (ImageView)findViewById(R.id.msgItemImage);
        bodyTV = (TextView)findViewById(R.id.msgItemText);
        bodyTV.setText(text);
        attachmentImage = (ImageView)findViewById(R.id.attachmentImage);
        // The background is set in code after inflation, so it overrides any background this
        // view's own XML attributes set.
        setBackgroundColor(Color.WHITE);
        nameTextView = (TextView)findViewById(R.id.msgItemName);
    }   
    
    public void setText(String content) {    
    	bodyTV.setText(content);     
    }     
    
    public void setText(Spannable content) {    
    	bodyTV.setText(content);     
    }  
       
    public void showImage(boolean b) {    
    	// INVISIBLE, not GONE, so the image keeps its space in the layout when hidden.
    	mImage.setVisibility(b? View.VISIBLE : View.INVISIBLE); 
    }  
   
  
    public void setImageResource(int resId) {    
    	mImage.setImageResource(resId); 
    } 
    
	public void setImageBitmap(Bitmap bm){
    	mImage.setImageBitmap(bm); 
		
	}
   
	public void setTopTimeText(String content) {    
    	// Null hides the msgItemTimeTop container, removing the header's space; otherwise the text
    	// is set and the container shown.
    	if(content == null){
    		msgItemTimeTop.setVisibility(View.GONE);
    	}else{
	    	timeTopTextView.setText(content);
	    	msgItemTimeTop.setVisibility(View.VISIBLE);
    	}
    }

	public void showAttachmentImage(boolean b) {
		if(b){
			attachmentImage.setImageBitmap(AppSingleton.INSTANCE.getAttachmentBitmap());
			attachmentImage.setVisibility(View.VISIBLE);
		}else{
			attachmentImage.setVisibility(View.GONE);
		}
	}


	public void setCreatedTimeText(String hourTimeString) {
		
	}


	public void showUsername(String name) {
		
	}
	
	   /**
	    * The message must be non-null. The body goes through EmoticonsHelper, and the URL handler
	    * is passed on to it for link spans.
	    */
	   public void setMessage(Message message, ClickableUrlSpan.UrlClickHandler urlClickHandler){
	   		bodyTV.setText(EmoticonsHelper.getSmiledText(getContext(), message.getBody(), urlClickHandler));
	    	// Both parts come from the same created time and are joined with one space: the date
	    	// string, then the hour-and-seconds string.
	    	setTopTimeText(TimeHelper.getDateTimeString(message.getCreatedTime()) +" "+ TimeHelper.getHourSecTimeString(message.getCreatedTime()));
	    	// An author id missing from uidToUser gives null, and the name falls back to "Unknown
	    	// user".
	    	User u = AppSingleton.INSTANCE.uidToUser.get(message.getAutorId());
	    	String name = "Unknown user";
	    	if(u != null){
	    		name = u.name;
	    	}
	    	nameTextView.setText(name);
	    	// Uses the boolean overload, so a message with an attachment shows AppSingleton's
	    	// shared bitmap rather than the message's own image.
	    	showAttachmentImage(message.hasAttachment());
	    }

	/**
	 * Null hides the attachment view; a non-null bitmap replaces whatever image it showed.
	 */
	public void showAttachmentImage(Bitmap bitmap) {
		if(bitmap != null){
			attachmentImage.setImageBitmap(bitmap);
			attachmentImage.setVisibility(View.VISIBLE);
		}else{
			attachmentImage.setVisibility(View.GONE);
		}
		
	}
}
