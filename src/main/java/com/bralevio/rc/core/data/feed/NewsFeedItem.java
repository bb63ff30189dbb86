/*
 * Feed entry for news content that adds a type string, plus image and thumbnail URLs with their
 * pixel sizes, to the common FeedItem fields.
 */
package com.bralevio.rc.core.data.feed;

public class NewsFeedItem extends FeedItem {
    
	private String _newsType;
	private String _imageURL;
	private int _imageWidth;
	private int _imageHeight;
    private final String _thumbnailURL;
    private final int _thumbnailWidth;
    private final int _thumbnailHeight;
	
    public NewsFeedItem(String id, String title, String subtitle, String url, String newsType, String imageURL, int imageWidth, int imageHeight, 
    		String thumbnailURL, int thumbnailWidth, int thumbnailHeight, String time) {
    	super(id, title, subtitle, url, time);

    	_newsType = newsType;
    	_imageURL = imageURL;
    	_imageWidth = imageWidth;
    	_imageHeight = imageHeight;
    	_thumbnailURL = thumbnailURL;
    	_thumbnailWidth = thumbnailWidth;
    	_thumbnailHeight = thumbnailHeight;
    	// The type comes from the raw news type text, so "youtube" becomes Video and unrecognised
    	// text becomes Unknown; a null newsType throws inside parse.
    	_type = FeedItem.Type.parse(newsType);
    }

	public String getImageURL() {
		
		return _imageURL;
	}

	public int getImageWidth() {
		
		return _imageWidth;
	}

    public int getImageHeight() {
    	
    	return _imageHeight;
    }
}
