/*
 * A message row for a list that inflates its layout into itself, keeps references to the body,
 * name, created-time, date-header and attachment views, and implements MessageListItemInt by
 * setting content and toggling visibility together. Callers fill the row after construction. A
 * null argument collapses the matching section: the date header, the username header or the
 * attachment image. The row also stores a message id and colors the body text by error or mock
 * state.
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

public class SimpleMessageListItem extends RelativeLayout  implements MessageListItemInt{

	private TextView bodyTextView;
	private TextView nameTextView;
	private TextView timeTopTextView;
	private View msgItemTop;
	private View msgItemTop2;
	private ImageView attachmentImage;
	
	/**
	 * Only stored and returned, never shown, so it has to be set alongside the content whenever
	 * the row is given another message.
	 */
	private String msgId;

	private TextView createdTimeTextView;
	
	
	public SimpleMessageListItem(Context context) {
		this(context, null);
	}

	
	public SimpleMessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);    

        // Read the layout attributes from the XML.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MessageListItem, 0, 0);
        // The text attribute becomes the first body text. It is null when
        // the attribute is absent, including when attrs is null.
        String text = a.getString(R.styleable.MessageListItem_text);
        a.recycle();       

        // RelativeLayout gravity centers the inflated children vertically inside the row.
        setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the layout's views become children of this row, which is why the
        // findViewById lookups below must come after this call.
        inflater.inflate(R.layout.simple_message_list_item, this, true);           
        bodyTextView = (TextView)findViewById(R.id.msgItemBody);  
        bodyTextView.setText(text);
        
        nameTextView = (TextView)findViewById(R.id.msgItemName);   
        createdTimeTextView = (TextView)findViewById(R.id.msgItemCreatedTime);
        // Initial text, kept until setCreatedTimeText replaces it.
        createdTimeTextView.setText("22:15");
        
        timeTopTextView = (TextView)findViewById(R.id.sMsgItemTimeTopText);  
    	msgItemTop = findViewById(R.id.msgItemTop);
    	msgItemTop2 = findViewById(R.id.msgItemTop2);
        
        // Initial header text, kept until setTopTimeText replaces it.
        timeTopTextView.setText("DD.MM.YYYY");  
        
        attachmentImage = (ImageView)findViewById(R.id.attachmentImage);
        
    }   
    
    @Override
    public void setText(String content) {    
    	// Both null and empty hide the body, so a message that has only an attachment takes no
    	// space for text: "" gives GONE and "hi" gives VISIBLE.
    	bodyTextView.setVisibility(content == null || content.length() == 0? View.GONE : View.VISIBLE);
    	bodyTextView.setText(content);     
    }     
    
    @Override
    public void setText(Spannable content) {    
    	bodyTextView.setVisibility(content == null || content.length() == 0? View.GONE : View.VISIBLE);
    	bodyTextView.setText(content);     
    }  
    
    @Override
    public void setCreatedTimeText(String content) {    
    	// Unlike setText, only null hides the view here; an empty string leaves it visible and
    	// blank.
    	createdTimeTextView.setVisibility(content == null? View.GONE : View.VISIBLE);
    	createdTimeTextView.setText(content);     
    }
    
    @Override
    public void showImage(boolean b) {    
    }  
   
  
    @Override
    public void setImageResource(int resId) {    
    } 
    
	@Override
	public void setImageBitmap(Bitmap bm){
		
	}
   
    @Override
    public void setTopTimeText(String content) {    
    	// Null hides the whole msgItemTop container rather than the text view, so the date header
    	// takes no space; the old text stays in timeTopTextView but is not visible.
    	if(content == null){
    		msgItemTop.setVisibility(View.GONE);
    	}else{
	    	timeTopTextView.setText(content);
	    	msgItemTop.setVisibility(View.VISIBLE);
    	}
    }

	@Override
	public void showAttachmentImage(boolean b) {
		if(b){
			// Each call with true sets the shared bitmap from AppSingleton again, not a
			// per-message image.
			attachmentImage.setImageBitmap(AppSingleton.INSTANCE.getAttachmentBitmap());
			attachmentImage.setVisibility(View.VISIBLE);
		}else{
			attachmentImage.setVisibility(View.GONE);
		}
	}


	@Override
	public void showUsername(String name) {
		// Same pattern as setTopTimeText, but it uses the second header container msgItemTop2.
		if(name == null){
    		msgItemTop2.setVisibility(View.GONE);
    	}else{
	    	nameTextView.setText(name);
	    	msgItemTop2.setVisibility(View.VISIBLE);
    	}
		
	}

	@Override
	public void showAttachmentImage(Bitmap bitmap) {
		// Overload that takes a message-specific bitmap; null hides the image instead of falling
		// back to the shared one.
		if(bitmap != null){
			attachmentImage.setImageBitmap(bitmap);
			attachmentImage.setVisibility(View.VISIBLE);
		}else{
			attachmentImage.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	public String getMessageId() {
		return this.msgId;
	}
	
	@Override
	public void setMessageId(String msgId) {
		this.msgId = msgId;
		
	}
	
	@Override
	public void setIsMock(boolean isMock, boolean isError) {
		// Error wins over mock, so (true, true) is red, (true, false) is gray and (false, false)
		// is black; every branch sets a color, so no earlier state carries over.
		if(isError){
			bodyTextView.setTextColor(Color.RED);
		}else if(isMock){
			bodyTextView.setTextColor(Color.GRAY);
		}else{
			bodyTextView.setTextColor(Color.BLACK);
		}
		
	}


}
