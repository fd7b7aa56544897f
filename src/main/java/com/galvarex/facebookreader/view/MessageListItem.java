/*
 * Simple message row that inflates message_list_item into this RelativeLayout and keeps its body
 * text, profile image and created-time views. It implements MessageListItemInt, but the top date,
 * attachment and username calls leave the row unchanged, since only the three views above are
 * looked up. The message id is held for the caller to read back.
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

import com.galvarex.facebookreader.R;

/**
 * Custom layout that contain ImageView and TextView.
 * 
 */
public class MessageListItem extends RelativeLayout  implements MessageListItemInt {

	private TextView bodyTextView;
	private ImageView mImage;
    private String msgId = null;
    private TextView createdTimeTextView;
    public MessageListItem(Context context) {
        this(context, null);
    }

    public MessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MessageListItem, 0, 0);
        // The text attribute gives the initial body text. It is null when
        // attrs is null.
        String text = a.getString(R.styleable.MessageListItem_text);
        a.recycle();

        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater inflater;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The findViewById calls below find these children only because inflate attaches them to
        // this view.
        inflater.inflate(R.layout.message_list_item, this, true);
        bodyTextView = (TextView) findViewById(R.id.msgItemBody);
        bodyTextView.setText(text);
        mImage = (ImageView) findViewById(R.id.msgItemImage);
        createdTimeTextView = (TextView) findViewById(R.id.msgItemCreatedTime);
        // Initial time text until setCreatedTimeText replaces it.
        createdTimeTextView.setText("22:15");
    }

    public void setText(String txt) {

        // Unlike AdvMessageListItem, this does not change body visibility, so empty text leaves an
        // empty body visible.
        bodyTextView.setText(txt);
    }

    @Override
    public void setText(Spannable content) {
        bodyTextView.setText(content);
    }

    @Override
    public void setCreatedTimeText(String text) {
        // Only null hides the time; an empty string keeps it visible with no text.
        createdTimeTextView.setVisibility(text == null ? View.GONE: View.VISIBLE);
        createdTimeTextView.setText(text);
    }

    @Override
    public void showImage(boolean show) {
         // INVISIBLE keeps the picture's space, unlike GONE.
         mImage.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }


    public void setImageResource(int resId) {
        mImage.setImageResource(resId);
    }

    public void setImageBitmap(Bitmap bm) {
        mImage.setImageBitmap(bm);
    }



    /**
     * This method and the next three do nothing in this class.
     */
    @Override
    public void setTopTimeText(String text) {

    }

    @Override
    public void showAttachmentImage(boolean show) {

    }

    @Override
    public void showAttachmentImage(Bitmap bitmap) {

    }

    @Override
    public void showUsername(String username) {

    }

    @Override
    public String getMessageId() {
        return msgId;
    }

    @Override
    public void setMessageId(String id) {
        msgId = id;
    }

    @Override
    public void setIsMock(boolean isMock, boolean isError) {
        // Error wins over mock: both true gives red, mock alone gives gray and neither gives
        // black.
        if(isError) {
            bodyTextView.setTextColor(Color.RED);
        } else {
            if(isMock) {
                bodyTextView.setTextColor(Color.GRAY);
            } else {
                bodyTextView.setTextColor(Color.BLACK);
            }

        }
    }
}
