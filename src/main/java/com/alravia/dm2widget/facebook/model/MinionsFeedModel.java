/*
 * Holds one feed item's fields as plain strings filled through setters. Only the link, the
 * description and the publication time are read back, and the time is parsed afresh on every call
 * to getDateLong.
 */
package com.alravia.dm2widget.facebook.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One RSS item.
 */
public class MinionsFeedModel {
	private String title;
	private String link;
	private String description;
	private String pubDate;
	private String author;
	private String guid;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getLink() {
		return link;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	/**
	 * The RSS pubDate (RFC 822, e.g. "Tue, 10 Dec 2013 18:30:00 +0100") as epoch milliseconds, 0
	 * when it is missing or can't be read.
	 */
	public long getDateLong() {
		if (pubDate == null) {
			return 0;
		}
		try {
			// Locale.US lets English day and month names parse whatever the device locale is.
			// Whitespace around the XML text is trimmed first. A new formatter on each call means
			// no formatter state is shared between callers.
			return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(pubDate.trim()).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}
}
