/*
 * Shows the current station's playlist in a list, in reverse of the playlist manager's order, and
 * keeps it in step with the manager and the user's station. While resumed it listens for station
 * and playlist changes, and each change rebuilds the adapter's items on the UI thread. Item image
 * size is unknown until the first item view is measured. setIfNeededOriginalPaneItemImageSize
 * records it once, starts image fetches for items still without an image, and creates one shared
 * buttons view. At most one item is open at a time, and that buttons view is moved into whichever
 * item is open.
 */
package com.bralevio.rc;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bralevio.rc.core.data.PlaylistItem;
import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.ui.BitmapFetcher;
import com.bralevio.rc.core.ui.ItemBitmap;
import com.bralevio.rc.core.utils.PlaylistManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PlaylistPane extends LargePane implements PlayerPane.ModeListener, PlaylistManager.PlayListChangedListener,  
    User.StationChangedListener, AdapterView.OnItemClickListener, BitmapFetcher.PlaylistItemImageListener 
{
    /**
     * True when hosted by NowPlayingActivity; it picks the initial open state and whether the
     * buttons sit left or right.
     */
    private boolean phoneVersion = false;
	private PlaylistAdapter adapter;
	private Station currentStation;
    /**
     * The single expanded item, or null when none is open.
     */
    private PlaylistPaneItem currentOpen;
    /**
     * One buttons view shared by all items; null until the first image size has been measured.
     */
    private PlaylistItemButtons buttons;
	/**
	 * Measured item image width in pixels; 0 means not yet known, and callers treat 0 as "wait for
	 * measurement".
	 */
	private int originalPaneItemImageSize;
	private Lock originalPaneItemImageSizeLock=new ReentrantLock();
	
	/**
	 * Double-checked: the outer test skips the lock once the size is set. The inner test under the
	 * lock lets only the first caller record the size, fetch images and create the buttons. Items
	 * call this from their first pre-draw.
	 */
	public void setIfNeededOriginalPaneItemImageSize(ImageView im){
	    if(originalPaneItemImageSize==0) {
            originalPaneItemImageSizeLock.lock();
            try{
                if(originalPaneItemImageSize==0) {
                    originalPaneItemImageSize=im.getMeasuredWidth();
                    // items created before the size was known still need their images
                    for(PlaylistPaneItem pi:adapter.getItems()){
                        if(!pi.doesHaveOwnImage())  {
                            // Fetched at the closed size (scale 100), so a measured width of 80
                            // requests 80.
                            fetchImage(pi, PlaylistPaneItem.getTargetImageSize(getResources(), getOriginalPaneItemImageSize(), true));
                        }
                    }
                    // Done after the size is stored because the phone layout's left margin is
                    // derived from it.
                    createButtons(im);
                }
            }
            finally {
                originalPaneItemImageSizeLock.unlock();
            }
        }
	}
	
	public int getOriginalPaneItemImageSize(){
	    return originalPaneItemImageSize;
	}
   
    @Override
    public void onPause() {
        // Listeners are removed on pause and re-added in resumeUI, so updates only arrive while
        // the pane is shown.
        PlaylistManager.getInstance().removeChangeListener(this);
		User.getInstance().removeStationChangedListener(this);
        super.onPause();
    }
    
    @Override
    protected void resumeUI(){
        super.resumeUI();
        
        User.getInstance().addStationChangedListener(this);
        PlaylistManager.getInstance().addChangeListener(this);
		// Listeners are registered before the refresh, so the pane is already listening when it
		// runs.
		PlaylistManager.getInstance().refresh();
		Station userStation=User.getInstance().getCurrentStation();
		
		// Reloads when either station is null or the IDs differ; the same ID keeps the list and
		// the open item as they are.
		if(userStation==null || currentStation==null || !currentStation.getID().equals(userStation.getID())) this.updateStation(userStation);
    }

	@Override
	protected void initUI() {
        phoneVersion=(getActivity() instanceof NowPlayingActivity);
        // Set before super.initUI() runs, from the user's saved playlist mode.
        if(phoneVersion) this.startOpen=User.getInstance().isPlaylistMode();
		super.initUI();
		adapter=new PlaylistAdapter(this);
		ListView lv=(ListView)getView().findViewById(R.id.playlist_list);
		lv.setDivider(null);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
	}
	
    @Override
    public void onFinishedTyping(){}
	

	@Override
	int getLayoutResource() {
		return R.layout.playlist;
	}

	@Override
	public void onStationChanged(Station station) {
		Activity act=getActivity();
		if(act==null) return;
        // Pending image requests for the old station's items are dropped before the list is
        // replaced.
        BitmapFetcher.getInstance().cancelPlaylistItemRequests();
		this.updateStation(station);
	}
	
	private void updateStation(Station station){
		currentStation=station;
        // A null argument detaches the buttons from whichever item holds them.
        removeButtonsFromOpen(null);
        currentOpen=null;
		updateListFromManager();		
	}

	/**
	 * Copies the manager's array into a list in reverse order; a null array reaches the adapter as
	 * a null list. Nothing is posted once the activity is gone, and setItems runs on the UI thread
	 * because listener callbacks may arrive on other threads.
	 */
	private void updateListFromManager() {
		PlaylistItem[] plil=PlaylistManager.getInstance().getPlaylistItems();
		List<PlaylistItem> pl=null;
		if(plil!=null){
			if(plil!=null) pl=new ArrayList<PlaylistItem>(Arrays.asList(plil));
			Collections.reverse(pl);
		}
		Activity act=getActivity();
		if(act==null) return;
		final List<PlaylistItem> plfinal=pl;
		act.runOnUiThread(new Runnable(){
			public void run() {
				adapter.setItems(plfinal);
			}
		});
	}

	@Override
	public void onPlaylistChanged() {
		updateListFromManager();	
	}

	@Override
	public void onChangePlaylistMode(boolean val) {
		// true shows the pane, false hides it.
		if(val) showPane();
		else hidePane();		
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
	}

    /**
     * Does nothing when detached from an activity; the bitmap arrives later through
     * onPlaylistItemBitmapReady because this pane is passed as the listener.
     */
    public void fetchImage(PlaylistPaneItem paneItem, int imageWidth){
        Activity act=getActivity();
        if(act==null) return;
        BitmapFetcher.getInstance().fetchPlaylistImage(
            getActivity(),
            paneItem.getItem(),
            imageWidth,
            R.drawable.playlist_image_frame,
            R.integer.playlistitem_mask_roundpx,
            R.integer.playlistitem_mask_size,
            this);
    }

    @Override
    public void onPlaylistItemBitmapReady(PlaylistItem item, final ItemBitmap bitmap) {
        if(bitmap==null || bitmap.getBitmap()==null || getActivity()==null) return;
        for(final PlaylistPaneItem paneItem:adapter.getItems()){
            // Matched by reference, not equals; only the first matching pane item gets the bitmap.
            if(paneItem.getItem()==item){     
                getActivity().runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        // The adapter decides whether the item's view is currently showing.
                        adapter.setPaneItemImageIfVisible(paneItem, bitmap.getBitmap());                       
                    }
                });
                break;
            }
        }
    }

    /**
     * Toggles: with A open, tapping B closes A and opens B; tapping B again closes it and leaves
     * no item open.
     */
    public void onPlaylistItemOpenChange(PlaylistPaneItem item) {
        if(currentOpen!=null && currentOpen!=item) currentOpen.setOpen(false);
        if(currentOpen==item){
            currentOpen.setOpen(false);
            currentOpen=null;
        }
        else{
            currentOpen=item;
            currentOpen.setOpen(true);
        }
    }
    
    /**
     * Replaces any earlier buttons view. On a phone it sits after the enlarged image: left margin
     * = open image size + the image's right margin - 6, e.g. 80 px at scale 150 gives 120, plus 10
     * gives 124.
     */
    public void createButtons(ImageView im){
        Logger.logD("creating buttons: "+buttons);
        buttons=new PlaylistItemButtons(getActivity(), this);
        RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        if(phoneVersion){
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            int targetImageSize=PlaylistPaneItem.getTargetImageSize(getResources(), originalPaneItemImageSize, true);
            lp.leftMargin=targetImageSize+((RelativeLayout.LayoutParams)im.getLayoutParams()).rightMargin-6;
        }
        else lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttons.setLayoutParams(lp);
    }

    /**
     * Detaches only when the given item holds the buttons, or from any holder when the argument is
     * null.
     */
    public void removeButtonsFromOpen(PlaylistPaneItem paneItem) {
        if(buttons!=null)
        {
            synchronized (buttons) {
                ViewGroup prnt=(ViewGroup)buttons.getParent();
                if(prnt!=null &&(paneItem==null || prnt==paneItem.getLayout())) prnt.removeView(buttons);
            }	
        }
    }

    /**
     * If the buttons already sit in this item's layout they stay there; otherwise they are
     * detached, bound to this item and added to it. show() runs in both cases.
     */
    public void addButtonsTo(PlaylistPaneItem paneItem) {
        if(buttons!=null)
        {
            synchronized (buttons) {
                ViewGroup prnt=(ViewGroup)buttons.getParent();
                if(prnt!=null){
                    if(prnt!=paneItem.getLayout()){
                        prnt.removeView(buttons);
                        prnt=null;
                    }
                }
                if(prnt==null){
                    buttons.setItem(paneItem.getItem());
                    paneItem.getLayout().addView(buttons);
                }
                buttons.show();
            }	
        }		
    }
}
