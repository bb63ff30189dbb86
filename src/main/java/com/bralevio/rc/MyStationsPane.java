/*
 * Shows the user's favorite and recently played stations as icon items in a horizontally paged
 * grid, one list at a time, chosen with a switch button. Changes from the User favorites and
 * recent lists arrive through listener callbacks, are posted to the UI thread, and then reorder,
 * rebuild, insert or animate out MyStationItem views. All those views share one FrameLayout
 * container, whose left margin is scrolled a page at a time. Horizontal drags turn pages. A long
 * press on a favorite starts a drag edit: dropping on the trash bin removes the station, and
 * dropping elsewhere reorders the favorites and writes them back. Grid sizes and lists are built
 * on the first pre-draw after resume, a static lock marks unsettled changes, and icon fetches wait
 * until one item's bitmap size has been measured.
 */
package com.bralevio.rc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.FavoritesList;
import com.bralevio.rc.core.data.RecentlyPlayedList;
import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.global.CBCAnalytics;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.streaming.StreamingService;
import com.bralevio.rc.core.ui.BitmapFetcher;
import com.bralevio.rc.core.ui.ItemBitmap;
import com.bralevio.rc.core.utils.Utils;
import com.bralevio.rc.utils.DragDropDetector;
import com.bralevio.rc.utils.ItemDraggerDropper;
import com.bralevio.rc.utils.MarginAnimation;
import com.bralevio.rc.utils.NobexUtils;
import com.bralevio.rc.utils.SwipeDetector;
import com.bralevio.rc.utils.SwitchButton;
import com.bralevio.rc.utils.Touchy;
import com.bralevio.rc.utils.TouchyFrameLayout;
import com.bralevio.rc.utils.ViewAnimation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyStationsPane extends Fragment implements Pane, SwipeDetector.OnVSwipe, DragDropDetector.Listener, ViewAnimation.OnEnd, ViewTreeObserver.OnPreDrawListener, MyStationItem.Listener, FavoritesList.FavoritesListListener, RecentlyPlayedList.RecentlyPlayedListListener, SwitchButton.Listener, ItemDraggerDropper.Listener, User.StationChangedListener, BitmapFetcher.StationImageListener
{
	public PaneListener listener;
	/**
	 * Rows per page. It is read only once, when the grid is first measured, and a value of 3 drops
	 * to 2 if three rows do not fit the area's height.
	 */
	public int rowsCount = 1;

	private static final int ANIM_DURATION = 200;
	/**
	 * onDrop turns the page only when the horizontal drag reaches this many pixels and the fling
	 * velocity points the same way.
	 */
	private static final float MIN_DISTANCE_FOR_SCROLL = 30; //pixels
	/**
	 * Static, so it is shared by every instance. It is set while a list change or page scroll is
	 * unsettled, and switchMode refuses to act while it is set.
	 */
	private static boolean _locked = false;
	
	private int _pageWidth;
	private FrameLayout _itemsContainer;
	private View _lastPageHitArea;
	private MarginAnimation _scrollAnim;
	private DragDropDetector _pageDragger;
	private SwipeDetector _drawerSwiper;
	private ImageButton _collapseButton;
	private TextView _titleText;
	private boolean _shown = true;
	private boolean _collapsing = false;
	
	private List<Pane.PaneListener> _paneListeners = new ArrayList<PaneListener>();
	
	/**
	 * Selects the visible list. Items of both lists live in the same container, and the items of
	 * the other list are GONE.
	 */
	private ListType _mode = ListType.FAVORITES;
	private List<MyStationItem> _favorites = new ArrayList<MyStationItem>();
	private List<MyStationItem> _recent = new ArrayList<MyStationItem>();
	/**
	 * Extra item drawn at the cell of the currently playing station. Its index is the station's
	 * position in the visible list, and it is hidden when the station is not in that list.
	 */
	private MyStationItem _selectionFrame;
	/**
	 * Item already removed from its list whose hide animation is still running.
	 * onMyStationItemHidden finishes the removal, and page dragging is blocked meanwhile.
	 */
	private MyStationItem _removedItem;
	private ViewGroup _trashBin;
	/**
	 * Screen rectangle of the trash bin widened by the sensitivity on every side. It is captured
	 * the first time the bin is shown.
	 */
	private Rect _trashBinEdges;
	private ImageView _cursor;
	private int _cursorTopMargin;
	/**
	 * Items per row (_rowSize) and per page (_pageSize = rows × _rowSize).
	 */
	private int _rowSize;
	private int _pageSize;
	private int _pageCount = 0;
	private int _currentPage = 0;
	private TouchyFrameLayout _itemsArea;
	private SwitchButton _modeSwitchButton;
	private ImageButton _nextPageButton;
	private ImageButton _prevPageButton;
	private Handler _editPagingTimer;
	private Runnable _editGotoNextPage;
	private Runnable _editGotoPrevPage;
	/**
	 * Screen x thresholds for the finger during an edit drag. At or right of _nextPageX, or at or
	 * left of _prevPageX, a timed page turn starts.
	 */
	private int _nextPageX;
	private int _prevPageX;
	private int _cellWidth;
	private int _cellHeight;
	private int _cellMarginX;
	private int _cellMarginY;
	/**
	 * Pages turned by the paging timers since the current edit drag began. It is added when
	 * converting the drag into a list index.
	 */
	private int _editedItemPageOffset;
	/**
	 * Direction of the running page scroll: +1 toward a later page, -1 toward an earlier one, 0
	 * when none is running.
	 */
	private int _scrollDirection;
	/**
	 * Item tapped while a drag or scroll was in progress. onDrop plays it only if that gesture did
	 * not change the page.
	 */
	private MyStationItem _clicked;
	private boolean _dragging = false;
	private ItemDraggerDropper _draggerDropper;
	private MyStationItem _editedItem;
	
	/**
	 * Pixel size for icon fetches: -1 unknown, 0 measurement pending, positive once measured.
	 * Fetches for new items are skipped while it is 0.
	 */
	private int _itemBitmapSize = -1;
	private BitmapSizeListener _bitmapSizeListener = new BitmapSizeListener();

	public static synchronized boolean isLocked() {
		return _locked;
	}
	
	/**
	 * The mode switch is disabled while locked, so the visible list cannot be swapped during an
	 * update.
	 */
	private synchronized void setLocked(boolean locked) {
		_locked = locked;
		if (_modeSwitchButton != null) {
			_modeSwitchButton.setEnabled(!locked);
		}
	}
	
	public enum ListType {
		FAVORITES,
		RECENT
	}

	public MyStationsPane() {
		super();
	}

	@Override
	public void addPaneListener(PaneListener listener) {
		// A listener already present is not added again, so it gets one notification per event.
		if (_paneListeners.indexOf(listener) == -1) {
			_paneListeners.add(listener);
		}
	}

	@Override
	public void removePaneListener(PaneListener listener) {
		_paneListeners.remove(listener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.my_stations, container, false);
	}
	
	@Override
	public void onPause() {
		User.getInstance().getFavoritesList().removeListener(this);
		User.getInstance().getRecentlyPlayedList().removeListener();
		User.getInstance().removeStationChangedListener(this);
		
		// Removes the pre-draw hook in case the pause comes before the first pre-draw has run.
		getView().getViewTreeObserver().removeOnPreDrawListener(this);
		User.getInstance().setFavoritesTabSelected(_mode == ListType.FAVORITES);

		_clicked = null;
		
		if (_scrollAnim != null) {
			_scrollAnim.jumpToEnd();
		}
		if (_removedItem != null) {
			_removedItem.stopAnimation();
		}
		
		_modeSwitchButton.disableAndReset();

		// An edit drag still in progress is ended and its item is shown at its unchanged place in
		// the list, since no drop will follow.
		if (_editedItem != null) {
			_draggerDropper.done(_editedItem);
			_editedItem.setVisibility(View.VISIBLE);
			_editedItem = null;
		}
		// Cancels pending timed page turns so they do not fire after the pause.
		_editPagingTimer.removeCallbacks(_editGotoPrevPage);
		_editPagingTimer.removeCallbacks(_editGotoNextPage);
		
		hideTrashBin();
	
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Stays locked until the list rebuild in onPreDraw unlocks it.
		setLocked(true);
		
		// Views are bound once per fragment. A null _pageDragger means initUI has not run yet.
		if (_pageDragger == null) {
			initUI();
		}
		
		_mode = User.getInstance().isFavoritesTabSelected() ? ListType.FAVORITES : ListType.RECENT;
		_modeSwitchButton.jumpToOption(_mode == ListType.FAVORITES ? 0 : 1);
		
		Localization.localize(getView());
		
		// The lists are built on the next pre-draw, when the items area has a measured size.
		getView().getViewTreeObserver().addOnPreDrawListener(this);
		User.getInstance().addStationChangedListener(this);
		User.getInstance().getFavoritesList().addListener(this);
		User.getInstance().getRecentlyPlayedList().setListener(this);
	}
	
    @Override
    public void onDestroy() {
    	for (MyStationItem item : _favorites) {
    		item.recycleBitmap();
    	}
    	
    	_favorites = null;
    	_recent = null;
    	_removedItem = null;
    	_selectionFrame = null;
    	_itemsArea = null;
    	_itemsContainer = null;
    	_modeSwitchButton = null;
    	_lastPageHitArea = null;
    	_scrollAnim = null;
    	_nextPageButton = null;
    	_prevPageButton = null;
    	_collapseButton = null;
    	_draggerDropper = null;
    	
        super.onDestroy();
    }
    
    public void setDraggerDropper(ItemDraggerDropper dropper) {
		_draggerDropper = dropper;
	}
    
	private void initUI() {
		View swipeable = getView().findViewById(R.id.my_stations_drawer);
		if (swipeable != null) {
			// Vertical swipes on the drawer call onVSwipe, which shows or hides the pane.
			_drawerSwiper = new SwipeDetector(swipeable);
			_drawerSwiper.onVSwipe = this;
			_drawerSwiper.minDistance = 5;
			_drawerSwiper.minVelocity = 20f;
		}
		
		_itemsArea = (TouchyFrameLayout)getView().findViewById(R.id.my_stations_area);
		_itemsContainer = (FrameLayout)getView().findViewById(R.id.my_stations_items_container);
		Touchy.makeTouchy(_itemsContainer);

		_pageDragger = new DragDropDetector(_itemsArea);
		_pageDragger.listener = this;

		_collapseButton = (ImageButton)getActivity().findViewById(R.id.my_stations_button_collapse);
		// Collapse and title click handlers are wired only when the collapse button exists in the
		// activity.
		if (_collapseButton != null) {
			_collapseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggle();
				}
			});
			
			getView().findViewById(R.id.my_stations_title_bg)
					.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openIfClosed();
				}
			});
			
			Touchy.makeTouchy(getView().findViewById(R.id.my_stations_title_bg));
			Touchy.makeTouchy(getView().findViewById(R.id.my_stations_title_text));
		}
		
		_prevPageButton = (ImageButton)getActivity().findViewById(R.id.my_stations_button_page_prev);
		_nextPageButton = (ImageButton)getActivity().findViewById(R.id.my_stations_button_page_next);
		_prevPageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchPage(-1);
			}
		});
		_nextPageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchPage(1);
			}
		});
		
		_modeSwitchButton = (SwitchButton)getActivity().findViewById(R.id.my_stations_switch_button);
		_modeSwitchButton.setEnabled(!isLocked());
		_modeSwitchButton.listener = this;
		_modeSwitchButton.setTexts("::LABEL_FAVORITES", "::LABEL_RECENT");

		_cursor = (ImageView)getView().findViewById(R.id.my_stations_cursor);
		// The cursor's layout top margin is kept as an offset added to each target cell's top.
		_cursorTopMargin = ((FrameLayout.LayoutParams)_cursor.getLayoutParams()).topMargin;

		_editPagingTimer = new Handler();
		// Each run turns one page during an edit drag and counts that turn in
		// _editedItemPageOffset, so the drop index includes it.
		_editGotoNextPage = new Runnable() {
			@Override
			public void run() {
				++_currentPage;
				++_editedItemPageOffset;
				scrollToCurrentPage();
			}
		};
		_editGotoPrevPage = new Runnable() {
			@Override
			public void run() {
				--_currentPage;
				--_editedItemPageOffset;
				scrollToCurrentPage();
			}
		};
		
		_titleText = (TextView)getView().findViewById(R.id.my_stations_title_text);
		_titleText.setText(AppletApplication.getInstance().getAppletCustomization().myStationsTitle);
		
		_trashBin = (LinearLayout)getView().findViewById(R.id.my_stations_trash_bin);
		TextView removeTextView = (TextView)getView().findViewById(R.id.my_stations_remove_text);
		int removeTextColor = getResources().getColor(R.color.trash_bin_text);
		removeTextView.setTextColor(Utils.changeHueToTheme(removeTextColor));
	}

	@Override
	public boolean onPreDraw() {
		// One-shot: the listener removes itself before building the lists, so later frames do not
		// rebuild them.
		getView().getViewTreeObserver().removeOnPreDrawListener(this);
		
		initPageDimensions();
		
		resumeList(ListType.FAVORITES);
		resumeList(ListType.RECENT);
		jumpToCurrentPage();
		
		// Thresholds are computed once. The next zone starts the sensitivity left of the next
		// button's left edge, and the prev zone ends the sensitivity right of the prev button's
		// right edge; a prev button at x 0 that is 40 px wide, with a 20 px sensitivity, gives 60.
		if (_nextPageX == 0) {
			int sensitivity = (int)NobexUtils.dpToPx(NobexUtils.getResInteger(R.integer.my_stations_paging_sensitivity));
			int[] pos = new int[2];
			_nextPageButton.getLocationOnScreen(pos);
			_nextPageX = pos[0] - sensitivity;
			_prevPageButton.getLocationOnScreen(pos);
			_prevPageX = pos[0] + _prevPageButton.getWidth() + sensitivity;
		}
		
		// Returning false cancels this drawing pass, since layout params were just changed.
		return false;
	}
	
	public void switchMode(ListType newMode) {
		// Acts only when unlocked and the requested list differs. Otherwise the switch is set back
		// to the list on screen. With two values, toggling _mode gives newMode.
		if (!isLocked() && _mode != newMode ) {
			setLocked(true);
			_modeSwitchButton.setSelectedOption(newMode == ListType.FAVORITES ? 0 : 1);
			_mode = _mode == ListType.FAVORITES ? ListType.RECENT : ListType.FAVORITES;
			refreshMode();
			setLocked(false);
		} else {
			//restore current selection
			_modeSwitchButton.setSelectedOption(_mode == ListType.FAVORITES ? 0 : 1);
		}
	}
	
	/**
	 * Computed only while _pageWidth is not positive. Example: area 480×300, item 100×120, 2 rows
	 * gives _rowSize 4, _pageSize 8, cells 120×150 and margins 10 and 15. The integer division
	 * runs before ceil, so ceil has no effect.
	 */
	private void initPageDimensions() {
		if (_pageWidth <= 0) {
			_pageWidth = _itemsArea.getWidth();

			int pageHeight = _itemsArea.getHeight();
			int itemWidth = MyStationItem.getItemWidth();
			int itemHeight = MyStationItem.getItemHeight();
			
			boolean heightOverflow = rowsCount * itemHeight > pageHeight;
			if (heightOverflow && rowsCount == 3) {
				rowsCount = 2;
			}
			
			// At least one item per row, even when an item is wider than the page.
			_rowSize = Math.max(_pageWidth / itemWidth, 1);
			_pageSize = rowsCount * _rowSize;
			
			_cellWidth = (int)Math.ceil(_pageWidth / _rowSize);
			_cellMarginX = (int)Math.floor((_cellWidth - itemWidth) / 2);
			
			_cellHeight = (int)Math.ceil(pageHeight / rowsCount);
			_cellMarginY = (int)Math.floor((_cellHeight - itemHeight) / 2);
		}
	}
	
	/**
	 * lists are loaded lazily
	 */
	private void resumeList(ListType listType) {
		// The hit area and selection frame are created on the first call only.
		addLastPageHitArea();
		addSelectionFrame();
		
		List<Station> newList = getUpdatedList(listType);
		List<MyStationItem> oldList = getList(listType);
		
		// A list whose station IDs still match in order is kept. Only the visible list then
		// resumes its item animations and unlocks.
		if (stationsListChanged(newList, getList(listType))) {
			resetList(listType, newList);
		} else if (_mode == listType) {
			for (MyStationItem item : oldList) {
				item.resumeAnimation();
			}
			setLocked(false);
		}
	}
	
	private List<Station> getUpdatedList(ListType type) {
		if (type == ListType.FAVORITES) {
			return User.getInstance().getFavoritesList().getList();
		} else {
			return User.getInstance().getRecentlyPlayedList().getList();
		}
	}
	
	private List<MyStationItem> getList(ListType listType) {
		return listType == ListType.FAVORITES ? _favorites : _recent;
	}
	
	private List<MyStationItem> getOtherList(ListType listType) {
		return listType == ListType.RECENT ? _favorites : _recent;
	}
	
	private void resetList(ListType listType, List<Station> newList) {
		// Rebuilding is the fallback when the same stations are merely in a new order.
		if (!changeOrderInList(listType, newList)) {
			clearList(listType);
			for (int i = 0; i < newList.size(); i++) {
				insertItem(listType, newList.get(i), i);
			}
		
			// Clamps the page after the list shrinks: on page 2 of 3, a list that now fits one
			// page goes to page 0.
			if (_mode == listType && _currentPage >= _pageCount) {
				_currentPage = Math.max(0, _pageCount - 1);
				jumpToCurrentPage();
			}
			
			showFrameForCurrentStation();
			
			setLocked(false);
		}
	}
	
	/**
	 * Reuses the existing views when the sizes match and every new ID maps to an item. Example:
	 * [A,B,C] to [C,A,B] reorders in place, while [A,B,D] returns false and the list is rebuilt.
	 */
	private boolean changeOrderInList(ListType listType, List<Station> newList) {
		boolean reorderSuccessful = false;
		List<MyStationItem> list = getList(listType);

		if (list.size() == newList.size()) {
			Map<String, MyStationItem> itemByID = new HashMap<String, MyStationItem>();
			for (MyStationItem item : list) {
				itemByID.put(item.getStation().getID(), item);
			}
			List<MyStationItem> permutation = new ArrayList<MyStationItem>();
			for (Station station : newList) {
				MyStationItem item = itemByID.get(station.getID());
				if (item != null) {
					permutation.add(item);
				}
			}
			if (permutation.size() == list.size()) {
				list.clear();
				list.addAll(permutation);
				updateItemPositions(listType, 0);
				setLocked(false);
				reorderSuccessful = true;
			}
		}
		
		return reorderSuccessful;
	}
	
	/**
	 * Removes the views from the container and recycles their bitmaps before emptying the list.
	 */
	private void clearList(ListType listType) {
		List<MyStationItem> list = getList(listType);

		for (MyStationItem item : list) {
			_itemsContainer.removeView(item);
			item.recycleBitmap();
		}
		list.clear();
	}
	
	/**
	 * Changed when the sizes differ or any position holds another ID. Two empty lists count as
	 * unchanged.
	 */
	private boolean stationsListChanged(List<Station> newList, List<MyStationItem> oldList) {
		boolean changed = true;
		if (newList.size() == oldList.size()) {
			changed = false;
			for (int i = 0; i < newList.size(); i++) {
				if (!newList.get(i).getID().equals(oldList.get(i).getStation().getID())) {
					changed = true;
					break;
				}
			}
		}
		return changed;
	}
	
	/**
	 * Both page buttons are invisible with one page or none, prev is disabled on the first page
	 * and next on the last. The selected highlight left by an edit drag is cleared.
	 */
	private void updatePageButtons() {
		_prevPageButton.setVisibility(_pageCount > 1 ? View.VISIBLE : View.INVISIBLE);
		_nextPageButton.setVisibility(_pageCount > 1 ? View.VISIBLE : View.INVISIBLE);
		_prevPageButton.setEnabled(_currentPage > 0);
		_nextPageButton.setEnabled(_currentPage < _pageCount - 1);
		_nextPageButton.setSelected(false);
		_prevPageButton.setSelected(false);
	}
	
	/**
	 * A touchable view one page wide and as tall as the area. updateLastPageHitArea moves it onto
	 * the last page.
	 */
	private void addLastPageHitArea() {
		if (_lastPageHitArea == null) {
			_lastPageHitArea = new View(AppletApplication.getInstance().getApplicationContext());
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(_pageWidth, _itemsArea.getHeight());
			lp.gravity = Gravity.TOP;
			_lastPageHitArea.setLayoutParams(lp);
			Touchy.makeTouchy(_lastPageHitArea);
			
			_itemsContainer.addView(_lastPageHitArea);
		}
	}
	
	private void addSelectionFrame() {
		if (_selectionFrame == null) {
			// Has no list type or station. It stays GONE until showFrameForCurrentStation
			// positions it, and item views added later come after it in the container's child
			// order.
			_selectionFrame = new MyStationItem(AppletApplication.getInstance().getApplicationContext(), null, null, 0);
			_selectionFrame.setIconResource(R.drawable.my_stations_image_frame_selected);
			_selectionFrame.setVisibility(View.GONE);
			_itemsContainer.addView(_selectionFrame);
			setItemPosition(_selectionFrame);
		}
	}
	
	private void updatePageCount() {
		// Rounds up: 9 items with _pageSize 8 give 2 pages, and 0 items give 0.
		_pageCount = (int)Math.ceil(((float)getList(_mode).size()) / _pageSize);
	}
	
	private void updateLastPageHitArea() {
		// With no pages the area stays on page 0.
		int lastPageBGIndex = Math.max(_pageCount - 1, 0);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)_lastPageHitArea.getLayoutParams();
		lp.leftMargin = _pageWidth * lastPageBGIndex;
		_lastPageHitArea.requestLayout();
	}
	
	private void insertItem(ListType listType, Station station, int index) {
		List<MyStationItem> list = getList(listType);
		
		MyStationItem item = new MyStationItem(getView().getContext(), listType, station, index);
		item.listener = this;
		fetchItemIconIfNeeded(item);
		
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClicked((MyStationItem)v);
			}
		});
		if (listType == ListType.FAVORITES
				&& AppletApplication.getInstance().getAppletCustomization().isFavoritesEnabled()) {
			// Long press enters edit mode only for favorites, and only when the customization
			// enables favorites.
			item.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					enterEditMode((MyStationItem)v);
					return true;
				}
			});
		}
		
		// Items of the hidden list are added as GONE.
		item.setVisibility(listType == _mode ? View.VISIBLE : View.GONE);
		_itemsContainer.addView(item);
		list.add(index, item);
		// Repositions from the insert point, so every later item moves one cell along.
		updateItemPositions(listType, index);
		
		// Page count, container width and hit area follow only the visible list.
		if (_mode == listType) {
			updatePageCount();
			updateContainerWidth();
			updateLastPageHitArea();
		}
	}
	
	private void fetchItemIconIfNeeded(MyStationItem item) {
		// The first item to arrive while the size is unknown is watched by BitmapSizeListener, and
		// the size goes to 0 so other items wait. Once the size is measured,
		// onBitmapSizeCalculated fetches icons for all waiting items.
		if (_itemBitmapSize == -1 && _bitmapSizeListener.listen(item)) {
			_itemBitmapSize = 0;
		} else if (_itemBitmapSize != 0 && !item.isUsingBitmap()) { 
			fetchItemIcon(item.getStation());
		}
	}
	
	private void updateContainerWidth() {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)_itemsContainer.getLayoutParams();
		// The container spans every page: 2 pages of 480 px give 960.
		lp.width = _pageCount * _pageWidth;
		_itemsContainer.requestLayout();
	}
	
	private void setItemPosition(MyStationItem item) {
		item.setLayoutParams(getItemOrigin(item.index));
	}
	
	private FrameLayout.LayoutParams getItemOrigin(int index) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MyStationItem.getItemWidth(), MyStationItem.getItemHeight());

		// With _rowSize 4, _pageSize 8, cells 120×150, margins 10 and 15, and a 480 px page, index
		// 13 gives page 1, row 1, column 1, top 165 and left 480 + 120 + 10 = 610.
		int page = index / _pageSize;
		int row = (index % _pageSize) / _rowSize;
		int colInPage = index % _rowSize;
		
		lp.topMargin = _cellHeight * row + _cellMarginY;
		lp.leftMargin = _pageWidth * page + _cellWidth * colInPage + _cellMarginX;
		lp.gravity = Gravity.TOP;
		
		return lp;
	}

	/**
	 * these actions are triggered from another thread
	 */
	@Override
	public void onFavoritesListSet() {
		onFavoritesChange(null, false);
	}

	@Override
	public void onFavoritesListStationAdded(Station station) {
		onFavoritesChange(station, true);
	}

	@Override
	public void onFavoritesListStationRemoved(Station station) {
		onFavoritesChange(station, false);
	}

	/**
	 * Marshals the change to the UI thread, and drops it if the fragment has no activity. A null
	 * station with added false asks for a full reset.
	 */
	public void onFavoritesChange(final Station station, final boolean added) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateList(ListType.FAVORITES, added ? station : null, !added ? station : null);
				}
			});
		}
	}

	@Override
	public void onRecentlyPlayedStationAdded(final Station added, final Station removed) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateList(ListType.RECENT, added, removed);
				}
			});
		}
	}
	
	private void updateList(ListType listType, Station added, Station removed) {
		// Locks while the list changes. A call with no added and no removed station resyncs the
		// whole list from User.
		setLocked(true);
		if (added == null && removed == null) {
			resetList(listType, getUpdatedList(listType));
		} else {
			addToList(listType, added);
			removeFromList(listType, removed);
		}
		showFrameForCurrentStation();
	}
	
	private void showFrameForCurrentStation() {
		// An index of -1 means the playing station is not in the visible list, so the frame is
		// hidden.
		_selectionFrame.index = findInList(getList(_mode), User.getInstance().getCurrentStation());
		if (_selectionFrame.index == -1) {
			_selectionFrame.setVisibility(View.GONE);
		} else {
			setItemPosition(_selectionFrame);
			_selectionFrame.setVisibility(View.VISIBLE);
		}
	}
	
	private void addToList(ListType listType, Station station) {
		if (station != null) {
			int index = findInList(getList(listType), station);
			
			// A recent station that is already listed but not first moves to the front. A station
			// already in favorites, or already first in recent, changes nothing.
			boolean needToUpdatePosition = index > 0 && listType == ListType.RECENT;
			if (needToUpdatePosition) {
				bringToFront(index);
			} else if (index == -1) {
				// A new favorite is appended, and a new recent station is prepended.
				insertItem(listType, station, listType == ListType.FAVORITES ? _favorites.size() : 0);
				
				updatePageCount();
				// Only the list on screen turns to the page of the new item, the last page for a
				// favorite and the first for a recent station. Integer division: with pageSize 8,
				// 9 items give page (9 - 1) / 8 = 1.
				if (_mode == listType) {
					_currentPage = listType == ListType.FAVORITES ? (int)Math.floor((getList(listType).size() - 1) / _pageSize) : 0;
					updatePageButtons();
					scrollToCurrentPage();
				}
			}
		}
	}
	
	/**
	 * Example: [A,B,C] with index 2 becomes [C,A,B], and every recent item is repositioned.
	 */
	private void bringToFront(int index) {
		_recent.add(0, _recent.remove(index));
		updateItemPositions(ListType.RECENT, 0);
	}
	
	private void removeFromList(ListType listType, Station station) {
		List<MyStationItem> list = getList(listType);
		int index = findInList(list, station);
		// A station that is not found, null included, only unlocks.
		if (index == -1) {
			setLocked(false);
		} else {
			// The view stays in the container. In the visible list it animates out and
			// onMyStationItemHidden removes it; otherwise it is dropped at once.
			_removedItem = list.remove(index);

			if (_mode == listType) {
				_removedItem.hide();
			} else {
				_removedItem.recycleBitmap();
				_removedItem = null;
				updateItemPositions(listType, index);
			}
		}
	}
	
	private int findInList(List<MyStationItem> list, Station station) {
		if (station != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getStation().getID().equals(station.getID())) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	public void onMyStationItemHidden() {
		if (_removedItem != null) {
			_itemsContainer.removeView(_removedItem);
		}
		updatePageCount();
		updateLastPageHitArea();
		if (_removedItem != null) {
			updateItemPositions(_removedItem.listType, 0);
		}
		updateContainerWidth();
		updatePageButtons();

		if (_removedItem != null) {
			_removedItem.recycleBitmap();
		}
		_removedItem = null;
		
		//if we've removed last favorite on last page
		_currentPage = Math.max(0, Math.min(_currentPage, _pageCount - 1));
		scrollToCurrentPage();
	}
	
	private void updateItemPositions(ListType listType, int from) {
		List<MyStationItem> list = getList(listType);
		
		for (int i = from; i < list.size(); i++) {
			MyStationItem current = list.get(i);
			// Rewrites each item's index field, which getItemOrigin and the edit math read.
			current.index = i;
			setItemPosition(current);
		}
	}
	
	private void selectStation(Station station) {
		// Reports which list the station was picked from, starts playback, and asks the listener
		// to switch to the now playing pane.
		if (_mode == ListType.RECENT) {
			CBCAnalytics.INSTANCE.report("StationFromRecent", station.getDisplayName());
		} else if (_mode == ListType.FAVORITES) {
			CBCAnalytics.INSTANCE.report("StationFromFavorites", station.getDisplayName());
		}
		
		StreamingService.getInstance().play(station);

		if (listener != null) {
			this.listener.onPaneSwitchRequest(this, NavigationBar.NavOption.NOW_PLAYING);
		}
		
	}
	
	public void setShown(boolean shown) {
		// Ignored while a show or hide is pending. _collapsing stays set until onShown or onHidden
		// runs onCollapseEnd.
		if (_shown != shown && !_collapsing) {
			_shown = shown;
			//prevent any actions if the panel was not properly set up yet
			if (_collapseButton != null) {
				_collapsing = true;
				
				for (PaneListener listener : _paneListeners) {
					if (_shown) { 
						listener.onPaneShowing(this);
					} else {
						listener.onPaneHiding(this);
					}
				}
			}
		}
	}
	
	@Override
	public void showPane() {
		setShown(true);
	}
	
	public void hide() {
		setShown(false);
	}
	
	public void toggle() {
		setShown(!_shown);
	}
	
	public void openIfClosed() {
		if (!_shown) { 
			showPane();
		}
	}
	
	public void onShown() {
		onCollapseEnd();
	}
	
	public void onHidden() {
		onCollapseEnd();
	}
	
	private void onCollapseEnd() {
		_collapsing = false;
		// Arrow down while shown, arrow up while hidden.
		_collapseButton.setImageResource(_shown ? R.drawable.my_stations_arrow_down : R.drawable.my_stations_arrow_up);
	}

	/**
	 * vertical swipe
	 */
	@Override
	public void onVSwipe(View v, int velY) {
		// An upward swipe (negative velocity) shows the pane, and a downward one hides it.
		setShown(velY < 0);
	}
	
	private void enterEditMode(MyStationItem item) {
		// Only one item can be edited at a time. If the dragger refuses the drag, the edit is
		// abandoned.
		if (_editedItem == null) {
			_editedItem = item;
			
			if (_draggerDropper.startDrag(item, this)) {
				showTrashBin();
				// The item stays invisible in its cell while it is being dragged. The selection
				// frame is hidden and the cursor marks the target cell.
				_editedItem.setVisibility(View.INVISIBLE);
				_selectionFrame.setVisibility(View.GONE);
				_cursor.setVisibility(View.VISIBLE);
				
				_editedItemPageOffset = 0;
	
				_editedItemPageOffset = 0;	
				updateCursorAndTrash(0, 0);
			} else {
				_editedItem = null;
			}
		}
	}
	
	private void showTrashBin() {
		//save initial position
		if (_trashBinEdges == null) {
			// Example: a bin at (100,0), 200×50, with 10 px sensitivity gives the rectangle
			// (90,-10,310,60).
			int[] pos = new int[2];
			_trashBin.getLocationOnScreen(pos);
			_trashBinEdges = new Rect(pos[0], pos[1], pos[0] + _trashBin.getWidth(), pos[1] + _trashBin.getHeight());
			int sensitivity = (int)NobexUtils.dpToPx(NobexUtils.getResInteger(R.integer.my_stations_trash_sensitivity));
			_trashBinEdges.left -= sensitivity;
			_trashBinEdges.right += sensitivity;
			_trashBinEdges.top -= sensitivity;
			_trashBinEdges.bottom += sensitivity;
		}
		
		_trashBin.setVisibility(View.VISIBLE);
		// Transparent until the finger is over it. The bin takes the title's place while editing.
		_trashBin.setBackgroundColor(0);

		//hide title text
		if (_titleText != null) {
			_titleText.setVisibility(View.GONE);
		}
	}

	private void hideTrashBin() {
		_trashBin.setVisibility(View.INVISIBLE);
		
		//show title text back
		if (_titleText != null) {
			_titleText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onItemDrag(View v, int offsetX, int offsetY) {
		updateCursorAndTrash(offsetX, offsetY);
		
		//paging
		if (_draggerDropper.getFingerX() >= _nextPageX) {
			if (!_nextPageButton.isSelected() && _nextPageButton.isEnabled()) {
				_nextPageButton.setSelected(true);
				_editPagingTimer.postDelayed(_editGotoNextPage, 1000);
			}
		} else {
			_nextPageButton.setSelected(false);
			_editPagingTimer.removeCallbacks(_editGotoNextPage);
		}
		
		if (_draggerDropper.getFingerX() <= _prevPageX) {
			if (!_prevPageButton.isSelected() && _prevPageButton.isEnabled()) {
				_prevPageButton.setSelected(true);
				_editPagingTimer.postDelayed(_editGotoPrevPage, 1000);
			}
		} else {
			_prevPageButton.setSelected(false);
			_editPagingTimer.removeCallbacks(_editGotoPrevPage);
		}
		
		_prevPageButton.setSelected(_draggerDropper.getFingerX() <= _prevPageX);
	}
	
	private void updateCursorAndTrash(int offsetX, int offsetY) {
		// Over the trash bin the background turns translucent white and the cursor hides, since a
		// drop there deletes the item.
		if (_trashBinEdges.contains(_draggerDropper.getFingerX(), _draggerDropper.getFingerY())) {
			_trashBin.setBackgroundColor(0x33FFFFFF);
			_cursor.setVisibility(View.GONE);
		} else {
			_trashBin.setBackgroundColor(0);
			_cursor.setVisibility(View.VISIBLE);
		}
		
		// The cursor moves to the cell of the index the item would be dropped at.
		int newIndex = findEditedItemNewIndex(offsetX, offsetY);
		FrameLayout.LayoutParams itemLp = getItemOrigin(newIndex);
		
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)_cursor.getLayoutParams();
		lp.leftMargin = itemLp.leftMargin;
		lp.topMargin = itemLp.topMargin + _cursorTopMargin;
		_cursor.requestLayout();
	}
	
	@Override
	public void onItemDrop(View v, int offsetX, int offsetY) {
		_editPagingTimer.removeCallbacks(_editGotoNextPage);
		_editPagingTimer.removeCallbacks(_editGotoPrevPage);

		hideTrashBin();
		
		// Dropping on the bin removes the station from User's favorites and ends the drag there,
		// with no move animation.
		if (_trashBinEdges.contains(_draggerDropper.getFingerX(), _draggerDropper.getFingerY())) {
			setLocked(true);
			User.getInstance().getFavoritesList().removeStation(_editedItem.getStation());
			_draggerDropper.done(_editedItem);
			_cursor.setVisibility(View.GONE);
			_editedItem = null;
		} else {
			int newIndex = findEditedItemNewIndex(offsetX, offsetY);
			FrameLayout.LayoutParams origPos = getItemOrigin(_editedItem.index);
			
			// The item is taken out before it is reinserted, so a later target shifts down by one.
			// Moving index 2 to cursor 5 inserts at 4, just before the item that sat in cell 5.
			if (newIndex > _editedItem.index) {
				newIndex--;
			}
			
			// Clamps to the last slot, since the cursor can point past the end of the list.
			if (newIndex >= _favorites.size()) {
				newIndex = _favorites.size() - 1;
			}

			getList(_mode).remove(_editedItem);
			getList(_mode).add(newIndex, _editedItem);
			// Every item between the old and the new index moves, whichever way the item went;
			// _editedItem.index still holds the old index here.
			updateItemPositions(_mode, Math.min(newIndex, _editedItem.index));
			
			FrameLayout.LayoutParams newPos = getItemOrigin(newIndex);
			
			// The start x is shifted by a page for each timed turn and for a scroll still in
			// flight. Example: start left 130, one page turned, 480 px pages, target cell at 730
			// gives dx 120.
			int origX = origPos.leftMargin + (_editedItemPageOffset + _scrollDirection) * _pageWidth;
			_draggerDropper.goToTarget(_editedItem, newPos.leftMargin - origX, 
					newPos.topMargin - origPos.topMargin, ANIM_DURATION);
			
			// Writes the new order back to User's favorites list.
			notifyListUpdate(_mode);
		}
	}
	
	private int findEditedItemNewIndex(int offsetX, int offsetY) {
		// Converts the drag offset into whole cells and clamps the row and column steps. Example:
		// index 1, items 100×120, offset (250,130) gives 2 columns and 1 row, so 1 + 4 + 2 = 7
		// with _rowSize 4.
		int origRow = (_editedItem.index % _pageSize) / _rowSize;
		int origColInPage = _editedItem.index % _rowSize;

		int colsOffset = offsetX / MyStationItem.getItemWidth();
		int rowsOffset = offsetY / MyStationItem.getItemHeight();
		
		colsOffset = Math.min(Math.max(-origColInPage, colsOffset), _pageSize - origColInPage);
		rowsOffset = Math.min(Math.max(-origRow, rowsOffset), rowsCount - origRow);
		
		// A forward turn raises _editedItemPageOffset just as _scrollDirection becomes +1, so the
		// turn counts toward the index only once its scroll ends.
		return _editedItem.index + (_editedItemPageOffset - _scrollDirection) * _pageSize + _rowSize * rowsOffset + colsOffset;
	}
	
	private void notifyListUpdate(ListType listToUpdate) {
		// Only the favorites order is written back. The recent list is never stored from here.
		if (listToUpdate != ListType.RECENT) {
			List<Station> stations = new ArrayList<Station>();
			for (MyStationItem item : _favorites) {
				stations.add(item.getStation());
			}
			User.getInstance().getFavoritesList().setList(stations);
		}
	}
	
	@Override
	public void onItemReachedTarget(View v) {
		_draggerDropper.done(_editedItem);
		_editedItem.setVisibility(View.VISIBLE);
		_editedItem = null;
		_cursor.setVisibility(View.GONE);
		
		showFrameForCurrentStation();
	}

	
	private void onItemClicked(MyStationItem item) {
		// Taps during a drag or page scroll are deferred to onDrop instead of playing at once.
		if (!_dragging && _scrollAnim == null) {
			selectStation(item.getStation());
		} else {
			_clicked = item;
		}
	}
	
	@Override
	public void onHold(View v, float initialX, float initialY) {
		_dragging = true;
	}
	
	@Override
	public void onDrag(View v, float offsetX, float offsetY) {
		// The container follows the finger, clamped between the first and last page. On page 1 of
		// 2 with 480 px pages, offset -100 gives -580, clamped to -480.
		if (_removedItem == null && _scrollAnim == null && _editedItem == null) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)_itemsContainer.getLayoutParams();
			int leftMargin = (int)(-_currentPage * _pageWidth + offsetX);
			leftMargin = Math.min(0, leftMargin);
			leftMargin = Math.max(leftMargin, -((_pageCount - 1) * _pageWidth));
			lp.leftMargin = leftMargin;
			_itemsContainer.requestLayout();
		}
	}

	@Override
	public void onDrop(View v, float offsetX, float offsetY, float velocityX, float velocityY) {
		_nextPageButton.setSelected(false);
		_prevPageButton.setSelected(false);
		
		// The page changes only for a move of 30 px or more with velocity in the same direction.
		// It then snaps to the page, and a deferred tap plays only if no page change happened.
		if (_dragging && _removedItem == null && _scrollAnim == null && _editedItem == null) {
			onDrag(v, offsetX, offsetY);
			
			boolean pageChanged = false;
		
			if (offsetX <= -MIN_DISTANCE_FOR_SCROLL && velocityX < 0) {
				_currentPage = Math.min(_currentPage + 1, _pageCount - 1);
				pageChanged = true;
			} else if (offsetX >= MIN_DISTANCE_FOR_SCROLL && velocityX > 0) {
				_currentPage = Math.max(_currentPage - 1, 0);
				pageChanged = true;
			}
			scrollToCurrentPage();
			
			if (!pageChanged && _clicked != null) {
				selectStation(_clicked.getStation());
			}
			
			_dragging = false;
			_clicked = null;
		}
	}
	
	private void scrollToCurrentPage() {
		int targetMargin = -_currentPage * _pageWidth;
		int leftMargin = ((FrameLayout.LayoutParams)_itemsContainer.getLayoutParams()).leftMargin;
		// With no distance to scroll, the lock clears at once. Otherwise onAnimationEnd clears it.
		if (targetMargin == leftMargin) {
			setLocked(false);
		} else {
			_scrollDirection = leftMargin < targetMargin ? -1 : 1;
			_scrollAnim = new MarginAnimation(_itemsContainer, targetMargin, null, null, null);
			_scrollAnim.addOnEndListener(this);
			_scrollAnim.start(ANIM_DURATION);
		}
	}
	
	private void jumpToCurrentPage() {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)_itemsContainer.getLayoutParams();
		// Sets the margin directly, with no animation.
		lp.leftMargin = -_currentPage * _pageWidth;
		_itemsContainer.requestLayout();
		
		updatePageButtons();
	}
	
	@Override
	public void onAnimationEnd(View view, ViewAnimation animation) {
		// Only the page scroll animation clears the scroll state and the lock.
		if (animation == _scrollAnim) {
			_scrollAnim = null;
			_scrollDirection = 0;
			updatePageButtons();
			
			setLocked(false);
		}
	}

	private void refreshMode() {
		// Hides the other list's items and shows the selected list's items, then rebuilds the
		// paging for the new list, starting at page 0.
		List<MyStationItem> list = getOtherList(_mode);
		for (MyStationItem item : list) {
			item.setVisibility(View.GONE);
		}
		
		list = getList(_mode);
		for (MyStationItem item : list) {
			item.setVisibility(View.VISIBLE);
		}
		// With the icon size still unknown, the first item now shown measures it.
		if (_itemBitmapSize == -1 && !list.isEmpty()) {
			fetchItemIconIfNeeded(list.get(0));
		}
		
		_itemsContainer.invalidate();
		
		updatePageCount();
		updateContainerWidth();
		updateLastPageHitArea();
		_currentPage = 0;
		jumpToCurrentPage();
		showFrameForCurrentStation();
	}
	
	private void switchPage(int direction) {
		// Clamped to the existing pages. With 0 pages the upper bound is -1, and the max brings it
		// back to 0.
		_currentPage = Math.max(0, Math.min(_currentPage + direction, _pageCount - 1));
		scrollToCurrentPage();
	}

	@Override
	public boolean onBackPressed() {
		// The pane never consumes the back key.
		return false;
	}

	@Override
	public void onStationChanged(Station station) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showFrameForCurrentStation();
				}
			});
		}
	}
	
	private void onBitmapSizeCalculated() {
		// Reads the size from the first item of the visible list. On success, icons for both lists
		// are fetched; a non-positive size resets to unknown.
		if (_itemBitmapSize <= 0) {
			if (getList(_mode).size() != 0) {
				_itemBitmapSize = getList(_mode).get(0).getIconBitmapSize();
				if (_itemBitmapSize <= 0) {
					_itemBitmapSize = -1;
				} else {
					//now go fetch icons for avoided items
					fetchAllIcons(_favorites);
					fetchAllIcons(_recent);
				}
			} else {
				// No item on screen to measure: the next item inserted or shown measures again.
				_itemBitmapSize = -1;
			}
		}
	}
	
	private void fetchAllIcons(List<MyStationItem> list) {
		for (MyStationItem item : list) {
			if (!item.isUsingBitmap()) {
				fetchItemIcon(item.getStation());
			}
		}
	}
	
	private void fetchItemIcon(Station station) {
		Activity activity = getActivity();
		if (activity != null) {
			// The fetch uses the measured size plus the frame and mask resources. The result
			// arrives in onStationBitmapReady.
			BitmapFetcher.getInstance().fetchStationImage(activity, station, _itemBitmapSize, 
					R.drawable.my_stations_image_frame, R.integer.station_mask_roundpx,
					R.integer.station_mask_size, this);
		}
	}
	
	@Override
	public void onStationBitmapReady(final Station station, final ItemBitmap bitmap) {
		Activity activity = getActivity();
		// May arrive off the UI thread. Without an activity, the bitmap is recycled instead of
		// being applied.
		if (bitmap != null && activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setItemIcon(station, bitmap.getBitmap());
				}
			});
		} else if (bitmap != null) {
			BitmapFetcher.recycle("MY STATIONS", bitmap.getBitmap());
		}
	}
	
	private void setItemIcon(Station station, Bitmap bitmap) {
		// Tries the visible list first, then the other list. A bitmap that no item accepts is
		// recycled.
		if (_mode == ListType.FAVORITES) {
			if (!setItemIconInList(_favorites, station, bitmap) && !setItemIconInList(_recent, station, bitmap)) {
				BitmapFetcher.recycle("MY STATIONS", bitmap);
			}
		} else if (_mode == ListType.RECENT) {
			if (!setItemIconInList(_recent, station, bitmap) && !setItemIconInList(_favorites, station, bitmap)) {
				BitmapFetcher.recycle("MY STATIONS", bitmap);
			}
		}
	}
	
	private boolean setItemIconInList(List<MyStationItem> list, Station station, Bitmap bitmap) {
		boolean set = false;
		// A null list, as after onDestroy, accepts nothing. The search stops at the first item
		// that takes the bitmap.
		if (list != null) {
			for (MyStationItem item : list) {
				if (item.setIconBitmapIfRight(station, bitmap)) {
					set = true;
					break;
				}
			}
		}
		return set;
	}
	
	/**
	 * One-shot pre-draw watcher on a single item. listen refuses while another item is already
	 * being watched.
	 */
	private class BitmapSizeListener implements ViewTreeObserver.OnPreDrawListener {
		private MyStationItem _item;
		
		public boolean listen(MyStationItem first) {
			boolean listeningStarted;
			
			if (_item != null) {
				listeningStarted = false;
			} else {
				_item = first;
				_item.getViewTreeObserver().addOnPreDrawListener(this);
				listeningStarted = true;
			}
			
			return listeningStarted;
		}
		
		@Override
		public boolean onPreDraw() {
			// Detaches and clears itself before measuring, so listen can accept a new item.
			// Returning false cancels this drawing pass.
			_item.getViewTreeObserver().removeOnPreDrawListener(this);
			_item = null;
			
			onBitmapSizeCalculated();
			return false;
		}
	}

	@Override
	public void onSwitchButtonChange(SwitchButton button, int selection) {
		// Option 0 is favorites and option 1 is recent, matching the order given to setTexts.
		ListType newMode = selection == 0 ? ListType.FAVORITES : ListType.RECENT;
		switchMode(newMode);
	}
}
