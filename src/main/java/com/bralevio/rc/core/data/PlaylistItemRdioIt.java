/*
 * Action that carries a track ID and a Verb (PLAY or ADD) and hands the real work to one static
 * Handler registered for the whole app. onInvokeAction logs the handler, then forwards the
 * activity and this action to it; when no handler is registered the call does nothing. The base is
 * given null menu text and icons.
 */
package com.bralevio.rc.core.data;

import android.app.Activity;

import com.bralevio.rc.core.global.Logger;

public class PlaylistItemRdioIt extends PlaylistItemDoIt
{

	private String _rdioID;
	private final Verb _verb;
	
	private static Handler _handler;
	
	/**
	 * Replaces any earlier handler; every instance shares this one.
	 */
	public static void registerHandler(Handler handler)
	{
	  _handler = handler;
	}

  public static enum Verb {PLAY, ADD}
  
  public static interface Handler
  {
    void onInvokeAction(Activity parent, PlaylistItemRdioIt it);
  }
  
  public String getRdioID()
  {
    return(_rdioID);
  }

  public Verb getVerb()
  {
    return(_verb);
  }
  
  public PlaylistItemRdioIt(String rdioID, Verb verb)
  {
    super(null, null, null, false);
    _rdioID = rdioID;
    _verb = verb;
  }

  public void onInvokeAction(Activity activity)
  {
  	Logger.logD("PlaylistItemRdioIt.onInvokeAction handler="+_handler);
  	if (_handler != null)
  	  _handler.onInvokeAction(activity, this);
  }

  @Override
  public String toString()
  {
    return("RdioIt: "+super.toString()+","+_rdioID+","+_verb);
  }
}
