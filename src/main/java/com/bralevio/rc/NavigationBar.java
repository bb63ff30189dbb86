/*
 * Shows a bar of navigation buttons and decides which of them are visible, enabled and
 * highlighted. onCreateView inflates the bar and hides sections based on the app customization,
 * the user's on-demand flag, Rdio availability and the room left for generic lists. On the first
 * onResume, each option's button and label are bound to a NavOptionInfo entry held in a lazily
 * filled map, and the stored selection is applied. A click calls the option's own OptionListener,
 * then the shared generalListener. select and setEnabled change an entry's flags, and each change
 * redraws the button state and label color.
 */
package com.bralevio.rc;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.GenericList;
import com.bralevio.rc.core.global.CBCAnalytics;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.rdio.RdioManager;
import com.bralevio.rc.utils.NobexUtils;

import java.util.HashMap;
import java.util.Map;

public class NavigationBar extends Fragment
{
	public enum NavOption
	{
		BROWSE, NOW_PLAYING, MSPLAYLISTS, OPTIONS, SEARCH, MY_STATIONS, GENERIC_LIST1, GENERIC_LIST2;
	}

	/**
	 * The options that setEnabled switches together; SEARCH and MY_STATIONS are not listed, so
	 * setEnabled leaves them unchanged.
	 */
	public static final NavOption[] ALL_OPTIONS = { NavOption.BROWSE, NavOption.NOW_PLAYING, NavOption.MSPLAYLISTS, NavOption.OPTIONS, NavOption.GENERIC_LIST1,
			NavOption.GENERIC_LIST2 };

	/**
	 * Label colors chosen in updateTextColor: white when the option is selected, mid gray
	 * otherwise, and a darker gray when it is disabled.
	 */
	public static final int TEXT_COLOR_SELECTED     = Color.WHITE;
	public static final int TEXT_COLOR_NOT_SELECTED = 0xff666666;
	public static final int TEXT_COLOR_DISABLED     = 0xff444444;

	public interface OptionListener
	{
		void onNavRequest();
	};

	public interface GeneralListener
	{
		void onNavRequest(NavOption option);
	}
	
	/**
	 * Called with the clicked option after that option's own OptionListener, so one handler can
	 * route every button.
	 */
	public GeneralListener  generalListener;

	private NavOption                           _selected;
	/**
	 * One entry per option, created on first lookup by getOptionInfo, so listeners and flags can
	 * be set before the views exist.
	 */
	private Map<NavOption, NavOptionInfo> _options        = new HashMap<NavOption, NavigationBar.NavOptionInfo>();
	private boolean                             _allEnabled   = true;
	/**
	 * Ensures the view binding in onResume runs only once per fragment instance, even though
	 * onResume fires on every return to the screen.
	 */
	private boolean                             _initialized  = false;

	/**
	 * Safe to call before onResume: the entry is created here, and init later keeps the stored
	 * listener while attaching the views.
	 */
	public void setListener(NavOption option, OptionListener listener)
	{
		getOptionInfo(option).listener = listener;
	}

	private class NavOptionInfo implements View.OnClickListener
	{
		public OptionListener listener;
		public ImageButton    button;
		public TextView       text;
		public boolean        enabled;
		public boolean        selected;

		public NavOption      option;

		public NavOptionInfo(NavOption option)
		{
			this.option = option;
		}

		/**
		 * Needs getView() to be non-null, so it can only run after onCreateView; it also resets
		 * enabled to true.
		 */
		public void init(int buttonRes, int textRes)
		{
			this.enabled = true;
			button = (ImageButton)getView().findViewById(buttonRes);
			text = (TextView)getView().findViewById(textRes);
			if (button != null)
				button.setOnClickListener(this);
			if (text != null)
				text.setTextColor(TEXT_COLOR_NOT_SELECTED);
			updateButton();
			updateTextColor();
		}

		public void setSelected(boolean value)
		{
			this.selected = value;
			updateButton();
			updateTextColor();
		}

		public void setEnabled(boolean value)
		{
			this.enabled = value;
			updateButton();
			updateTextColor();
		}

		private void updateButton()
		{
			if (button != null)
			{
				button.setSelected(this.selected);
				// The button is clickable only when both its own flag and the bar-wide _allEnabled
				// flag are true.
				button.setEnabled(this.enabled && _allEnabled);
			}
		}

		private void updateTextColor()
		{
			if (text != null)
			{
				// Uses the same combined test as updateButton, so a disabled button always shows
				// the disabled color whatever its selected state.
				if (this.enabled && _allEnabled)
					text.setTextColor(selected ? TEXT_COLOR_SELECTED : TEXT_COLOR_NOT_SELECTED);
				else
					text.setTextColor(TEXT_COLOR_DISABLED);
			}
		}

		@Override
		public void onClick(View v)
		{
			// The option's own listener runs first, then the general listener.
			if (listener != null)
				listener.onNavRequest();
			if (generalListener != null)
				generalListener.onNavRequest(option);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.navigation_bar, container, false);

		// populate text for browse button
		TextView browseText = (TextView)v.findViewById(R.id.nav_text_browse);

		/*
		 * If customization has browse enabled customize the text
		 */
		User user = User.getInstance();
		// With the home screen off and either no user or on-demand disabled, Browse is hidden. My
		// Stations is hidden only if the browse label exists in the layout; otherwise the whole
		// bar may be hidden.
		if (!AppletApplication.getInstance().getAppletCustomization().showHomeScreen && ((user == null) || !user.getOnDemandEnabled()))
		{
			/*
			 * Hide Browse layout
			 */
			v.findViewById(R.id.nav_browse_layout).setVisibility(View.GONE);
			/*
			 * Hide MyStations layout
			 */
			if (browseText != null)
				v.findViewById(R.id.nav_my_stations_layout).setVisibility(View.GONE);
			else if ((!AppletApplication.getInstance().getAppletCustomization().showHomeScreen) && (User.getInstance().getCurrentStation().getShowItems() != 1))
			{
				// Hides the entire bar when the current station's show-items value is not 1.
				v.setVisibility(View.GONE);
			}
		}
		else
		{
			if (AppletApplication.getInstance().getAppletCustomization().isBrowseEnabled())
			{
				if (browseText != null)
				{

					String title = AppletApplication.getInstance().getAppletCustomization().getBrowseTitle();

					if (title == null)
					{
						// Used when the customization enables Browse but supplies no title.
						title = "::LABEL_BROWSE"; // default title
					}

					browseText.setText(title);
				}
			}
			else
			{
				v.findViewById(R.id.nav_browse_layout).setVisibility(View.GONE);
			}

			/*
			 * Check whether customization has MyStations enabled
			 */
			if (AppletApplication.getInstance().getAppletCustomization().isFavoritesEnabled())
			{
				TextView myStationTitle = (TextView)v.findViewById(R.id.nav_text_my_stations);
				if (myStationTitle != null)
				{
					myStationTitle.setText(AppletApplication.getInstance().getAppletCustomization().myStationsTitle);
				}
			}
			else
			{
				/*
				 * Customization doesn't have MyStations enabled hide the view
				 */
				View mystations = v.findViewById(R.id.nav_my_stations_layout);
				if (mystations != null)
				{
					mystations.setVisibility(View.GONE);
				}
			}
		}

		// Must run after the Browse and My Stations visibility is settled, because the phone
		// layout counts those visible sections to size the generic-list slots.
		setupGenericListViews(v);

		/*
		 * Some customizations don't allow Rdio
		 */
		if (!RdioManager.getInstance().isRdioEnabled())
		{
			Log.d("RDIO", "Hiding Rdio Playlists");
			/*
			 * Hide MSPlaylists layout
			 */
			v.findViewById(R.id.nav_ms_playlists_layout).setVisibility(View.GONE);
		}

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The views from onCreateView are bound here instead of there because init looks them up
		// through getView().
		if (!_initialized)
		{
			getOptionInfo(NavOption.BROWSE).init(R.id.nav_browse, R.id.nav_text_browse);
			getOptionInfo(NavOption.NOW_PLAYING).init(R.id.nav_playlist, R.id.nav_text_playlist);
			getOptionInfo(NavOption.MY_STATIONS).init(R.id.nav_my_stations, R.id.nav_text_my_stations);
			getOptionInfo(NavOption.MSPLAYLISTS).init(R.id.nav_ms_playlists, R.id.nav_text_ms_playlists);
			getOptionInfo(NavOption.OPTIONS).init(R.id.nav_options, R.id.nav_text_options);
			getOptionInfo(NavOption.GENERIC_LIST1).init(R.id.nav_generic_list1, R.id.nav_text_generic_list1);
			getOptionInfo(NavOption.GENERIC_LIST2).init(R.id.nav_generic_list2, R.id.nav_text_generic_list2);

			// Reapplies any selection made before the views existed, so the chosen button and
			// label now show as selected.
			select(_selected);

			GenericList[] genericLists = User.getInstance().getGenericLists();
			if (genericLists != null && genericLists.length > 0)
			{
				// getIdentifier returns 0 when no drawable has that name, so the layout's default
				// icon is kept.
				int iconResourceID = this.getResources().getIdentifier(genericLists[0].getIconName(), "drawable", AppletApplication.getInstance().getPackageName());
				if (iconResourceID != 0)
				{
					getOptionInfo(NavOption.GENERIC_LIST1).button.setImageResource(iconResourceID);
				}

				if (genericLists.length > 1)
				{
					iconResourceID = this.getResources().getIdentifier(genericLists[1].getIconName(), "drawable", AppletApplication.getInstance().getPackageName());
					if (iconResourceID != 0)
					{
						getOptionInfo(NavOption.GENERIC_LIST2).button.setImageResource(iconResourceID);
					}
				}
			}

			_initialized = true;
		}
	}

	private NavOptionInfo getSelectedOptionInfo()
	{
		return getOptionInfo(_selected);
	}

	private NavOptionInfo getOptionInfo(NavOption option)
	{
		NavOptionInfo info;
		// A null option gets a fresh entry that is not stored and has no views, so select works on
		// the first call when nothing is selected yet.
		if (option == null)
			info = new NavOptionInfo(null);
		else
		{
			info = _options.get(option);
			if (info == null)
			{
				info = new NavOptionInfo(option);
				_options.put(option, info);
			}
		}
		return info;
	}

	public void select(NavOption option)
	{
		// Clears the old highlight before storing the new option, so only one entry stays
		// selected.
		getSelectedOptionInfo().setSelected(false);
		_selected = option;
		getSelectedOptionInfo().setSelected(true);
		// Tablets report the Settings screen here, when the bar selects it.
		if (_selected == NavOption.OPTIONS && NobexUtils.isTabletVersion())
		{
			// On tablet, report that user is on Settings screen manually
			CBCAnalytics.INSTANCE.report("Settings");
		}
	}

	public void setEnabled(boolean value)
	{
		// Any entry not created yet is created by getOptionInfo and gets the flag before its views
		// are bound.
		for (NavOption option : NavigationBar.ALL_OPTIONS)
			getOptionInfo(option).setEnabled(value);
	}

	public boolean isEnabled(NavOption option)
	{
		return getOptionInfo(option).enabled;
	}

	private void setupGenericListViews(View navigationView)
	{
		// handle generic list initialization
		GenericList[] genericLists = User.getInstance().getGenericLists();

		int availableSpots;
		// On tablets every generic list gets a slot; on phones the slots are what remains of five
		// buttons.
		if (NobexUtils.isTabletVersion())
		{
			// Always show generic lists on tablets
			availableSpots = genericLists != null ? genericLists.length : 0;
		}
		else
		{
			// In phone layout we can truncate generic list view in order to avoid text trimming
			final int MAXIMAL_NAVBAR_BUTTONS = 5;
			int visibleNavbarButtons = 2;

			// Now Playing and Settings always visible
			View w = navigationView.findViewById(R.id.nav_my_stations_layout);
			if (w != null && w.getVisibility() == View.VISIBLE)
				++visibleNavbarButtons;

			w = navigationView.findViewById(R.id.nav_browse_layout);
			if (w != null && w.getVisibility() == View.VISIBLE)
				++visibleNavbarButtons;

			// Example: My Stations and Browse both visible gives 2+1+1=4, leaving 1 slot, so only
			// the first generic list is shown; with both hidden, 3 slots remain.
			availableSpots = MAXIMAL_NAVBAR_BUTTONS - visibleNavbarButtons;
		}

		View generic1Layout = navigationView.findViewById(R.id.nav_generic_list1_layout);
		View generic2Layout = navigationView.findViewById(R.id.nav_generic_list2_layout);

		// Both layouts start hidden and are shown only when there is a list for them and a free
		// slot.
		generic1Layout.setVisibility(View.GONE);
		generic2Layout.setVisibility(View.GONE);

		if ((genericLists != null) && (genericLists.length > 0) && (availableSpots > 0))
		{
			generic1Layout.setVisibility(View.VISIBLE);
			GenericList list = genericLists[0];
			TextView tv = (TextView)navigationView.findViewById(R.id.nav_text_generic_list1);
			if (tv != null)
			{
				tv.setText(list.getText());
			}

			if ((genericLists.length > 1) && (availableSpots > 1))
			{
				generic2Layout.setVisibility(View.VISIBLE);
				list = genericLists[1];
				tv = (TextView)navigationView.findViewById(R.id.nav_text_generic_list2);
				if (tv != null)
				{
					tv.setText(list.getText());
				}
			}
		}
	}
}
