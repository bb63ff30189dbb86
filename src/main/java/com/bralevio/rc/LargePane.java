/*
 * Base for full-size fragments that may sit inside a sliding drawer and report their visibility to
 * registered PaneListeners. A layout that has no drawer is treated as always shown. Showing and
 * hiding work in two steps: showPane and hidePane start the drawer animation and announce
 * "showing" or "hiding". The drawer callbacks then announce "shown" or "hidden" when the animation
 * ends. Swipes and navigation taps do not move the drawer themselves; they only send show, hide or
 * switch requests to the listeners.
 */
package com.bralevio.rc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SlidingDrawer;

import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.utils.NobexUtils;
import com.bralevio.rc.utils.SpritesAnimator;
import com.bralevio.rc.utils.SwipeDetector;
import com.bralevio.rc.utils.Touchy;
import com.bralevio.rc.utils.TouchyRelativeLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class LargePane extends Fragment implements Pane, SlidingDrawer.OnDrawerCloseListener, SlidingDrawer.OnDrawerOpenListener, SwipeDetector.OnHSwipe, NavigationBar.OptionListener {
    static final int SWITCH_BUTTON_ALPHA = 170;
    public NavigationBar.NavOption navOption;
    public boolean startOpen = false;

    private List<PaneListener> _listeners = new ArrayList<PaneListener>();
    private SlidingDrawer _drawer;
    private Preloader _preloader;
    protected boolean _swipeEnabled = true;
    private SwipeDetector _swipe;

    /**
     * Gets the id of the layout resource used by this pane
     */
    abstract int getLayoutResource();

    public void addPaneListener(PaneListener listener) {
        // Duplicates are ignored by equality, so a listener added twice is notified once per
        // event.
        if (_listeners.indexOf(listener) == -1) {
            _listeners.add(listener);
        }
    }

    public void removePaneListener(PaneListener listener) {
        _listeners.remove(listener);
    }

    public void hidePane() {
        // Only an open, stationary drawer is animated closed. onPaneHidden then follows from
        // onDrawerClosed.
        if (_drawer != null && !_drawer.isMoving() && _drawer.isOpened()) {
            _drawer.animateClose();

            for (PaneListener listener : _listeners) {
                listener.onPaneHiding(this);
            }
        }
        else if (_drawer == null || isPaneShown()) {
            for (PaneListener listener : _listeners) {
                listener.onPaneHidden(this);
            }
        }
    }

    public void showPane() {
        if (_drawer != null && !_drawer.isOpened() && !_drawer.isMoving()) {
            _drawer.animateOpen();

            for (PaneListener listener : _listeners) {
                listener.onPaneShowing(this);
            }
        }
        else if (isPaneShown()) {
            for (PaneListener listener : _listeners) {
                listener.onPaneShown(this);
            }
        }
    }

    public void onDrawerClosed() {
        for (PaneListener listener : _listeners) {
            listener.onPaneHidden(this);
        }
    }

    public void onDrawerOpened() {
        for (PaneListener listener : _listeners) {
            listener.onPaneShown(this);
        }
    }

    // Swipe callback
    public void onHSwipe(View v, int velocity) {
        // Only a positive horizontal velocity counts; the pane asks listeners to hide it instead
        // of closing the drawer itself.
        if (velocity > 0) {
            requestToHidePane();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create, or inflate the Fragment s view from the framework
        View v = inflater.inflate(getLayoutResource(), container, false);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The UI is built on the first resume. A layout without a drawer keeps _drawer null, so
        // initUI runs again on each resume and replaces the preloader and swipe detector.
        if (_drawer == null) {
            initUI();
        }

        resumeUI();
        // Localizes the view tree after resumeUI has run, on every resume.
        Localization.localize(this.getView());
    }

    @Override
    public void onDestroy() {
        _drawer = null;
        _swipe = null;
        // _preloader is null when the pane was never resumed, since initUI made none.
        if (_preloader != null) {
            _preloader.hide();
        }
        _preloader = null;
        super.onDestroy();
    }

    protected void initUI() {
        // Drawer
        _drawer = (SlidingDrawer) getView().findViewById(R.id.pane_drawer);

        if (_drawer != null) {
            _drawer.setOnDrawerCloseListener(this);
            _drawer.setOnDrawerOpenListener(this);

            // The starting state is set without animation, so no listeners are notified for it.
            if (startOpen) {
                _drawer.open();
            }
            else {
                _drawer.close();
            }
        }

        // Preloader
        _preloader = new Preloader((ViewGroup) getView().findViewById(R.id.preloader), (SpritesAnimator) getView().findViewById(R.id.preloader_anim));
        _preloader.hide();

        // Title
        try {
            Touchy.makeTouchy(getView().findViewById(R.id.pane_title_bg));
            Touchy.makeTouchy(getView().findViewById(R.id.pane_title_icon));
            Touchy.makeTouchy(getView().findViewById(R.id.pane_title_text));
        }
        catch (Exception e) {
        }

        // Swipe
        ViewGroup contentView = (ViewGroup) getView().findViewById(R.id.pane_content);

        // A swipe detector is made only for a touch-aware content view, inside a drawer, while
        // subclasses leave _swipeEnabled true. Subclasses must change that flag before calling
        // super.initUI.
        if (contentView != null && contentView instanceof TouchyRelativeLayout && _drawer != null && _swipeEnabled) {
            _swipe = new SwipeDetector(contentView);
            _swipe.insideOnly = true;
            _swipe.onHSwipe = this;
        }
    }

    @Override
    public void onPause() {
        // Assumes onResume has already created the preloader.
        _preloader.hide();

        if (_drawer != null) {
            // Stops any drawer animation still running when the pane pauses.
            NobexUtils.stopSlidingDrawerAnimation(_drawer);
        }

        super.onPause();
    }

    protected void resumeUI() {

    }

    public boolean onBackPressed() {
        // Super class always returns false so that activity's onBackPressed() will be called
        return false;
    }

    protected void setPreloaderVisible(boolean value) {
        if (_preloader != null) {
            _preloader.setVisible(value);
        }
    }

    protected boolean isPreloaderVisible() {
        // Unlike setPreloaderVisible there is no null check, so this must not be called before the
        // first onResume.
        return _preloader.isVisible();
    }

    protected void requestToHidePane() {
        for (PaneListener listener : _listeners) {
            listener.onPaneHideRequest(this);
        }
    }

    protected void requestToShowPane() {
        for (PaneListener listener : _listeners) {
            listener.onPaneShowRequest(this);
        }
    }

    protected void requestToSwitch(NavigationBar.NavOption navOption) {
        for (PaneListener listener : _listeners) {
            listener.onPaneSwitchRequest(this, navOption);
        }
    }

    protected boolean isPaneShown() {
        return _drawer == null || (_drawer.isOpened() && !_drawer.isMoving());
    }

    /**
     * Called when the pane's navigation-bar option is chosen, and turns that choice into a show
     * request to listeners.
     */
    public void onNavRequest() {
        requestToShowPane();
    }
}
