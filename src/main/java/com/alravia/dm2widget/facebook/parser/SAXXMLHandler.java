package com.alravia.dm2widget.facebook.parser;

import android.text.Html;

import com.alravia.dm2widget.facebook.model.MinionsFeedModel;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects one MinionsFeedModel per item element. Child elements are read when they end, using the
 * text seen since their start tag.
 */
public class SAXXMLHandler extends DefaultHandler{ 
	private List<MinionsFeedModel> feedModels;
	private MinionsFeedModel feedModel;

	public List<MinionsFeedModel> getFeedModel(){
		return this.feedModels;
	}

	//Event Handlers
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException{
		temp = "";
		if(localName.equalsIgnoreCase("item")) {
			feedModel = new MinionsFeedModel();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Elements before the first item are ignored because no model exists yet. After an item
		// closes, feedModel stays set, so later matching tags still write into it.
		if(feedModel  != null){
			if(localName.equalsIgnoreCase("title")){
				// Html.fromHtml decodes entities and drops markup, so the stored fields are plain
				// text.
				feedModel.setTitle( Html.fromHtml(temp.toString()).toString());
			} else if(localName.equalsIgnoreCase("link")){
				feedModel.setLink( Html.fromHtml(temp).toString());
			} else if(localName.equalsIgnoreCase("DESCRIPTION")){
				feedModel.setDescription( Html.fromHtml(temp).toString());
			} else if(localName.equalsIgnoreCase("pubdate")){
				feedModel.setPubDate( Html.fromHtml(temp).toString());
			} else if(localName.equalsIgnoreCase("author")){
				feedModel.setAuthor( Html.fromHtml(temp).toString());
			} else if(localName.equalsIgnoreCase("guid")){
				feedModel.setGuid( Html.fromHtml(temp).toString());
			} else if (localName.equalsIgnoreCase("item")) {
				feedModels.add(feedModel);
			}
		}
	}


	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// The parser may split an element's text across calls (at entities such as &amp;), so the
		// pieces are joined; startElement starts a new text.
		temp = temp + new String(ch, start, length);
	}

	@Override
	public void startDocument() throws SAXException {
		// Resets the list on every parse, so getFeedModel returns null until a document has
		// started.
		feedModels = new ArrayList<MinionsFeedModel>();
		temp = new String();
	}
	private String temp;
}
