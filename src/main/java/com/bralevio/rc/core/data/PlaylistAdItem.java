/*
 * Playlist entry for an advertisement that turns off most PlaylistItem behavior. It has no send
 * text, no tip, no action of its own and ignores visibility changes, while its do-it actions use
 * ad captions.
 */
package com.bralevio.rc.core.data;

import com.bralevio.rc.core.global.Localization;

public class PlaylistAdItem extends PlaylistItem {

    protected PlaylistAdItem(int detectionID, String whenPlayed, String type, String title, String subtitle, String auxID, PlaylistItemDoIt[] doIts) {
        super(detectionID, whenPlayed, type, title, subtitle, auxID, doIts);
    }

    @Override
    public String getSendText() {
        return null;
    }

    @Override
    public boolean onInvokeAction() {
        return false;
    }

    @Override
    public boolean invokeSingleDoItWithoutMenuPopup(){
        // Returning true asks for a lone do-it to run directly instead of through a menu popup.
        return true;
    }

    @Override
    public String getDoItActionsCaption(boolean multipleActions) {
        return multipleActions ? Localization.getString("LABEL_AD_ACTIONS") : Localization.getString("LABEL_AD_ACTION");
    }

    @Override
    public void onVisibilityChange(boolean isVisible) {
        // Ad items ignore visibility changes.
    }

    @Override
    public boolean isTipEnabled() {
        return false;
    }

    @Override
    public String getTipText() {
        return null;
    }
}
