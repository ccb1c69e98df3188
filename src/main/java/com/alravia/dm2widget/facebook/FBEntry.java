/*
 * Plain holder for one stored feed row; its package-private fields are read directly by
 * FBRemoteViewsFactory.
 */
package com.alravia.dm2widget.facebook;

public class FBEntry {
	
	String id;
	String published;
	String alternate;
	String content;
	
	public FBEntry(String id, String published, String alternate, String content) {
		this.id = id;
		this.published = published;
		this.alternate = alternate;
		this.content = content;
	}

}
