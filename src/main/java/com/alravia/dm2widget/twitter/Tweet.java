/*
 * Carries a tweet's id, text and date, set once by the constructor.
 */
package com.alravia.dm2widget.twitter;

/**
 * One stored tweet.
 */
public class Tweet {
	long id;
	String text;
	String date;

	public Tweet(long id, String text, String date) {
		this.id = id;
		this.text = text;
		this.date = date;
	}
}
