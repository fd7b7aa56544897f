/*
 * Builds one message row by inflating adv_message_list_item into this RelativeLayout and keeping
 * its body text, profile image, attachment image and top date header. Callers fill it through
 * MessageListItemInt after construction. Each setter changes only the child view it owns, and the
 * message id is held for the caller to read back. Null or empty input hides the matching view
 * instead of showing it blank.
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

/**
 * Custom layout that contain ImageView and TextView.
 * 
 */
public class AdvMessageListItem extends RelativeLayout  implements MessageListItemInt {

	private TextView bodyTextView;
	private ImageView mImage;
    private ImageView attachmentImage;
    private TextView timeTopTextView;
    private String msgId = null;
    private View msgItemTimeTop;

    public AdvMessageListItem(Context context) {
        this(context, null);
    }

    public AdvMessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The TypedArray is read and recycled before inflation, so the text is kept in a local
        // until the body view exists to receive it.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MessageListItem, 0, 0);
        // The text attribute gives the initial body text. It is null when
        // attrs is null or the attribute is unset.
        String text = a.getString(R.styleable.MessageListItem_text);
        a.recycle();

        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater inflater;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes the inflated children part of this view, so the findViewById
        // calls below find them only after this line.
        inflater.inflate(R.layout.adv_message_list_item, this, true);
        timeTopTextView = (TextView) findViewById(R.id.msgItemTimeTopText);
        msgItemTimeTop = findViewById(R.id.msgItemTimeTop);
        // Initial header text until setTopTimeText replaces it or hides the header.
        timeTopTextView.setText("DD.MM.YYYY");
        mImage = (ImageView) findViewById(R.id.msgItemImage);
        bodyTextView = (TextView) findViewById(R.id.msgItemText);
        bodyTextView.setText(text);
        attachmentImage = (ImageView) findViewById(R.id.attachmentImage);
    }


    public void setText(String txt) {

        // Null or empty text hides the body, so a row with only an attachment takes no space for
        // it; "" gives GONE, while " " stays VISIBLE.
        bodyTextView.setVisibility(txt == null || txt.length() == 0 ? View.GONE: View.VISIBLE);
        bodyTextView.setText(txt);
    }

    @Override
    public void setText(Spannable content) {
        bodyTextView.setVisibility(content == null  || content.length() == 0 ? View.GONE: View.VISIBLE);
        bodyTextView.setText(content);
    }

    @Override
    public void showImage(boolean show) {
         // INVISIBLE keeps the image's space in the layout, unlike GONE.
         mImage.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }


    public void setImageResource(int resId) {
        mImage.setImageResource(resId);
    }

    public void setImageBitmap(Bitmap bm) {
        mImage.setImageBitmap(bm);
    }

    /**
     * Leaves the row unchanged, because no created-time view is looked up in this class.
     */
    @Override
    public void setCreatedTimeText(String text) {

    }

    @Override
    public void setTopTimeText(String text) {
        // Null hides the whole header container, not just its text. Any other value, even "", is
        // set and the header is shown.
        if(text == null) {
            msgItemTimeTop.setVisibility(GONE);
        } else {
            timeTopTextView.setText(text);
            msgItemTimeTop.setVisibility(VISIBLE);
        }
    }

    @Override
    public void showAttachmentImage(boolean show) {
        if(show) {
            // The bitmap comes from AppSingleton, so every row that shows an attachment this way
            // gets the same image.
            attachmentImage.setImageBitmap(AppSingleton.INSTANCE.getAttachmentBitmap());
            attachmentImage.setVisibility(VISIBLE);
        } else {
            attachmentImage.setVisibility(GONE);
        }

    }

    @Override
    public void showAttachmentImage(Bitmap bitmap) {

        // A null bitmap hides the attachment view instead of showing it empty.
        if(bitmap != null) {
            attachmentImage.setImageBitmap(bitmap);
            attachmentImage.setVisibility(VISIBLE);
        } else {
            attachmentImage.setVisibility(GONE);
        }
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
        // Error wins over mock: (isMock true, isError true) gives red, (true, false) gives gray
        // and (false, false) gives black.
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
