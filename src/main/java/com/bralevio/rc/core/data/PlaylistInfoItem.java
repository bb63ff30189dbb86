/*
 * Playlist entry for information that turns off sending, tips and its own action, and runs a lone
 * do-it directly. It reuses the ad action captions and does not override visibility handling, so
 * PlaylistItem's handling applies.
 */
package com.bralevio.rc.core.data;

import com.bralevio.rc.core.global.Localization;

public class PlaylistInfoItem extends PlaylistItem {

    protected PlaylistInfoItem(int detectionID, String whenPlayed, String type, String title, String subtitle, String auxID, PlaylistItemDoIt[] doIts) {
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
    public boolean invokeSingleDoItWithoutMenuPopup() {
        return true;
    }

    @Override
    public String getDoItActionsCaption(boolean multipleActions) {
        // Shares the ad caption keys, so both item types show the same action labels.
        return multipleActions ? Localization.getString("LABEL_AD_ACTIONS") : Localization.getString("LABEL_AD_ACTION");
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
