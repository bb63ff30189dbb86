package com.bralevio.rc.core.utils.popup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.streaming.StreamingService;
import com.bralevio.rc.core.utils.Utils;

public class TopButtonsManager {
    
	public static void showAbout() {
		Popup popup = new Popup();
		popup.id = PopupManager.ABOUT_POPUP_ID;
	    popup.title = "::MENU_ABOUT";
	    String slogan = getAboutSlogan();
	    popup.message = Localization.getString("LABEL_VERSION") + " "
	            + Utils.getVersionName() + "\n\n" + Localization.getString("PRODUCT_COPYRIGHT") + "\n\n"
	            + slogan; 
	    String link = AppletApplication.getInstance().getAppletCustomization().getAboutLink();
        // An empty link is left unset, since a null link means the popup shows no link.
        if (link != null && link.length() > 0) {
            popup.link = link;
        }
	    PopupManager.getInstance().openPopup(popup);
	}

    /**
     * Takes the user's about note, then the applet slogan, then the localized default, moving on
     * whenever one is null or empty.
     */
    private static String getAboutSlogan() {
        String slogan = User.getInstance().getAboutNote();
        if (TextUtils.isEmpty(slogan)) {
            slogan = AppletApplication.getInstance().getAppletSlogan();
            if (TextUtils.isEmpty(slogan)) {
                slogan = Localization.getString("PRODUCT_SLOGAN");
            }
        }
        return slogan;
    }
    
    public static void showHelp(Activity activity) {
        // Any exception, such as no activity able to handle the view intent, is swallowed, so the
        // button then does nothing.
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(createHelpUrl()));
            activity.startActivity(browserIntent);
        } catch (Exception ex) {}
    }
    
    private static String createHelpUrl() {
        StringBuffer helpUrl = new StringBuffer();

        User user = User.getInstance();
        helpUrl.append("http://www.radio-help.example/drsupport.aspx");
        helpUrl.append("?id=").append(user.getClientID());
        helpUrl.append("&guid=").append(user.getClientGUID());
        helpUrl.append("&localeid=").append(Localization.getInstance().getLocaleID());
        String customId = AppletApplication.getInstance().getCustomID();
        // The customid parameter is added only when a custom ID exists.
        if (customId != null) {
            helpUrl.append("&customid=").append(customId);            
        }
        String failureInfo = StreamingService.getInstance().getLastFailureInfo();
        if (failureInfo != null) {            
            // The failure info is appended exactly as returned, with no separator or parameter
            // name added here.
            helpUrl.append(failureInfo);            
        }
        return helpUrl.toString();
    }

}
