package com.galvarex.facebookreader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bare View subclass with only the attribute constructor, usable in XML layouts, adding nothing
 * to View.
 */
public class ThreadListItemView  extends View {

	public ThreadListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}   


}
