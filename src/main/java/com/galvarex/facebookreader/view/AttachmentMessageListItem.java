/*
 * Shows a message row from the same adv_message_list_item layout as AdvMessageListItem, but with a
 * smaller API that does not implement MessageListItemInt. The constructor inflates the layout and
 * caches the text, profile image, attachment image and top date views. The setters then write
 * straight into those views and never hide one for null or empty input.
 */
package com.galvarex.facebookreader.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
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
public class AttachmentMessageListItem extends RelativeLayout {

	private TextView textView;
	private ImageView mImage;
    private ImageView attachmentImage;
    private TextView timeTopTextView;

    public AttachmentMessageListItem(Context context) {
        this(context, null);
    }

    public AttachmentMessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MessageListItem, 0, 0);
        // The text attribute gives the initial text. It is null when attrs
        // is null.
        String text = a.getString(R.styleable.MessageListItem_text);
        a.recycle();

        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater inflater;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true must come before the findViewById calls, which search
        // the inflated children.
        inflater.inflate(R.layout.adv_message_list_item, this, true);
        timeTopTextView = (TextView) findViewById(R.id.msgItemTimeTopText);
        timeTopTextView.setText("DD.MM.YYYY");
        mImage = (ImageView) findViewById(R.id.msgItemImage);
        textView = (TextView) findViewById(R.id.msgItemText);
        textView.setText(text);
        attachmentImage = (ImageView) findViewById(R.id.attachmentImage);
    }

    public void setText(String txt) {

        textView.setText(txt);
    }

    public void showImage(boolean show) {
         // GONE removes the image's space, unlike the INVISIBLE used by the MessageListItemInt
         // implementations.
         mImage.setVisibility(show?View.VISIBLE: View.GONE);
    }


    public void setImageResource(int resId) {
        mImage.setImageResource(resId);
    }

    public void setImageBitmap(Bitmap bm) {
        mImage.setImageBitmap(bm);
    }

    public void setTopTimeText(String text) {

        timeTopTextView.setText(text);

    }


    public void showAttachmentImage(Bitmap bm) {
        // The view is made visible on every call, and nothing in this class hides it again.
        attachmentImage.setImageBitmap(bm);
        attachmentImage.setVisibility(VISIBLE);

    }
}
