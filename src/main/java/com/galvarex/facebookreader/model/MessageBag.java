package com.galvarex.facebookreader.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * A group of messages together with the day and user uid of the group.
 */
public class MessageBag extends ArrayList<Message>{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Both constructors leave day and userUid unset, so the caller fills them.
	 */
	public Date day ;
	public long userUid;
	
	public MessageBag() {
	}
	public MessageBag(Collection<Message> collection) {
		super(collection);
	}
}
