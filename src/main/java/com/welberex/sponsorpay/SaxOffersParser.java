/*
 * A SAX handler that tracks nesting with a depth counter. An offer element records its depth.
 * Closing one of its direct children stores that child's trimmed text in the open offer, and
 * closing the offer adds it to the list. parse runs the handler once over the constructor's string
 * and returns that list.
 */
package com.welberex.sponsorpay;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the offers feed (&lt;response&gt;&lt;offers&gt;&lt;offer&gt;...) into one Offer per &lt;offer&gt;
 * element, from its direct children offer_id, title, teaser, required_actions, link and payout.
 */
public class SaxOffersParser extends DefaultHandler {

	private String mData;
	private List<Offer> mOffers = new ArrayList<Offer>();
	private Offer mOffer = null;
	private StringBuilder mText = new StringBuilder();
	private int mDepth = 0;
	/**
	 * With <response><offers><offer> the offer opens at depth 3, so its fields are read when
	 * depth-4 elements close.
	 */
	private int mOfferDepth = 0;

	public SaxOffersParser( String strData ) {
		mData = strData;
	}

	/**
	 * An unreadable feed gives no offers.
	 */
	public List<Offer> parse() {
		try {
			SAXParserFactory.newInstance().newSAXParser().parse( new InputSource( new StringReader( mData ) ), this );
		}
		catch (Exception e)
		{
			Log.e( this.getClass().getSimpleName(), "Unreadable offers feed: " + e );
			// Offers found before the error are dropped too. A payout that is not an integer also
			// ends here, because the exception from parseInt leaves the parser.
			mOffers.clear();
		}
		return mOffers;
	}

	@Override
	public void startElement( String uri, String localName, String qName, Attributes attributes ) {
		mDepth++;
		// Clearing at every start keeps only an element's own text when it has no child elements.
		mText.setLength(0);
		if( qName.equals( "offer" ) )
		{
			mOffer = new Offer();
			mOfferDepth = mDepth;
		}
	}

	@Override
	public void characters( char[] ch, int start, int length ) {
		// Text may arrive in several chunks, so it is appended rather than assigned.
		mText.append( ch, start, length );
	}

	@Override
	public void endElement( String uri, String localName, String qName ) {
		String strText = mText.toString().trim();
		if( mOffer != null && mDepth == mOfferDepth + 1 )
		{
			if( qName.equals( "offer_id" ) )
				mOffer.mOfferId = strText;
			else if( qName.equals( "title" ) )
				mOffer.mTitle = strText;
			else if( qName.equals( "teaser" ) )
				mOffer.mTeaser = strText;
			else if( qName.equals( "required_actions" ) )
				mOffer.mRequiredActions = strText;
			else if( qName.equals( "link" ) )
				mOffer.mLink = strText;
			else if( qName.equals( "payout" ) )
				mOffer.mPayout = Integer.parseInt( strText );
		}
		else if( mOffer != null && mDepth == mOfferDepth )
		{
			mOffers.add( mOffer );
			mOffer = null;
		}
		mText.setLength(0);
		// Decremented last, since the checks above compare the depth of the element being closed.
		mDepth--;
	}
}
