/*
 * Shows browsable and searchable lists of stations, submenus and feed items, keeping a navigation
 * history for each mode in static stacks that every instance of the pane shares. Opening a page
 * pushes a StackItem, sets the LOADING state and asks its GenericList for data. The list's change
 * or error callback reaches the static onLoadResults, which posts to the UI thread, drops results
 * that are no longer current, and calls onPageLoaded. A loaded page fades the results out,
 * rebuilds the rows in showLoadResults, trims the stacks, fades back in and ends IDLE. Favorite
 * and station changes refresh the rows, and a favorites refresh asked for while the pane is busy
 * waits for idle.
 */
package com.bralevio.rc;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.FavoritesList;
import com.bralevio.rc.core.data.GenericList;
import com.bralevio.rc.core.data.GenericListItem;
import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.data.feed.FeedItem;
import com.bralevio.rc.core.global.CBCAnalytics;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.streaming.StreamingService;
import com.bralevio.rc.feed.FeedListAdapter;
import com.bralevio.rc.utils.FadeAnimation;
import com.bralevio.rc.utils.NobexUtils;
import com.bralevio.rc.utils.ViewAnimation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Moves through INIT, LOADING, FADE_OUT, FADE_IN and IDLE; user actions such as play, favorite and
 * submenu taps act only in IDLE.
 */
public class SearchPane extends LargePane 
	implements FavoritesList.FavoritesListListener, SearchBox.Listener, View.OnClickListener, 
		User.StationChangedListener, SearchStationItem.Listener, SearchSubMenuItem.Listener, 
		ViewAnimation.OnEnd,SearchFeedItem.Listener {

	private static final String LOG_TAG = "SearchPane: ";
	private static final int FADE_DURATION = 150;
	private static final boolean FILTERABLE = false;

    /**
     * Each mode owns its own history stack; FEED1 or FEED2 is picked by feedMode from the root
     * list.
     */
    public static enum Mode {
    	BROWSE, SEARCH,  FEED1, FEED2
    }

    private enum State {
    	INIT, IDLE, LOADING, FADE_OUT, FADE_IN
    }
    
    /**
     * Static, so the history outlives a single pane instance; getStack creates entries lazily.
     */
    private static Map<Mode, ModeStack> _stacks = new HashMap<Mode, ModeStack>();
    /**
     * Panes between resumeUI and onPause, guarded by synchronizing on the list itself; load
     * results reach panes only through it.
     */
    private static List<SearchPane> _activeInstances = new ArrayList<SearchPane>();

    private LinearLayout _searchResults;
    private SearchBox _searchBox;

    private ScrollView _scroller;
    private ImageButton _backButton;
    
    private FadeAnimation _fade;
    private State _state = State.INIT;
    /**
     * Child index of the last row selected, or -1; selectItem falls back to it to deselect when
     * the current page has no recorded selection.
     */
    private int _previousStackIndex;
    private Station _currentStation;
    /**
     * Set when a favorites refresh arrives while not IDLE, so it can be applied later.
     */
    private boolean _updateItemsWhenIdle;
    /**
     * When set, the pane shows this list in a feed mode instead of the customized browse root.
     */
    private String _rootListID;

    private ListView _feedItemsListView;
    private FeedListAdapter _feedListAdapter;

    
    public boolean searchSupported = true;
    public boolean browseSupported = true;
	private Mode _mode;

	@Override
	public void onItemSelected(SearchFeedItem item) {
	}
	
	@Override
	protected void initUI() {
		
		// The same flag decides the title wording and whether the search box is shown.
		searchSupported = AppletApplication.getInstance().getAppletCustomization().canAddStations;
		
		// -1 means no row has been selected yet.
		_previousStackIndex = -1;
		
		super.initUI();
		initPages();
		initTitle();
		initSearchBox();
		initBackButton();
	}

	private void initPages() {
        _scroller = (ScrollView)getView().findViewById(R.id.search_scroller);
        _searchResults = (LinearLayout)getView().findViewById(R.id.search_results);
        
        _feedItemsListView = (ListView)getView().findViewById(R.id.feed_items_list);
	}

	private void initTitle() {
		Logger.logD(LOG_TAG + "initTitle");

		TextView titleTextView = (TextView) getView().findViewById(R.id.search_title_text);
		ImageView titleIcon = (ImageView)getView().findViewById(R.id.search_title_icon);
		
		boolean textIsSet = false;
		
		// Title sources in order: the loaded current page's list text, the root list text, the
		// customized browse title, a localized label, and finally the label key itself.
		StackItem item = currentStack().currentItem(); 
		if (item!=null && item.loaded) {
			GenericList list = item.list;
			if (list != null && list.getText() != null && list.getText().length() > 0) {
				titleTextView.setText(list.getText());
				textIsSet = true;
			}
		}
		
    	if (!textIsSet && _rootListID != null) {
    		GenericList theGenericList = GenericList.get(_rootListID);
        	if (theGenericList != null) {
        		titleTextView.setText(theGenericList.getText());
        		textIsSet = true;
        	}
    	}

        if (!textIsSet) {
        	if (titleTextView != null) {
        		
        		String titleText = AppletApplication.getInstance().getAppletCustomization().getBrowseTitle(); 
        				
        		if (titleText==null) {
        			
            		if (AppletApplication.getInstance().getAppletCustomization().canAddStations) {
            			titleText = Localization.getString("LABEL_SEARCH_RESULTS");
            		}
            		else {
            			titleText = Localization.getString("LABEL_BROWSE");
            		}
            		
            		// With no localized text, the key is shown with a "::" prefix.
            		if (titleText == null || titleText.length() == 0) {
            			if (AppletApplication.getInstance().getAppletCustomization().canAddStations) {
            				titleText = "::LABEL_SEARCH_RESULTS";
            			}
            			else {
            				titleText = "::LABEL_BROWSE";            			
            			}
            		}
        		}
        		
        		titleTextView.setText(titleText);
        	}
        }
        if (titleIcon!=null) {
        	
        	int iconResource = 0;
        	
    		// Default icon first; a root list may override it below with a drawable named by its
    		// title icon name, and getIdentifier yields 0 when no such drawable exists, which
    		// leaves the default.
    		titleIcon.setImageResource(searchSupported ? R.drawable.search_title_icon : R.drawable.browse_title_icon);
    		
        	if (_rootListID != null) {
        		GenericList theGenericList = GenericList.get(_rootListID);
        		if (theGenericList != null) {    			
	    			iconResource = getResources().getIdentifier(theGenericList.getTitleIconName(), "drawable", AppletApplication.getInstance().getPackageName());
	        		if (iconResource!=0)
	        			titleIcon.setImageResource(iconResource);
	        	}
        	}

        }
	}

	/**
	 * Only a supported search gets this pane as listener; otherwise the box is hidden, keeping its
	 * space on tablets (INVISIBLE) and collapsing it on phones (GONE).
	 */
	private void initSearchBox() {
		_searchBox = (SearchBox)getActivity().getSupportFragmentManager().findFragmentById(R.id.search_box_fragment);
		if (searchSupported) {
		    _searchBox.listener = this;
		}
		else {
			_searchBox.getView().setVisibility(NobexUtils.isTabletVersion() ? View.INVISIBLE : View.GONE);
		}
	}

	private void initBackButton() {
        _backButton = (ImageButton)getView().findViewById(R.id.search_button_back);
        if (_backButton != null) {
        	// Starts disabled; updateState enables it once a page is idle and a stack holds
        	// entries.
        	_backButton.setEnabled(false);
        	_backButton.setOnClickListener(this);
		}
	}

	static ModeStack getStack(Mode mode) {
		ModeStack stack = _stacks.get(mode);
		if (stack == null) {
			stack = new ModeStack();
			_stacks.put(mode, stack);
		}
		
		return stack;
	}
	
	private ModeStack currentStack() {
		return getStack(_mode); 
	}
	
	/**
	 * Feed modes count only their own stack; otherwise the browse and search stacks are summed,
	 * limited to the supported ones. A total of 0 keeps the back button disabled.
	 */
	private int getTotalStackSize() {
		if (_mode == Mode.FEED1 || _mode == Mode.FEED2)
			return getStack(_mode).size();
		else {
			if (!browseSupported) {
				return getStack(Mode.SEARCH).size();
			}
			else if (!searchSupported) {
				return getStack(Mode.BROWSE).size();
			}
			
			return getStack(Mode.BROWSE).size() + getStack(Mode.SEARCH).size();
		}
	}
	
	@Override
	public void onPause() {
		// cancelFade unhooks the listener before jumping to the end, so onAnimationEnd does not
		// run now; the state stays FADE_IN or FADE_OUT and resumeCurrentPage finishes the
		// transition later.
		if (isInTransition()) {
			cancelFade();
		}
		
    	User.getInstance().getFavoritesList().removeListener(this);
    	User.getInstance().removeStationChangedListener(this);
    	
		super.onPause();
    	
    	// The adapter is restarted by resumeCurrentPage when the page is already idle.
    	if (_feedListAdapter!=null) {
    		_feedListAdapter.pause();
    	}
		
		// Once removed, load results arriving while paused only mark their item loaded, and
		// resumeLoadingPage shows it on return.
		synchronized(_activeInstances) {
			_activeInstances.remove(this);
		}
	}

	private void cancelFade() {
		if (_fade != null) {
			_fade.removeOnEndListener(this);
			_fade.jumpToEnd();
			_fade = null;
		}
	}
	
	@Override
	public void onDestroy() {
		_scroller = null;
		_searchResults = null;
		_backButton = null;
		_searchBox = null;
	    
		super.onDestroy();
	}
	
	@Override
	protected void resumeUI() {
        synchronized(_activeInstances) {
            _activeInstances.add(this);
        }
		
		super.resumeUI();
		resumeMode();
		// The current station is read before the page is resumed, so the rows being shown can
		// highlight it.
		_currentStation = User.getInstance().getCurrentStation();
		resumeCurrentPage();
		User.getInstance().addStationChangedListener(this);
		User.getInstance().getFavoritesList().addListener(this);
		// Catches favorite changes missed while paused; deferred if the page is not yet idle.
		updateFavoriteItems();
	}

	/**
	 * The mode is chosen only on first entry: a root list gives a feed mode, a single supported
	 * mode is used as is, and with both supported search wins only if its stack still has a
	 * current page.
	 */
	private void resumeMode() {
		if (_mode == null) {
			//Entering for the first time 
			
			if (_rootListID != null) {
				_mode = feedMode();
			}
			else if (!searchSupported) {
				_mode = Mode.BROWSE;
			}
			else if (!browseSupported) {
				_mode = Mode.SEARCH;
			}
			else {			
				_mode = getStack(Mode.SEARCH).reachedBottom() ? Mode.BROWSE : Mode.SEARCH;
			}
		}
	}

	private void resumeCurrentPage() {
		// Cases in order: page already shown, fade interrupted by onPause, a page left loading, or
		// nothing shown yet.
		if (_state == State.IDLE) {
			//Page already shown, only restart the feed adapter
        	if (_feedListAdapter!=null){
        		_feedListAdapter.start();
        	}
		} else if (isInTransition()) {
			//Transitioning when resuming from another pane
			//Force the transition ending
			resumeTransition();
		} else if (!currentStack().reachedBottom()) {
			//A page was loading, show it if it is already loaded
			resumeLoadingPage();
		} else if (browseSupported) {
			//Starting fresh
			loadRootPage();
		}
	}

	/**
	 * onAnimationEnd ignores its arguments; from FADE_OUT it builds the rows and fades in, from
	 * FADE_IN it goes IDLE.
	 */
	private void resumeTransition() {
		//Transitioning when resuming from another pane
		//Force the transition ending
		onAnimationEnd(null, null);
	}
	
	/**
	 * If the result came while paused the page is shown now; otherwise the pending list callback
	 * will call onPageLoaded.
	 */
	private void resumeLoadingPage() {
		updateState(State.LOADING);
		if (currentStack().currentItem().loaded)
			onPageLoaded();
	}

	/**
	 * The relevant stack is reset to one root item at index 0 before fetching, so the fetch loads
	 * that root.
	 */
	private void loadRootPage() {
		
    	if (_rootListID != null) {
            StackItem stackItem = new StackItem(_rootListID, feedMode(), 0);
    		getStack(feedMode()).resetTo(stackItem);
    	} else {
    		getStack(Mode.BROWSE).resetTo(new StackItem(AppletApplication.getInstance().getAppletCustomization().browseRootID, Mode.BROWSE, 0));
    	}
		fetchList();
	}
	
    /**
     * Setting the mode here means resumeMode keeps it instead of choosing one.
     */
    public void setRootListID(String rootListID) {
    	_rootListID = rootListID;
    	_mode = feedMode();
    }
    
	/**
	 * LOADING is set before the load starts, so the back button and scroller are already locked if
	 * the result is reported quickly.
	 */
	private void fetchList() {
		updateState(State.LOADING);
		currentStack().currentItem().load();
	}
	
	private boolean isLoading() {
		return _state == State.LOADING;
	}
	
	private boolean isInTransition() {
		return _state == State.FADE_IN || _state == State.FADE_OUT;
	}

	/**
	 * The preloader shows while loading or fading out, except when loading a page below the top of
	 * the stack: with size 3 and currentIndex 1 it stays hidden. The scroller is locked while it
	 * shows, and back is enabled only when neither loading nor fading and some stack has entries.
	 */
	private void updateState(State newState) {
		_state = newState;
		boolean progressBarVisible = _state == State.LOADING || _state == State.FADE_OUT; 
		if (_state == State.LOADING && currentStack().currentIndex < currentStack().size() - 1)
			progressBarVisible = false;
		
		setPreloaderVisible(progressBarVisible);
		NobexUtils.setScrollerEnabled(_scroller, !progressBarVisible);
		setBackEnabled(!(isLoading() || isInTransition() || getTotalStackSize() <= 0));
	}
	
	private void setBackEnabled(boolean value) {
		if (_backButton != null)
			_backButton.setEnabled(value);
	}
	
	private void endSwap() {
		endSwap(true);
	}

	/**
	 * Clears any favorites refresh deferred while busy, re-highlights the playing station and
	 * trims the stacks.
	 */
	private void endSwap(boolean applyUpdate) {
		if (applyUpdate) {
			if (_updateItemsWhenIdle) {
				updateFavoriteItems();
				_updateItemsWhenIdle = false;
			}
		}
		
		selectCurrentStationItem(true);
		cleanStacks();
	}
	
	/**
	 * Forward entries above the cursor are dropped; browsing discards search history when both
	 * modes exist; a new search becomes the only search entry, so [old, new] at index 1 becomes
	 * [new] at index 0; a feed stack is emptied, leaving reachedBottom true.
	 */
	private void cleanStacks() {
		currentStack().removeTail();
		if (browseSupported && searchSupported && _mode == Mode.BROWSE)
			getStack(Mode.SEARCH).clear();
		if (_mode == Mode.SEARCH && getStack(Mode.SEARCH).currentItem().newSearch) 
			getStack(Mode.SEARCH).removeHead();
		if (_mode == feedMode())
			getStack(feedMode()).clear();
	}

	
	/**
	 * May run off the UI thread; work is posted through the first active pane's view. With no
	 * active pane the item is only marked loaded, so resumeLoadingPage can show it later.
	 */
	private static void onLoadResults(final StackItem item, final boolean success) {
		synchronized(_activeInstances) {
			if (_activeInstances.size() != 0) {
				final SearchPane pane = _activeInstances.get(0);
				//Runs the onPageLoaded in ui thread
				pane.getView().post(new Runnable() {
					public void run() {
						
						if (!success) {
			                Toast t = Toast.makeText(pane.getActivity().getApplicationContext(), Localization.getString("LABEL_LISTRETRIEVINGFAILED"), Toast.LENGTH_SHORT);
			                t.show();
						}
						
						handleLoadResultsInUiThread(item, success);
					}
				});
			}
			else {
				item.loaded = true;
			}
		}
	}
	
	/**
	 * A result counts only if the item still sits at its own index in its mode's stack: an item
	 * with index 2 in a stack of size 2 is ignored.
	 */
	private static void handleLoadResultsInUiThread(StackItem item, boolean success) {
		item.loaded = true;
		
		//Check if still current load
		if (getStack(item.mode).size() < item.index + 1 || getStack(item.mode).get(item.index) != item)
			return;
		
		for (SearchPane pane : _activeInstances)
			pane.onPageLoaded(item, success);
	}
	
	private void onPageLoaded() {
		onPageLoaded(currentStack().currentItem(), true);		
	}

	/**
	 * Results are ignored during a fade or when the item is not the current page; success
	 * refreshes the title and starts the fade out, failure cancels the load.
	 */
	private void onPageLoaded(StackItem item, boolean success) {
		
		//Ignore pages that are no longer current
		if (isInTransition() || item != currentStack().currentItem())
			return;

		if (success) {
			initTitle();			
			fade(false);
		} else {
			cancelCurrentLoad(false);
		}
	}

	/**
	 * Acts only while LOADING. When the loading page is on top the cursor steps down to the
	 * previous page (from index 0 it becomes -1); when an older page was reloading the cursor
	 * returns to the top. The abandoned entry is removed later by cleanStacks.
	 */
	private void cancelCurrentLoad(boolean branchCase) {
		//Cancel current load
		if (isLoading()) {
			if (currentStack().currentIndex == currentStack().size() - 1)
				currentStack().currentIndex--;
			else {
				currentStack().currentIndex = currentStack().size() - 1;
			}
			
			//Go to the next stack, from search to browse
			if (currentStack().reachedBottom() && _mode == Mode.SEARCH && browseSupported) {
				_mode = Mode.BROWSE;
				currentStack().currentIndex = currentStack().size() - 1;
			}
			
			//Reset root list
			if (branchCase && _mode == Mode.BROWSE && currentStack().reachedBottom()) {
				loadRootPage();
			} else {
				cleanStacks();
				selectItem(null);
				if (_updateItemsWhenIdle) {
					updateFavoriteItems();
					selectCurrentStationItem(false);
				}
				updateState(State.IDLE);
			}
		}
	}

	/**
	 * Fading out needs the results view's handler, which exists only once it is attached, so the
	 * fade out is retried every 100 ms until then.
	 */
	private void fade(boolean fadeIn) {
		if (!fadeIn && _searchResults.getHandler() == null) {
			Logger.logD(LOG_TAG + "fade: Handler not ready yet, postponing fade out");
			getView().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					fade(false);
				}
			}, 100);
			return;
		}
		
		Logger.logD(LOG_TAG + "fade: Fading " + (fadeIn ? "IN" : "OUT"));
		updateState(fadeIn ? State.FADE_IN : State.FADE_OUT);
		_fade = new FadeAnimation(_searchResults, fadeIn);
		_fade.addOnEndListener(this);
		_fade.start(FADE_DURATION);
	}

	/**
	 * After a fade out the rows are rebuilt and faded in; after a fade in the page becomes IDLE.
	 */
	@Override
	public void onAnimationEnd(View animatedView,
			ViewAnimation concludedAnimation) {
		if (_state == State.FADE_OUT) {
			showLoadResults();
			fade(true);
		} else {
			updateState(State.IDLE);
		}
	}

	/**
	 * The first item's type decides the layout: feed items go to the list view adapter, anything
	 * else becomes rows in the results column.
	 */
	private void showLoadResults() {
		_searchResults.removeAllViews();
		StackItem stackItem = currentStack().currentItem();
		
		GenericListItem[] items = stackItem.list.getItems();
		if (items == null) {
			items = new GenericListItem[0];
		}
			
		if (items.length>0 && items[0] instanceof FeedItem) {
			// The same list keeps its adapter, which only needs a refresh; a new list gets a new
			// adapter that is started at once.
			if (_feedListAdapter!=null && _feedListAdapter.getGenericList() == stackItem.getList()) {
				Logger.logD("showLoadResults: Adapter already hold the right list, let him refresh");
				_feedListAdapter.notifyDataSetChanged();
			}
			else {
				Logger.logD("showLoadResults: Creating new list adapter");
				_feedItemsListView.setVisibility(View.VISIBLE);
				
				_feedListAdapter = new FeedListAdapter(stackItem.getList(), getView().getContext());
				_feedItemsListView.setAdapter(_feedListAdapter);
				_feedListAdapter.start();
			}
		}
		else {
			// A feed adapter left from an earlier page is paused and dropped before rows are
			// shown.
			if (_feedListAdapter!=null){
				_feedListAdapter.pause();
				_feedListAdapter = null;
			}
	        
			_feedItemsListView.setVisibility(View.GONE);
			_feedItemsListView.setAdapter(null);
			
			for (int i = 0; i < items.length; i++)
				addSearchResult(items[i], i);
			
			// The placeholder appears only when the list gave no items.
			if (_searchResults.getChildCount() == 0) {
				addNoResultsItem();
			}
	    	
		}
		
		// The filler is added in both layouts, after the rows.
		addEmptyItem();
		recallPageState(stackItem);
		
		endSwap();
	}
	
	/**
	 * Rows are typed by item: stations, feed items, and otherwise a GenericList submenu. The index
	 * i equals the child position, which selectItem and recallPageState rely on.
	 */
	private void addSearchResult(GenericListItem item, int i) {
		SearchResult result;
		
		if (item instanceof Station)
			result = new SearchStationItem(getView().getContext(), (Station)item, i, this);
		else if (item instanceof FeedItem) {
			result = new SearchFeedItem(getView().getContext(), (FeedItem)item, i, this);
		}
		else
			result = new SearchSubMenuItem(getView().getContext(), (GenericList)item, i, this);
		
		_searchResults.addView(result);
		result.setHeight();
	}
	
	private void addNoResultsItem() {
		_searchResults.addView(new SearchNoResultsItem(getView().getContext()));
	}

	/**
	 * Weight 1 lets this view take up the column's remaining height.
	 */
	private void addEmptyItem() {
		View v = new View(getView().getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		v.setLayoutParams(lp);
	
		_searchResults.addView(v);
	}

	/**
	 * Restores the scroll offset saved in onSearchSubMenuSelect and the row selected when the page
	 * was left.
	 */
	private void recallPageState(StackItem stackItem) {
		_scroller.scrollTo(0, stackItem.scrollPosition);
		SearchResult item = stackItem.selectedIndex == null ? null : (SearchResult)_searchResults.getChildAt(stackItem.selectedIndex);
		selectItem(item);		
	}
	
	/**
	 * Deselects the page's recorded row, or the last selected row, then records and highlights the
	 * new one; null only clears the record. Does nothing when the current stack is empty.
	 */
	public void selectItem(SearchResult item) {

		if (!currentStack().reachedBottom())  {
			StackItem stackItem = currentStack().currentItem();

			if (stackItem != null && item != null && stackItem.selectedIndex != null && item.index != stackItem.selectedIndex) {
				View view = _searchResults.getChildAt(stackItem.selectedIndex);
				if (view != null)
					view.setSelected(false);
			} else if (_previousStackIndex >= 0) {
				View view = _searchResults.getChildAt(_previousStackIndex);
				if (view != null)
					view.setSelected(false);
			}
			
			if (item != null) {
				stackItem.selectedIndex = item.index;
				_searchResults.getChildAt(stackItem.selectedIndex).setSelected(true);
				_previousStackIndex = item.index;
			}
			else  {
				stackItem.selectedIndex = null;
			}
		}
	}
	
	private void clearSelection() {
		selectItem(null);
	}
	
	/**
	 * Saves the scroll offset, then pushes the submenu with index equal to the stack size, which
	 * is its position after the push.
	 */
	@Override
	public void onSearchSubMenuSelect(SearchSubMenuItem subMenu) {
		if (_state == State.IDLE && !currentStack().reachedBottom()) {
			CBCAnalytics.INSTANCE.reportGenericList(subMenu.list.getText(), subMenu.list.getID());
			selectItem(subMenu);
			
			//Set scroll
			currentStack().currentItem().scrollPosition = _scroller.getScrollY();
			
			//Branch
			currentStack().push(new StackItem(subMenu.list.getID(), _mode, currentStack().size()));

			//Fetch
			fetchList();
		}

		
	}
	
	/**
	 * On phones the pane also switches to the now playing view.
	 */
	@Override
	public void onSearchResultPlay(SearchStationItem item) {
		if (_state == State.IDLE) {
			CBCAnalytics.INSTANCE.report("StationFromList", item.station.getFormattedLongName());
			StreamingService.getInstance().play(item.station);
			if (!NobexUtils.isTabletVersion())
				requestToSwitch(NavigationBar.NavOption.NOW_PLAYING);
		}
	}

	/**
	 * The favorites list's listener callbacks then refresh the rows through onFavoritesChange.
	 */
	@Override
	public void onSearchResultToggleFavorite(SearchStationItem item) {
		if (_state == State.IDLE) {
			if (User.getInstance().getFavoritesList().isFavorite(item.station)){
				User.getInstance().getFavoritesList().removeStation(item.station);
			}
			else {
				User.getInstance().getFavoritesList().addStation(item.station);
			}
		}
	}
	
	/**
	 * Returns false only when nothing handled the request. Loading is cancelled first; otherwise
	 * it steps to the previous page, moves from search to browse, or hides the pane on a tablet
	 * when the back key was pressed.
	 */
	private boolean goBack(boolean backPressed) {
		boolean result = false;
		if (isLoading()) {
			cancelCurrentLoad(false);
		} else if (!isInTransition()) {
			if (currentStack().size() > 1) {
				currentStack().currentIndex--;
				onPageLoaded();
			} else if (browseSupported && searchSupported && _mode == Mode.SEARCH) {
				_mode = Mode.BROWSE;
				// A browse stack emptied by a failed root load starts again from the root, as in goHome.
				if (currentStack().reachedBottom())
					loadRootPage();
				else
					onPageLoaded();
			}
			else if (backPressed && NobexUtils.isTabletVersion()) {
				requestToHidePane();
			}
			else
				return result;
		}

		return true;
	}
	
	/**
	 * Returns false only when browsing is unsupported; otherwise any load is cancelled and the
	 * root page, either cached at index 0 or loaded anew, is shown.
	 */
	private boolean goHome() {
		
		if (!browseSupported)
			return false;

		boolean result = true;
		
		if (isLoading()) {
			cancelCurrentLoad(false);
		}
		
		if (_mode == Mode.BROWSE && currentStack().size() == 1) {
			return result;
		}
		
		_mode = _rootListID != null ? feedMode() : Mode.BROWSE;
		
		if (currentStack().size() == 0 )
			loadRootPage();
		else {
			currentStack().currentIndex = 0;
			onPageLoaded();
		}
		
		return result;
	}
	
	
	/**
	 * Favorites callbacks may arrive off the UI thread, so the refresh is posted to it; a detached
	 * pane has no activity and skips it.
	 */
	private void onFavoritesChange() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					updateFavoriteItems();
				}
			});
		}
		
	}

	@Override
	public void onStationChanged(final Station station) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_currentStation = station;
					selectCurrentStationItem(true);
				}
			});		
		}
	}
	
	/**
	 * Rows refresh only when IDLE; otherwise the flag defers the refresh.
	 */
	private void updateFavoriteItems() {
		if (_state != State.IDLE) {
			_updateItemsWhenIdle = true;
		}
		else {
			_updateItemsWhenIdle = false; 
			if (_searchResults != null) {
				for (int i = 0; i < _searchResults.getChildCount(); i++) {
					if (_searchResults.getChildAt(i) instanceof SearchResult) {
						((SearchResult)_searchResults.getChildAt(i)).updateItem();
					}
				}
			}
		}
	}

	/**
	 * clearOld false keeps an existing selection and only picks a row when none is recorded. Rows
	 * that are not station rows fail the cast and are skipped by the empty catch.
	 */
	private void selectCurrentStationItem(boolean clearOld) {
		if (_currentStation == null && !clearOld) 
			return;
			
		StackItem stackItem = currentStack().currentItem();
		if (stackItem != null && (clearOld || stackItem.selectedIndex == null)) {
			if (_currentStation == null)
				clearSelection();
			else {
    			for (int i = 0; i < _searchResults.getChildCount(); i++) {
    				try {
           				SearchStationItem item = (SearchStationItem)_searchResults.getChildAt(i);
           				if (item.station.getID().equals(_currentStation.getID()))
           					selectItem(item);
    				}
    				catch (Exception e) {
    				
    				}
    			}
    		}
		}
	}

	@Override
	public boolean onBackPressed() {
		return goBack(true);
	}

	@Override
	int getLayoutResource() {
		return R.layout.search;
	}
	
    /**
     * FEED2 only when the root list is the second of the user's generic lists, FEED1 otherwise;
     * with lists [A, B] and root B the mode is FEED2.
     */
    private Mode feedMode() {
    	GenericList[] lists = User.getInstance().getGenericLists();
    	Mode result = Mode.FEED1;
    	if (lists != null && lists.length > 1 && lists[1].getID().equals(_rootListID))
			result = Mode.FEED2;
    	
    	return result;
    }
    /**
     * One page of history: which list to load, its mode and stack position, and the scroll offset
     * and selected row to restore when it is shown again.
     */
    private class StackItem implements GenericList.ChangeListener {
    	public StackItem(String listID, Mode mode, int index) {
    		this.mode = mode;
    		this.index = index;
    		listId = listID;
    		loaded = false;
    	}
    	
    	/**
    	 * The listener is registered before getData, so the success or error result reaches
    	 * onLoadResults.
    	 */
    	public void load() {
    		list = GenericList.get(listId, null, false, false, false);
    		list.addChangeListener(this);
    		list.getData();
    	}
    	
    	public boolean loaded;
    	public boolean newSearch;
    	public Mode mode;
    	public int index;
    	/**
    	 * Child index of the selected row, or null for none.
    	 */
    	public Integer selectedIndex;
    	public String listId;
    	public GenericList list;
    	public int scrollPosition;
    	
		@Override
		public void onGenericListChange(GenericList l) {
			onLoadResults(this, true);
		}

		@Override
		public void onError(GenericList l) {
			onLoadResults(this, false);
		}

		public GenericList getList() 
		{
			return list;
		}
    }
    
    /**
     * A stack with a cursor: currentIndex -1 means empty or nothing current, and entries above the
     * cursor are forward history that removeTail pops.
     */
    private static class ModeStack extends Stack<StackItem> {
    	public StackItem currentItem() {
    		return reachedBottom() ? null : get(currentIndex);
    	}
    	
    	public int currentIndex = -1;
    	
    	public void resetTo(StackItem item) {
    		clear();
    		if (item == null)
    			currentIndex = -1;
    		else {
    			add(item);
    			currentIndex = 0;
    		}
    	}
    	
    	/**
    	 * Keeps only the current entry, at index 0.
    	 */
    	public void removeHead() {
    		resetTo(currentItem());
    	}

    	public void removeTail() {
    		while (currentIndex < size() - 1)
    			pop();
    	}
    	
    	@Override
    	public StackItem push(StackItem object) {
    		super.push(object);
    		currentIndex = size() - 1;
    		return object;
    	}
    	
    	@Override
    	public void clear() {
    		super.clear();
    		currentIndex = -1;
    	}

    	public boolean reachedBottom() {
    		return currentIndex == -1;
    	}
    }

	/**
	 * An empty phrase is ignored. Dollar signs are doubled so the phrase cannot end the list ID
	 * early: "a$b" gives "$FreeTextSearch$Text=a$$b$". The newSearch flag makes cleanStacks drop
	 * earlier searches once the results show.
	 */
	@Override
	public void onSearchPhraseChange() {
		String phrase = _searchBox.getPhrase();
		if (phrase.length() == 0)
			return;
		
		cancelCurrentLoad(false);
		clearSelection();
		String listId = String.format("$FreeTextSearch$Text=%s$",phrase.replaceAll("\\$", "\\$\\$"));
		StackItem item = new StackItem(listId, Mode.SEARCH, getStack(Mode.SEARCH).size());
		item.newSearch = true;
		_mode = Mode.SEARCH;
		currentStack().push(item);
		fetchList();
	}

	@Override
	public void onSearchButtonPressed() {
		requestToShowPane();
	}
	
	/**
	 * Reloads the root when an idle pane outside search has an empty stack, such as a feed stack
	 * emptied by cleanStacks.
	 */
	@Override
	public void onDrawerOpened() {
		super.onDrawerOpened();
		
		 //Simulate reset 
		if (_state == State.IDLE && _mode != Mode.SEARCH && _backButton != null && currentStack().reachedBottom()) {
			loadRootPage();
		}
	}

	@Override
	public void onFavoritesListSet() {
		onFavoritesChange();
	}

	@Override
	public void onFavoritesListStationAdded(Station s) {
		onFavoritesChange();
	}

	@Override
	public void onFavoritesListStationRemoved(Station s) {
		onFavoritesChange();
	}
	
	/**
	 * A navigation request while the pane is shown returns browsing to its root first.
	 */
	@Override
	public void onNavRequest() {
		if (browseSupported && isPaneShown())
			goHome();
		super.onNavRequest();
	}

	/**
	 * The on-screen back button passes false, so it never hides the pane.
	 */
	@Override
	public void onClick(View v) {
		goBack(false);
	}
	
}
