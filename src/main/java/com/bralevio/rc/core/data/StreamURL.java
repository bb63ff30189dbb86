/*
 * Fields are set only in the constructor and read back through getters, which also expose an FLV
 * sound format number. toString prints protocol, URL and content type, e.g. "http >> url
 * (audio/mpeg)".
 */
package com.bralevio.rc.core.data;

/**
 * StreamURL holds a single stream URL with its content type, protocol and stream number.
 */
public class StreamURL
{
  private String _url;
  private String _contentType;
  private String _protocol;
  private int _streamNumber;
  private int _flvSoundFormat;
  
  public StreamURL(String url, String contentType, String protocol, int streamNumber, int flvSoundFormat)
  {
    _url = url;
    _contentType = contentType;
    _protocol = protocol;
    _streamNumber = streamNumber;
    _flvSoundFormat = flvSoundFormat;
  }
  
  public String getURL()
  {
    return _url;
  }

  public String getContentType()
  {
    return _contentType;
  }

  public String getProtocol()
  {
    return _protocol;
  }

  public int getStreamNumber()
  {
    return _streamNumber;
  }

  public int getFLVSoundFormat()
  {
    return _flvSoundFormat;
  }
  
  @Override
  public String toString()
  {
    return(_protocol+" >> "+_url+" ("+_contentType+")");
  }
}
