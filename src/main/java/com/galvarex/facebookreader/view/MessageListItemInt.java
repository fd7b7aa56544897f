/*
 * Common operations on a message row, implemented by AdvMessageListItem, MessageListItem and
 * MessageListItemRound, so a caller can fill any of them without knowing its concrete class.
 */
package com.galvarex.facebookreader.view;

import android.graphics.Bitmap;
import android.text.Spannable;

public interface MessageListItemInt {

	public abstract void setText(String txt);

	public abstract void setText(Spannable content);

	public abstract void setCreatedTimeText(String text);

	public abstract void showImage(boolean show);

	public abstract void setImageResource(int resId);

	public abstract void setImageBitmap(Bitmap bm);

	public abstract void setTopTimeText(String text);



	public abstract void showAttachmentImage(boolean show);

    public abstract void showAttachmentImage(Bitmap bitmap);

	public abstract void showUsername(String username);

    public String getMessageId();
    public void setMessageId(String id);

    /**
     * In every implementation shown, isError takes precedence over isMock.
     */
    void setIsMock(boolean isMock, boolean isError);
}
