/*
 * Sets up the application-wide core by building an AppletCustomization from this app's R class. It
 * passes the customization's fields, the notification layout and icon resources, a splash-screen
 * Intent and a popup creator to AppletApplication.init. onCreate logs a banner before the base
 * startup runs.
 */
package com.bralevio.rc;

import android.content.Intent;
import android.util.Log;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.AppletCustomization;
import com.bralevio.rc.utils.NobexPopupCreator;

public class NobexRadioApplication extends AppletApplication
{  
  @Override
  public void init()
  {
    AppletCustomization customization = new AppletCustomization(getApplicationContext(), R.class);
    
    super.init("Nobex Radio"
             , customization.logtag
             , 1L
             , customization.customId
             , customization.appletId
             , customization.aboutSlogan
             , customization
             , customization.defaultLocaleID
             , R.drawable.status_icon
             , R.layout.ron_notification
             , R.id.icon
             , R.drawable.notif_icon
             , R.id.text
             , new Intent(this, SplashActivity.class)
             , new NobexPopupCreator());
  }

  @Override
  public void onCreate()
  {
	Log.d("NR", "=============== NOBEX RADIO APPLICATION ===============");
    super.onCreate();
  }
}
