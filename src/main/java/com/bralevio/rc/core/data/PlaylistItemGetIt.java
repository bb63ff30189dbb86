/*
 * Action that asks the server to send item details to the user's e-mail address. onInvokeAction
 * opens a pending popup, formats the current local time, and posts an
 * AddItemFulfillmentTaskServerRequest with the station, type, aux ID and that time. When the
 * request reaches the DONE phase and an activity is current, it switches to the UI thread, closes
 * the pending popup and opens a result popup. That popup shows either a sent label followed by the
 * user's e-mail address or a failure label.
 */
package com.bralevio.rc.core.data;

import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.server.AddItemFulfillmentTaskServerRequest;
import com.bralevio.rc.core.server.ServerRequest;
import com.bralevio.rc.core.utils.popup.Popup;
import com.bralevio.rc.core.utils.popup.PopupManager;

import java.text.DateFormat;
import java.util.Date;

public class PlaylistItemGetIt extends PlaylistItemDoIt
{
	private String _stationID;
	private String _type;
	private String _auxID;
	
	public interface ActionListener
	{
	  void onActionDone(boolean succeeded);
	}

	public PlaylistItemGetIt(String menuItemText, String stationID, String type, String auxID)
	{
		super(menuItemText, "menu_mail.png", "menu_mail_selected.png", false);
		_stationID = stationID;
		_type = type;
		_auxID = auxID;
	}

	public void onInvokeAction()
	{
    // Display pending popup while the request runs
    Popup p = new Popup();
    p.id = PopupManager.GET_IT_PRE_POPUP_ID;
    // "Song" selects the song label; any other type uses the ad label.
    p.message = _type.equals("Song") ? "::LABEL_GATHER_SD" : "::LABEL_GATHER_AD";
    PopupManager.getInstance().openPopup(p);
    
    Date date = new Date();
    // SHORT time style in the device's default locale, so usually just hours and minutes.
    DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
    final String formattedLocalTime = df.format(date.getTime());
    
    // Launch ServerRequest
    final AddItemFulfillmentTaskServerRequest request = new AddItemFulfillmentTaskServerRequest(_stationID, _type, _auxID, formattedLocalTime);
    // Registered before post() so a phase change caused by posting still reaches this listener.
    request.addChangeListener(new ServerRequest.ChangeListener()
    {
      @Override
      public void onRequestPhaseChange(ServerRequest sender)
      {
        // If no activity is current when DONE arrives, neither popup is touched, so the pending
        // popup stays open.
        if ((request.getPhase() == ServerRequest.Phase.DONE) && (PopupManager.getInstance().getCurrentActivity() != null))
        {
        	// got to run on UI thread
          PopupManager.getInstance().getCurrentActivity().runOnUiThread(new Runnable()
          {
            public void run()
            {
              PopupManager.getInstance().closePopup(PopupManager.GET_IT_PRE_POPUP_ID);
              
              // Any result other than RESPONSE counts as a failure.
              boolean studioError = (request.getResult() != ServerRequest.Result.RESPONSE);
              
              // Display result popup
              Popup p = new Popup();
              p.id = PopupManager.GET_IT_POST_POPUP_ID;
              
              if (!studioError)
                p.message = Localization.getString(_type.equals("Song") ? "LABEL_SENT_SD" : "LABEL_SENT_AD") + " " + User.getInstance().getEmailAddress();
              else
                p.message = "::LABEL_GATHER_FAILED";
              
              PopupManager.getInstance().openPopup(p);
            }
          });
        }
      }
    });
    
    request.post();
  }

	public String toString()
	{
		return("GetIt: "+super.toString()+","+_stationID+","+_type+","+_auxID);
	}
}
