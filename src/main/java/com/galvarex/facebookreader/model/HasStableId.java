/*
 * Declares a contract for objects that expose a long identifier through getStableId.
 */
package com.galvarex.facebookreader.model;

public interface HasStableId {
	
	public long getStableId();
}
