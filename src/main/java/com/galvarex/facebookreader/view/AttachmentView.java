/*
 * Wraps the attachment_view layout and shows or hides itself for a given attachment.
 */
package com.galvarex.facebookreader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galvarex.facebookreader.R;
import com.galvarex.facebookreader.model.Attachment;

public class AttachmentView extends RelativeLayout {

    private ImageView attachmentImage;

    public AttachmentView(Context context) {
        this(context, null);
    }

    public AttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater inflater;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.attachment_view, this, true);
        attachmentImage = (ImageView) findViewById(R.id.attachmentImage);
    }



    /**
     * Only whether the attachment is null is used. Null makes the whole view GONE so it takes no
     * space, and any non-null attachment makes it VISIBLE; attachmentImage is not changed here.
     */
    public void showAttachment(Attachment attachment) {
        if(attachment == null) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
        }
    }

}
