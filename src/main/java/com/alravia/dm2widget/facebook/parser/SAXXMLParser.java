/*
 * Parses an RSS string in memory with the platform SAX parser, lets SAXXMLHandler collect the
 * items, and returns the handler's list.
 */
package com.alravia.dm2widget.facebook.parser;

import com.alravia.dm2widget.facebook.model.MinionsFeedModel;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Runs SAXXMLHandler over an RSS document. An unreadable document gives an empty list.
 */
public class SAXXMLParser {

	public static List<MinionsFeedModel> parse(String xml) {
		SAXXMLHandler handler = new SAXXMLHandler();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// namespace-aware, so the handler's localName is filled
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		} catch (Exception e) {
			// Any failure ends here, from parser setup to malformed XML, and a fresh empty list is
			// returned. Items the handler had already collected are dropped.
			e.printStackTrace();
			return new ArrayList<MinionsFeedModel>();
		}
		return handler.getFeedModel();
	}
}
