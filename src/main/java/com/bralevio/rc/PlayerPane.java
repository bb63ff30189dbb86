/*
 * Runs the now-playing screen as a fragment. It shows the current station and song, shows the
 * streaming state with a sprite animation and play/pause and favorite buttons, and hosts a banner
 * ad and a drawer of per-song action buttons. onCreateView wires up the views. onResume registers
 * with StreamingService, PlaylistManager, User, the favorites list and the sleep timer, and
 * onPause removes those listeners, so callbacks arrive only between the two. Most callbacks are
 * posted to the view or run through runOnUiThread, so view changes happen on the UI thread. Images
 * are fetched only after the first pre-draw pass, when view widths are known, and held bitmaps are
 * handed back to BitmapFetcher.recycle when they are replaced, go stale or the fragment is
 * destroyed.
 */
package com.bralevio.rc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.FavoritesList;
import com.bralevio.rc.core.data.PlaylistItem;
import com.bralevio.rc.core.data.PlaylistItemDoIt;
import com.bralevio.rc.core.data.PlaylistItemWebIt;
import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.data.db.DatabaseHandler;
import com.bralevio.rc.core.data.db.ImagesHandler;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.server.ItemImage;
import com.bralevio.rc.core.streaming.Streamer;
import com.bralevio.rc.core.streaming.StreamingService;
import com.bralevio.rc.core.streaming.StreamingServiceListener;
import com.bralevio.rc.core.ui.BitmapFetcher;
import com.bralevio.rc.core.ui.ItemBitmap;
import com.bralevio.rc.core.utils.AutoSleepManager;
import com.bralevio.rc.core.utils.PlaylistManager;
import com.bralevio.rc.utils.AdBannerGbaView;
import com.bralevio.rc.utils.NobexUtils;
import com.bralevio.rc.utils.SpritesAnimator;
import com.bralevio.rc.utils.Typewriter;
import com.startapp.android.publish.banner.Banner;
import com.startapp.android.publish.banner.BannerListener;

import java.util.ArrayList;

/**
 * The fragment is itself the listener for many sources, so one instance is registered with several
 * services at once. The Pane.PaneListener methods other than onPaneShowing and onPaneHiding do
 * nothing.
 */
public class PlayerPane extends Fragment
	implements View.OnClickListener, FavoritesList.FavoritesListListener, StreamingServiceListener,
			ViewTreeObserver.OnPreDrawListener, BitmapFetcher.PlaylistItemImageListener, BitmapFetcher.StationImageListener,
			PlaylistManager.PlayListChangedListener, User.StationChangedListener,
			AutoSleepManager.SleepTimerListener, Pane.PaneListener, Typewriter.Listener, AdBannerGbaView.Listener {
	
	/**
	 * Receives requests from this pane. onChangePlaylistMode gets the requested mode, and
	 * onFinishedTyping fires once none of the pane's typewriters is still typing.
	 */
	public interface ModeListener {
		public void onChangePlaylistMode(boolean isPlaylistMode);
		public void onFinishedTyping();
	}
	
	/**
	 * Frames for the state animation, indexed 0 to 42. The constants below pick the playing,
	 * paused and buffering ranges out of it, and the paused frame 31 is also the first buffering
	 * frame.
	 */
	private static final int[] EQ_SEQUENCE = new int[] {
		R.drawable.player_eq0001,
		R.drawable.player_eq0002,
		R.drawable.player_eq0003,
		R.drawable.player_eq0004,
		R.drawable.player_eq0005,
		R.drawable.player_eq0006,
		R.drawable.player_eq0007,
		R.drawable.player_eq0008,
		R.drawable.player_eq0009,
		R.drawable.player_eq0010,
		R.drawable.player_eq0011,
		R.drawable.player_eq0012,
		R.drawable.player_eq0013,
		R.drawable.player_eq0014,
		R.drawable.player_eq0015,
		R.drawable.player_eq0016,
		R.drawable.player_eq0017,
		R.drawable.player_eq0018,
		R.drawable.player_eq0019,
		R.drawable.player_eq0020,
		R.drawable.player_eq0021,
		R.drawable.player_eq0022,
		R.drawable.player_eq0023,
		R.drawable.player_eq0024,
		R.drawable.player_eq0025,
		R.drawable.player_eq0026,
		R.drawable.player_eq0027,
		R.drawable.player_eq0028,
		R.drawable.player_eq0029,
		R.drawable.player_eq0030,
		R.drawable.player_eq0031,
		R.drawable.player_eq0032,
		R.drawable.player_eq0033,
		R.drawable.player_eq0034,
		R.drawable.player_eq0035,
		R.drawable.player_eq0036,
		R.drawable.player_eq0037,
		R.drawable.player_eq0038,
		R.drawable.player_eq0039,
		R.drawable.player_eq0040,
		R.drawable.player_eq0041,
		R.drawable.player_eq0042,
		R.drawable.player_eq0043
	};
	private static final int PLAYING_FRAME_FIRST = 0;
	private static final int PLAYING_FRAME_LAST = 30;
	private static final int PAUSED_FRAME = 31;
	private static final int BUFFERING_FRAME_FIRST = 31;
	private static final int BUFFERING_FRAME_LAST = 42;
	/**
	 * Alpha out of 255 for the station image while stopped on the non-phone layout, about 53
	 * percent opaque. updateDisplay switches it to 0xff while not stopped.
	 */
	private static final int IMAGE_PAUSED_ALPHA = 136;
	/**
	 * The seven per-song buttons, in the order prepareButtonCols assigns them to columns. Only
	 * visible ones are placed in a column.
	 */
	private static final int[] SONG_BUTTON_RESOURCES = new int[] {
		R.id.playlist_item_button_ms_play,
		R.id.playlist_item_button_ms_add,
		R.id.playlist_item_button_fb,
		R.id.playlist_item_button_twitter,
		R.id.playlist_item_button_info,
		R.id.playlist_item_button_video,
		R.id.playlist_item_button_get_it
	};
	
	/**
	 * Static, so the open state of the song buttons drawer is shared by every instance and
	 * outlives a destroyed fragment. onResume reads it back.
	 */
	private static boolean _songButtonsDrawerOpen = false;
	
	/**
	 * True only when the host is NowPlayingActivity. It selects the image, drawer, typewriter and
	 * alpha handling used throughout.
	 */
	private boolean _phoneActivity = false;
	/**
	 * Set by the first onPreDraw after each resume and cleared in onPause. Image fetches wait for
	 * it because bitmap sizes come from view widths, which are 0 before layout.
	 */
	private boolean _drawn = false;
	private SpritesAnimator _stateAnimation;
	private ImageView _largePlayButton;
	private ImageButton _modeButton;
	private ImageButton _playPauseButton;
	private ImageButton _favButton;
	private ImageView _sleepTimerIndicator;
	private ImageView _stationImage;
	private ImageView _songImage;
	private Typewriter _stationName;
	private Typewriter _stationDetails;
	private Typewriter _songName;
	private Typewriter _songDetails;
	private SlidingDrawer _songDetailsDrawer;
	private SlidingDrawer _songButtonsDrawer;
	private ImageView _songButtonsCollapseButton;
	private PlaylistItemButtonsManager _songButtonsManager;
	private Station _currentStation;
	private PlaylistItem _currentSong;
	private ViewGroup _positionViewGroup;
	private ViewGroup _positionViewGroupBg;
	private TextView _positionTextLeft;
	private TextView _positionTextRight;
	private SeekBar _positionBar;
	private PlayerPanePositionUpdater _positionUpdater;
	private Bitmap _stationBitmap;
	private ItemBitmap _songBitmap;
	/**
	 * Height divided by width of _songImage, measured in onPreDraw on the phone layout. It is part
	 * of the song image cache key and of the fetch request, so both must use the same value.
	 */
	private float _songImageHwRatio;
	/**
	 * Time in milliseconds of the last pause requested through togglePlay. It is used to ignore a
	 * play tap that comes too soon after it.
	 */
	private long _lastPauseAt = 0;
	private boolean _playlistMode;
	/**
	 * Receives pane switch requests, such as the one sent when the sleep timer indicator is
	 * tapped.
	 */
	public Pane.PaneListener listener;
	public ModeListener modeListener;
    private AdView _googleAdView;
    private AdBannerGbaView _serverAd;
    private Banner _startAppBanner;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_phoneActivity = getActivity() instanceof NowPlayingActivity;
		View view = inflater.inflate(R.layout.player, container, false);
		Localization.localize(view);
		_stationName = new Typewriter((TextView) view.findViewById(R.id.station_name));
		_stationDetails = new Typewriter((TextView) view.findViewById(R.id.station_details));
		_stationName.listener = this;
		_stationDetails.listener = this;
		_playPauseButton = (ImageButton) view.findViewById(R.id.player_button_play_pause);
		_playPauseButton.setOnClickListener(this);
		
        _favButton = (ImageButton) view.findViewById(R.id.player_button_fav);
		// When favorites are disabled the button is hidden and the field is set to null, so every
		// later use checks _favButton for null.
		if (AppletApplication.getInstance().getAppletCustomization().isFavoritesEnabled()) {
			_favButton.setOnClickListener(this);
		} else {
			_favButton.setVisibility(View.GONE);
			_favButton = null;
		}
		
		_stationImage = (ImageView) view.findViewById(R.id.player_station_image);
		_songImage = (ImageView) view.findViewById(R.id.player_bg_image);
		// Some layouts have a single main image instead of a station image over a background
		// image. In that case both fields point at the same view.
		if (_stationImage == null) {
			_stationImage = (ImageView) view.findViewById(R.id.player_main_image);
			_songImage = _stationImage;
		}
		// The non-phone layout starts dimmed, matching the stopped look that updateDisplay sets.
		if (!_phoneActivity) {
			_stationImage.setAlpha(IMAGE_PAUSED_ALPHA);	
		}

		_songImage.setOnClickListener(this);

		_largePlayButton = (ImageView) view.findViewById(R.id.player_main_image_play_button);
		_largePlayButton.setOnClickListener(this);
		_stateAnimation = (SpritesAnimator) view.findViewById(R.id.player_animation);
		_sleepTimerIndicator = (ImageView) view.findViewById(R.id.player_sleep_timer_indication);
		if (_sleepTimerIndicator != null) {
			// The pane argument is null in this switch request. Nothing happens unless listener
			// has been set.
			_sleepTimerIndicator.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onPaneSwitchRequest(null, NavigationBar.NavOption.OPTIONS);
					}
				}
			});
		}
		updateSleepTimerIndication();
		setSleepTimerIndicatorWidth(view);
		_modeButton = (ImageButton) view.findViewById(R.id.player_button_mode);
		if (_modeButton != null) {
			_modeButton.setOnClickListener(this);
			updateModeButton();
		}
		_songDetailsDrawer = (SlidingDrawer) view.findViewById(R.id.song_details_drawer);
		if (_songDetailsDrawer != null) {
			// Both drawers start closed. updateSongDetailsDrawer and updateSongButtonsDrawer open
			// them once there is content to show.
			_songDetailsDrawer.close();
			_songName = new Typewriter((TextView) view.findViewById(R.id.song_name));
			_songDetails = new Typewriter((TextView) view.findViewById(R.id.song_details));
			_songName.listener = this;
			_songDetails.listener = this;
			// Tapping the song details acts like the mode button, but only while that button is
			// enabled and visible. This keeps the tap under the same availability rules that
			// updatePlaylistDrawerAvailability applies.
			view.findViewById(R.id.song_details_content).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (_modeButton.isEnabled() && _modeButton.getVisibility() == View.VISIBLE) {
						toggleMode();
					}
				}
			});
		}
		// A failure while setting up the animation is logged and the pane still builds. On success
		// the animation rests on the paused frame.
		try {
			_stateAnimation.setFrameRate(12);
			_stateAnimation.setBitmaps(EQ_SEQUENCE);
			_stateAnimation.gotoAndStop(PAUSED_FRAME);
		} catch (Exception ex) {
			Logger.logE("Animation failed.", ex);
		}
		_songButtonsDrawer = (SlidingDrawer) view.findViewById(R.id.player_item_buttons_drawer);
		if (_songButtonsDrawer != null) {
			_songButtonsDrawer.close();
			// The manager is bound to the container that holds the seven song buttons. setItem
			// later decides which of them are visible.
			_songButtonsManager = new PlaylistItemButtonsManager(
				(ViewGroup) view.findViewById(R.id.song_buttons_container),
				this);
			_songButtonsCollapseButton = (ImageView) view.findViewById(R.id.player_button_collapse);
			view.findViewById(R.id.player_button_collapse_hit_area).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleSongButtonsDrawer();				}
			});
		}
		_positionTextLeft = (TextView) view.findViewById(R.id.player_position_left);
		_positionTextRight = (TextView) view.findViewById(R.id.player_position_right);
		_positionBar = (SeekBar) view.findViewById(R.id.player_position_bar);
		_positionUpdater = new PlayerPanePositionUpdater(_positionTextLeft, _positionTextRight, _positionBar);	
		_positionViewGroup = (ViewGroup) view.findViewById(R.id.player_position);
        _positionViewGroupBg = (ViewGroup) view.findViewById(R.id.player_position_bg);
        // initAds runs again on every station change from updateCurrentStation, because a station
        // can carry its own banner unit ID.
        initAds(view);
		return view;
	}

    /**
     * Builds the banner area only when the banner status is 1 and the layout has
     * player_ads_layout. The startapp Banner is used when both of its User flags are set.
     * Otherwise the customization's ad type decides. Only when neither produced a banner and the
     * slider is off does the fallback AdBannerGbaView get added.
     */
    private void initAds(View view) {
        if (User.getBannerAdsStatus() != 1) {
            return;
        }

        LinearLayout adsLayout = (LinearLayout) view.findViewById(R.id.player_ads_layout);

        if (adsLayout == null) {
            return;
        }

        boolean bannerInitialized = false;

        // if startapp is enabled and startapp ads type is enabled
        if (User.isStartAppEnabled() && User.useStartAppAdsBanners()) {

            // A banner from an earlier call is removed before the new one is added, so repeated
            // calls keep one banner of this kind in the layout.
            if (_startAppBanner != null) {
                adsLayout.removeView(_startAppBanner);
                _startAppBanner = null;
            }

            _startAppBanner = new Banner(getActivity(),
                    new BannerListener() {
                        @Override
                        public void onReceiveAd(View view) {
                            Log.d("Ads", "StartAppBanner: onReceiveAd");
                        }

                        @Override
                        public void onFailedToReceiveAd(View view) {
                            Log.d("Ads", "StartAppBanner: onFailedToReceiveAd");
                        }

                        @Override
                        public void onClick(View view) {
                            Log.d("Ads", "StartAppBanner: onClick");
                        }
                    });

            adsLayout.addView(_startAppBanner);
            bannerInitialized = true;
        } else {
            Logger.logD("PlayerPane: adType: " + AppletApplication.getInstance().getAppletCustomization().adType);
            switch (AppletApplication.getInstance().getAppletCustomization().adType) {
                // These ad types add no banner here, so bannerInitialized stays false and the
                // fallback below may run.
                case SAMSUNG:
                case ADMARVEL:
                case MILLENNIAL:
                    break;
                case GOOGLE: {
                    if (_googleAdView != null) {
                        adsLayout.removeView(_googleAdView);
                        _googleAdView.destroy();
                        _googleAdView = null;
                    }

                    // An empty or null user-level unit ID skips the AdView entirely. The fallback
                    // view may then be used instead.
                    if (!TextUtils.isEmpty(User.getBannerAdsGoogleBannerUnitId())) {
                        Logger.logV("Using Google ads.");

                        _googleAdView = new AdView(getActivity());
                        _googleAdView.setAdSize(AdSize.BANNER);

                        String bannerID = User.getBannerAdsGoogleBannerUnitId();
                        // A non-null banner ID from the current station replaces the user-level
                        // one. With no station set, the user-level ID is used.
                        if (_currentStation != null) {
                            String stationBannerID = _currentStation.getAdMobBannerID();
                            if (stationBannerID != null) {
                                bannerID = stationBannerID;
                            }
                        }
                        _googleAdView.setAdUnitId(bannerID);

                        // setLayerType exists only from API level 11, hence the version check.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            _googleAdView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        }

                        adsLayout.addView(_googleAdView);
                        AdRequest adRequest = new AdRequest.Builder().build();
                        _googleAdView.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                Log.d("Ads", "Banner: onAdLoaded");
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                super.onAdFailedToLoad(errorCode);
                                Log.d("Ads", "Banner: onAdFailedToLoad " + errorCode);
                            }

                            @Override
                            public void onAdOpened() {
                                super.onAdOpened();
                            }

                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                Log.d("Ads", "Banner: onAdClosed");
                            }

                            @Override
                            public void onAdLeftApplication() {
                                super.onAdLeftApplication();
                                Log.d("Ads", "Banner: onAdLeftApplication");
                            }
                        });

                        _googleAdView.loadAd(adRequest);
                        bannerInitialized = true;
                    }

                    break;
                }
                default:
                    Logger.logW("Unknown ad type, ignoring: " + AppletApplication.getInstance().getAppletCustomization().adType);
                    break;
            }
        }

        // With the slider format on, no fallback banner is added even when no banner was built
        // above.
        boolean useSlider = User.isStartAppEnabled() && User.useStartAppAdsSlider();

        // The fallback view is created at most once per fragment instance, because _serverAd is
        // never set back to null. Later station changes keep the same view.
        if (!bannerInitialized && !useSlider && _serverAd == null) {
            Logger.logV("Using GBA ads.");
            _serverAd = new AdBannerGbaView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
            adsLayout.addView(_serverAd, params);
            _serverAd.init();
            _serverAd.listener = this;
            // Called once directly so the song buttons are laid out again for the column limit
            // that the new ad's visibility implies.
            onAdUpdate(_serverAd);
        }
    }

	/**
	 * _playlistMode is not changed here; only the listener is asked. The field changes when
	 * setPlaylistMode runs from onPaneShowing, onPaneHiding or updatePlaylistMode.
	 */
	private void toggleMode() {
		if (modeListener != null) {
			modeListener.onChangePlaylistMode(!_playlistMode);
		}
	}

	/**
	 * The mode is also stored on User, so updatePlaylistMode can restore it on the next resume.
	 */
	private void setPlaylistMode(boolean isPlaylistMode) {
		_playlistMode = isPlaylistMode;
		User.getInstance().setPlaylistMode(_playlistMode);
		updateModeButton();
	}

	private void updatePlaylistMode() {
		setPlaylistMode(User.getInstance().isPlaylistMode());
	}

	private void updateModeButton() {
		// Not always available.
		if (_modeButton != null) {
			_modeButton.setImageResource(_playlistMode ? R.drawable.player_button_player : R.drawable.player_button_playlist);
		}
	}
	
	/**
	 * Showing the playlist pane is what puts this pane into playlist mode, and hiding that pane
	 * takes it out again.
	 */
	@Override
	public void onPaneShowing(Pane pane) {
		setPlaylistMode(true);
	}
	
	@Override
	public void onPaneHiding(Pane pane) {
		setPlaylistMode(false);		
	}
		
	/**
	 * Registers the listeners that onPause removes, then refreshes the station, favorites, sleep
	 * indicator, state display, mode and song from current values, because changes made while
	 * paused reached no listener here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// animated is false, so a drawer that must close on resume closes without animation.
		updateCurrentStation(User.getInstance().getCurrentStation(), false);
		updatePlaylistDrawerAvailability();
		StreamingService.getInstance().addListener(this);
		updateFavoriteButton();
		User.getInstance().getFavoritesList().addListener(this);
		User.getInstance().addStationChangedListener(this);
		StreamingService.getInstance().getAutoSleepManager().setSleepTimerListener(this);
		PlaylistManager.getInstance().addChangeListener(this);
		PlaylistManager.getInstance().enableAutoRefresh(true);
		updateSleepTimerIndication();
		updateDisplay();
		updatePlaylistMode();
		updateCurrentSong(true);
		// Adds the one-shot pre-draw hook that sets _drawn and starts any image fetch that had to
		// wait for layout.
		getView().getViewTreeObserver().addOnPreDrawListener(this);
		Localization.localize(getView());
		// This runs after updateCurrentSong(true). toggleSongButtonsDrawer flips the static flag
		// and animates the drawer toward the new value.
		if (_songButtonsDrawerOpen) {
			toggleSongButtonsDrawer();
		}
        if (_googleAdView != null) {
            _googleAdView.resume();
        }
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the indicator's space in the layout.
	 */
	private void updateSleepTimerIndication() {
		if (_sleepTimerIndicator != null) {
			_sleepTimerIndicator.setVisibility(StreamingService.getInstance().getAutoSleepManager().isSet() ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	private void setSleepTimerIndicatorWidth(View parentView) {
	}

	@Override
	public void onDestroy() {
		// Both ImageViews are cleared first, so neither still refers to a bitmap handed to
		// BitmapFetcher.recycle below.
		_stationImage.setImageResource(0);
		_songImage.setImageResource(0);
		if (_stationBitmap != null) {
			BitmapFetcher.recycle("PLAYER", _stationBitmap);
		}
		if (_songBitmap != null) {
			BitmapFetcher.recycle("PLAYER", _songBitmap.getBitmap());
		}
		// Releases the animation's frame resources before the field is set to null.
		_stateAnimation.clearResources();
        if (_googleAdView != null) {
            _googleAdView.destroy();
        }
        _stationName = null;
        _stationDetails = null;
        _playPauseButton = null;
        _favButton = null;
        _largePlayButton = null;
        _stationImage = null;
        _songImage = null;
        _stateAnimation = null;
        _currentSong = null;
        _stationBitmap = null;
        _songBitmap = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Removes the listener registrations made in onResume, so streaming, playlist, favorites,
		// station and sleep callbacks stop reaching this fragment while paused.
		StreamingService.getInstance().removeListener(this);
		PlaylistManager.getInstance().removeChangeListener(this);
		User.getInstance().getFavoritesList().removeListener(this);
		User.getInstance().removeStationChangedListener(this);
		StreamingService.getInstance().getAutoSleepManager().removeSleepTimerListener();
		getView().getViewTreeObserver().removeOnPreDrawListener(this);
		_stationName.flush();
		_stationDetails.flush();
		if (_phoneActivity) {
			_songName.flush();
			_songDetails.flush();
		}
		_stateAnimation.stop();
		if (_songDetailsDrawer != null) {
			NobexUtils.stopSlidingDrawerAnimation(_songDetailsDrawer);
		}
		// A drawer caught mid-animation is snapped to its current open or closed state without
		// animation.
		if (_songButtonsDrawer != null && _songButtonsDrawer.isMoving()) {
			if (_songButtonsDrawer.isOpened()) {
				_songButtonsDrawer.open();
			}
			else {
				_songButtonsDrawer.close();
			}
		}
		// The next resume therefore waits for a fresh pre-draw before fetching images.
		_drawn = false;
        if (_googleAdView != null) {
            _googleAdView.pause();
        }
		super.onPause();
	}
	
	@Override
	public void onStationChanged(final Station station) {
		// Posted to the view and dropped if the fragment has lost its activity by the time it
		// runs.
		getView().post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					updateCurrentStation(station, true);
				}
			}
		});
	}
	
	/**
	 * Only a non-null station with the same ID as the current one is skipped; a null station
	 * always refreshes. The old station and song bitmaps are recycled before the new station image
	 * is requested, and that request does nothing until _drawn is set.
	 */
	private void updateCurrentStation(Station station, boolean animated) {
		// Nothing to do if the station is unchanged.
		if (station != null && _currentStation != null && _currentStation.getID().equals(station.getID())) {
			return;
		}
		_currentStation = station;
		updateFavoriteButton();
		// With no station, a prompt is typed in place of the name and a single space in place of
		// the details.
		_stationName.type(station != null ? station.getFormattedLongName() : "Choose station to start");
		_stationDetails.type(station != null ? station.getLongDetails() : " ");
		resetSongImage(true);
		if (_songDetailsDrawer != null && _songDetailsDrawer.isOpened()) {
			if (animated) {
				_songDetailsDrawer.animateClose();
			}
			else {
				_songDetailsDrawer.close();
			}
		}
		if (_phoneActivity) {
			updatePlaylistDrawerAvailability();
		}
		recycleBitmaps();
		fetchStationImage();
        initAds(getView());
	}
	
	/**
	 * Applies only on the phone layout. The mode button is hidden when the customization asks for
	 * that. Otherwise it is enabled only when a station is set and the user's current station has
	 * getShowItems() equal to 1. In every other case it is disabled, and an active playlist mode
	 * is asked to end through toggleMode.
	 */
	private void updatePlaylistDrawerAvailability() {
		if (_phoneActivity) {
            if (AppletApplication.getInstance().getAppletCustomization().hidePlayerModeButton) {
                _modeButton.setVisibility(View.GONE);
            } else if (_currentStation != null && User.getInstance().getCurrentStation() != null && User.getInstance().getCurrentStation().getShowItems() == 1) {
				_modeButton.setEnabled(true);
			}
			else {
				_modeButton.setEnabled(false);
				if (_playlistMode) {
					toggleMode();
				}
			}
		}
	}
	
	/**
	 * A resetStationImage of true shows the missing-image placeholder even when a station bitmap
	 * is held. A value of false restores _stationBitmap when there is one. An OutOfMemoryError
	 * while setting images clears the station image instead of crashing.
	 */
	private void resetSongImage(boolean resetStationImage) {
		try {
			if (_phoneActivity) {
				_songImage.setImageResource(R.drawable.player_body_bg);
			}
			if (resetStationImage) {
				_stationImage.setImageResource(R.drawable.player_main_image_missing);
			}
			else {
				if (_stationBitmap == null) {
					_stationImage.setImageResource(R.drawable.player_main_image_missing);
				}
				else {
					_stationImage.setImageBitmap(_stationBitmap);
				}
			}
			_stationImage.setVisibility(View.VISIBLE);
		}
		catch (OutOfMemoryError oome) {
			Logger.logW("Failed resetSongImage(" + resetStationImage + ").", oome);
			_stationImage.setImageResource(0);
		}
	}
	
	/**
	 * Hiding and showing the station image happen only on the phone layout, where a stretched song
	 * image fills the background behind it.
	 */
	private void hideStationImage() {
		if (_phoneActivity) {
			_stationImage.setVisibility(View.INVISIBLE);
		}
	}
	
	private void showStationImage() {
		if (_phoneActivity) {
			_stationImage.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The fields are set to null after recycling, so later checks such as the one in onPreDraw
	 * treat the images as missing and fetch again.
	 */
	private void recycleBitmaps() {
		if (_songBitmap != null) {
			BitmapFetcher.recycle("PLAYER", _songBitmap.getBitmap());
			_songBitmap = null;
		}
		if (_stationBitmap != null) {
			BitmapFetcher.recycle("PLAYER", _stationBitmap);
			_stationBitmap = null;
		}
	}
	
	/**
	 * Tries the in-memory image cache first, keyed by station ID and the frame's image key. A
	 * decoded hit is reported through the same onStationBitmapReady path that the asynchronous
	 * fetch uses. On a miss or a failed decode, BitmapFetcher fetches with this fragment as the
	 * callback.
	 */
	private void fetchStationImage() {
		if (!_drawn || _currentStation == null) {
			return;
		}
		Bitmap bitmap;
		String imageKey = BitmapFetcher.getImageKeyFromFrame(R.drawable.player_main_image_frame);
		String name = ImagesHandler.getStationImageName(_currentStation.getID(), imageKey);
		ItemImage itemImage = DatabaseHandler.getImagesHandler().getItemImageFromMemory(name);
		if (itemImage != null) {
			bitmap = BitmapFetcher.decodeFrom(itemImage.getBytes(), null);
			if (bitmap != null) {
				onStationBitmapReady(_currentStation, new ItemBitmap(bitmap, false));
				return;
			}
		}
		BitmapFetcher.getInstance().fetchStationImage(getActivity(), _currentStation,
				getMaxStationBitmapWidth(), R.drawable.player_main_image_frame, R.integer.player_main_mask_roundpx, R.integer.player_main_mask_size, this);
	}

	/**
	 * On the phone layout the song background may span the full body width. Otherwise it uses the
	 * same cap as station images.
	 */
	private int getMaxSongBitmapWidth() {
		return _phoneActivity ? getView().findViewById(R.id.player_body).getWidth() : getMaxStationBitmapWidth();
	}
	
	/**
	 * Capped at 300 pixels. A 720-wide body gives 300 and a 250-wide view gives 250. Before layout
	 * the width is 0, which is why the fetch methods check _drawn first.
	 */
	private int getMaxStationBitmapWidth() {
		return Math.min((_phoneActivity ? getView().findViewById(R.id.player_body) : getView()).getWidth(), 300);
	}

	@Override
	public void onPlaylistChanged() {
		// getView can be null at this point, in which case the change is ignored. refreshDrawers
		// false leaves the drawers alone unless the item really changed.
		if (getView() != null) {
			getView().post(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						updateCurrentSong(false);
					}
				}
			});
		}
	}
	
	/**
	 * With refreshDrawers false, a latest item whose aux ID matches the current song is ignored;
	 * TextUtils.equals treats two null IDs as equal. Otherwise the song becomes current, the old
	 * song bitmap is recycled, both drawers are updated and a new image fetch starts.
	 */
	private void updateCurrentSong(boolean refreshDrawers) {
		PlaylistItem firstSong = findFirstSongInPlaylist();
		if (!refreshDrawers && _currentSong != null && firstSong != null && TextUtils.equals(_currentSong.getAuxID(), firstSong.getAuxID())) {
			return; 	// Not really a new item.
		}
		_currentSong = firstSong;
		resetSongImage(false);
		if (_songBitmap != null) {
			BitmapFetcher.recycle("PLAYER", _songBitmap.getBitmap());
			_songBitmap = null;
		}
		updateSongButtonsDrawer(refreshDrawers);
		updateSongDetailsDrawer();
		fetchCurrentSongImage();
	}
	
	/**
	 * The drawer closes whenever the song has no visible buttons. It is opened or closed to match
	 * the static flag only when refreshDrawer is true. A playlist change with buttons therefore
	 * leaves the drawer where the user put it.
	 */
	private void updateSongButtonsDrawer(boolean refreshDrawer) {
		if (_songButtonsDrawer == null) {
			return;
		}
		boolean itemHasAtLeastOneButton = updateSongButtons();
		if (!itemHasAtLeastOneButton) {
			_songButtonsDrawer.close();
		}
		else if (_songButtonsDrawerOpen && refreshDrawer) {
			_songButtonsDrawer.open();
		}
		else if (refreshDrawer) {
			_songButtonsDrawer.close();
		}
		updateSongButtonsCollapseButton(itemHasAtLeastOneButton, _songButtonsDrawerOpen);
	}
	
	private void toggleSongButtonsDrawer() {
		// The manager's active state stands for whether the current song has at least one button.
		boolean itemHasAtLeastOneButton = _songButtonsManager.isActive();
		if (!itemHasAtLeastOneButton) {
			_songButtonsDrawer.close();
			_songButtonsDrawerOpen = false;	// Can't let it stick open forever.
		}
		else {
			_songButtonsDrawerOpen = !_songButtonsDrawerOpen;
			if (_songButtonsDrawerOpen && !_songButtonsDrawer.isOpened()) {
				_songButtonsDrawer.animateOpen();
			}
			else if (!_songButtonsDrawerOpen && _songButtonsDrawer.isOpened()) {
				_songButtonsDrawer.animateClose();
			}
			updateSongButtonsCollapseButton(itemHasAtLeastOneButton, _songButtonsDrawerOpen);
		}
	}
	
	private boolean updateSongButtons() {
		// setItem reports whether any button is shown for the song. The buttons are laid out again
		// because the visible set may have changed.
		boolean buttonsVisible = _songButtonsManager.setItem(_currentSong);
        reorderSongButtons();
        return buttonsVisible;
	}

	private void updateSongButtonsCollapseButton(boolean itemHasAtLeastOneButton, boolean drawerOpen) {
		// The icon follows the requested open state, and the button is hidden but keeps its space
		// when there is nothing to show.
		_songButtonsCollapseButton.setImageResource(drawerOpen ? R.drawable.playlist_button_close : R.drawable.playlist_button_open); 
		_songButtonsCollapseButton.setVisibility(itemHasAtLeastOneButton ? View.VISIBLE : View.INVISIBLE);
	}

	private PlaylistItem findFirstSongInPlaylist() {
		PlaylistItem[] items = PlaylistManager.getInstance().getPlaylistItems();
		// A null or empty playlist gives null, which clears the song drawers and stops the song
		// image fetch.
		if (items == null || items.length == 0) {
			return null;
		}
		// The current song is the last item.
		return items[items.length - 1];
	}
	
	private void updateSongDetailsDrawer() {
		if (_songDetailsDrawer == null) {
			return;
		}
		// With no song both strings are empty, which takes the early return below.
		String songName = _currentSong == null ? "" : _currentSong.getTitle().trim();
		String songDetails = _currentSong == null ? "" : _currentSong.getSubtitle().trim();
		// When title and subtitle are both empty after trimming, the drawer closes and the old
		// text is not retyped.
		if (songName.length() == 0 && songDetails.length() == 0) {
			if (_songDetailsDrawer.isOpened()) {
				_songDetailsDrawer.animateClose();
			}
			return;
		}
		// An empty line is hidden with GONE so it takes no space. A title-only item therefore
		// shows one line.
		_songName.getTextView().setVisibility(songName.length() == 0 ? View.GONE : View.VISIBLE);
		_songDetails.getTextView().setVisibility(songDetails.length() == 0 ? View.GONE : View.VISIBLE);
		_songName.type(songName);
		_songDetails.type(songDetails);
		if (!_songDetailsDrawer.isOpened()) {
			_songDetailsDrawer.animateOpen();
		}
	}

	/**
	 * Tries the cache first through fetchExistingSongBitmap, then starts an asynchronous fetch
	 * whose result arrives in onPlaylistItemBitmapReady. Nothing happens before the first pre-draw
	 * or without a current song.
	 */
	private void fetchCurrentSongImage() {
		if (!_drawn || _currentSong == null) {
			return;
		}
		ItemBitmap itemBitmap = fetchExistingSongBitmap();
		if (itemBitmap != null) {
			onPlaylistItemBitmapReady(_currentSong, itemBitmap);
			return;
		}
		if (_phoneActivity) {
		// The phone layout passes the measured hw ratio and both width limits. updateSongImage
		// later checks isStretchable on the result to decide which view shows it.
		BitmapFetcher.getInstance().fetchPlaylistImageWithUnknownStretch(
				getActivity(),
				_currentSong,
				_songImageHwRatio,
				this,
				getMaxSongBitmapWidth(), _songImageHwRatio,
				getMaxStationBitmapWidth(),
				R.drawable.player_main_image_frame, R.integer.player_main_mask_roundpx, R.integer.player_main_mask_size);
		}
		else {
			BitmapFetcher.getInstance().fetchPlaylistImage(
					getActivity(),
					_currentSong,
					getMaxSongBitmapWidth(),
					R.drawable.player_main_image_frame, R.integer.player_main_mask_roundpx, R.integer.player_main_mask_size,
					this);
		}
	}

	/**
	 * The cache key must match the one used when fetching: width and hw ratio on the phone layout,
	 * the frame key otherwise. Returns null on a cache miss. A hit keeps the stretchable flag
	 * stored with the cached image.
	 */
	private ItemBitmap fetchExistingSongBitmap() {
		Bitmap bitmap;
		ItemBitmap itemBitmap = null;
		String imageKey;
		ItemImage itemImage;
		if (_phoneActivity) {
			imageKey = BitmapFetcher.getImageKeyFromWidthAndHwRatio(getMaxSongBitmapWidth(), _songImageHwRatio);
			itemImage = DatabaseHandler.getImagesHandler().getItemImageFromMemory(
					ImagesHandler.getItemImageName(_currentSong.getType(), _currentSong.getAuxID(), imageKey));
		}
		else {
			imageKey = BitmapFetcher.getImageKeyFromFrame(R.drawable.player_main_image_frame);
			itemImage = DatabaseHandler.getImagesHandler().getItemImageFromMemory(
					ImagesHandler.getItemImageName(_currentSong.getType(), _currentSong.getAuxID(), imageKey));
		}
		if (itemImage != null) {
			bitmap = BitmapFetcher.decodeFrom(itemImage.getBytes(), null);
			itemBitmap = new ItemBitmap(bitmap, itemImage.isStretchable());
		}
		return itemBitmap;
	}
	
	@Override
	public void onStationBitmapReady(final Station station, final ItemBitmap itemBitmap) {
		// A null result is dropped. Otherwise the update is posted to the view and skipped if the
		// fragment has been detached by then.
		if (itemBitmap != null) {
			getView().post(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						updateStationImage(station, itemBitmap.getBitmap());
					}
				}
			});
		}
	}

	private void updateStationImage(final Station station, Bitmap bitmap) {
		// A bitmap that arrives after the station has changed is recycled at once instead of being
		// shown.
		if (_currentStation == null || !_currentStation.getID().equals(station.getID())) {
			BitmapFetcher.recycle("PLAYER", bitmap);
			return; 	// Station change has happened in the meantime.
		}
		Bitmap lastStationBitmap = _stationBitmap;
		_stationBitmap = bitmap;
		// With a stretchable song background on the phone, the station image stays hidden. With no
		// song bitmap, the station image shows the new bitmap through resetSongImage.
		if (_songBitmap != null) {
			if (_songBitmap.isStretchable() && _phoneActivity) {
				hideStationImage();
			}
		}
		else {
			resetSongImage(false);
		}
		// The previous station bitmap is recycled only after the field points to the new one.
		BitmapFetcher.recycle("PLAYER", lastStationBitmap);
	}

	@Override
	public void onPlaylistItemBitmapReady(final PlaylistItem item, final ItemBitmap itemBitmap) {
		// A null bitmap means nothing to show, so the current image stays as it is.
		if (itemBitmap == null) {
			return;
		}		
		getView().post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					updateSongImage(item, itemBitmap);
				}
			}
		});
	}

	private void updateSongImage(PlaylistItem item, ItemBitmap itemBitmap) {
		// A bitmap that arrives after the song has changed is recycled at once.
		if (_currentSong == null || !TextUtils.equals(_currentSong.getAuxID(), item.getAuxID())) {
			BitmapFetcher.recycle("PLAYER", itemBitmap.getBitmap());
			return; 	// Song change has happened in the meantime.
		}
		if (itemBitmap != null) {
			// On the phone, a non-stretchable image is shown framed in the station image slot. A
			// stretchable image, and any image on other layouts, goes to _songImage, and on the
			// phone the station image is hidden.
			if (!itemBitmap.isStretchable() && _phoneActivity) {
				showStationImage();
				_stationImage.setImageBitmap(itemBitmap.getBitmap());
			}
			else {
				_songImage.setImageBitmap(itemBitmap.getBitmap());
				hideStationImage();
			}
		}
		else {
			resetSongImage(false);
		}
		// The previous song bitmap is recycled after the new one has been put on screen.
		if (_songBitmap != null) {
			BitmapFetcher.recycle("PLAYER", _songBitmap.getBitmap());
		}
		_songBitmap = itemBitmap;
	}
	
	/**
	 * Runs once per resume: it removes itself, marks the pane drawn and starts any fetch that was
	 * skipped before sizes were known. Returning false cancels this drawing pass, as
	 * OnPreDrawListener defines.
	 */
	@Override
	public boolean onPreDraw() {
		_drawn = true;
		getView().getViewTreeObserver().removeOnPreDrawListener(this);
		if (_currentStation != null && _stationBitmap == null) {
			fetchStationImage();		
		}
		if (_phoneActivity) {
			// A song image 400 wide and 800 high gives a ratio of 2.0. This value feeds the song
			// fetch and its cache key below.
			_songImageHwRatio = (float) _songImage.getHeight() / (float) _songImage.getWidth();
		}
		if (_currentSong != null && _songBitmap == null) {
			fetchCurrentSongImage();
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		// Both play buttons toggle playback, and all three image ids are handled alike.
		int id = view.getId();
		if (id == R.id.player_button_play_pause ||
				id == R.id.player_main_image_play_button) {

			togglePlay();
		}
		else if (id == R.id.player_button_fav) {
			toggleFavorite();
		}
		else if (id == R.id.player_button_mode) {
			toggleMode();
		}
		else if (id == R.id.player_bg_image || id == R.id.player_station_image || id == R.id.player_main_image) {

			Logger.logD("image onClick: " + id, null);
			// The song may handle the tap itself through onInvokeAction. Only when it returns
			// false, the song allows a single action without a menu, and exactly one non-share
			// action exists that is a web link, is that link opened with ACTION_VIEW.
			if ((_currentSong != null) && (false == _currentSong.onInvokeAction())) {
				PlaylistItemDoIt aDoIt =
					getSingleNonShareDoIt(_currentSong);
				if ( (aDoIt != null) && _currentSong.invokeSingleDoItWithoutMenuPopup() ) {
					if ((aDoIt instanceof PlaylistItemWebIt)) {
						String aURL = ((PlaylistItemWebIt)aDoIt)._url;
						PlaylistItemWebIt.LinkType aLinkType = ((PlaylistItemWebIt)aDoIt)._linkType;
						// Any failure to start a viewer, such as no app that handles the URI, is
						// swallowed.
						try {
							Intent aViewIntent = new Intent(Intent.ACTION_VIEW);
							aViewIntent.setData(Uri.parse(aURL));
							getActivity().startActivity(aViewIntent);
						} catch (Exception ex) {
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the only action whose showInShare is false, or null when there is none or more than
	 * one. For example, a share action plus one web action returns the web action, while two
	 * non-share actions return null as soon as the second is seen.
	 */
	private PlaylistItemDoIt getSingleNonShareDoIt(PlaylistItem theItem) {
		PlaylistItemDoIt aSingleDoIt = null;
		PlaylistItemDoIt[] aDoItArray = theItem.getDoIts();
		for (int i = 0; i < aDoItArray.length; i++) {
			PlaylistItemDoIt aDoIt = aDoItArray[i];
			if (!aDoIt.showInShare()) {
				if (aSingleDoIt != null) {
					return null;
				} else {
					aSingleDoIt = aDoIt;
				}
			}
		}
		return aSingleDoIt;
	}

	/**
	 * Does nothing while MyStationsPane reports locked or when no station is set. The button icon
	 * updates later through the favorites list callbacks.
	 */
	private void toggleFavorite() {
		if (MyStationsPane.isLocked()) {
			return;
		}
		if (_currentStation == null) {
			return;
		}
		if (User.getInstance().getFavoritesList().isFavorite(_currentStation)) {
			User.getInstance().getFavoritesList().removeStation(_currentStation);
		}
		else {
			User.getInstance().getFavoritesList().addStation(_currentStation);
		}
	}

	/**
	 * Any state other than STOPPED counts as playing, so a tap while connecting or buffering
	 * pauses. After a pause at time t, a tap at t+600 ms is ignored and one at t+1500 ms plays.
	 */
	private void togglePlay() {
		if (StreamingService.getInstance().getUiState() == Streamer.UiState.STOPPED) {
			// Ignore a play request that comes too soon after a pause.
			if (System.currentTimeMillis() - _lastPauseAt > 1000) {
				play();
			}
		}
		else {
			_lastPauseAt = System.currentTimeMillis();
			pause();
		}
	}
	
	/**
	 * Skipped when the fragment is detached. runOnUiThread moves the button update onto the UI
	 * thread.
	 */
	public void onFavoritesChange() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {	
				@Override
				public void run() {
					updateFavoriteButton();
				}
			});
		}
	}
	
	private void play() {
		if (_currentStation == null) {
			pause();
		}
		StreamingService.getInstance().play(_currentStation);
	}
	
	private void updateDisplay() {
		// No buffering progress is passed, so a BUFFERING state shows the looping buffering
		// frames.
		updateDisplay(StreamingService.getInstance().getUiState(), 0);
	}

	/**
	 * Sets the buttons, the dimming on non-phone layouts, the position bar and the animation from
	 * one state. bufferingPercentage is expected in 0..1, as onStatusChangedNew supplies it.
	 */
	private void updateDisplay(Streamer.UiState state, float bufferingPercentage) {	
		boolean isPaused = state == Streamer.UiState.STOPPED;
		_playPauseButton.setImageResource(isPaused ? R.drawable.player_button_play : R.drawable.player_button_pause);
		_largePlayButton.setVisibility(isPaused ? View.VISIBLE : View.GONE);
		if (!_phoneActivity) {
			_stationImage.setAlpha(isPaused ? IMAGE_PAUSED_ALPHA : 0xff);
		}
		// A getContinuous() of 0 shows the position bar in place of the song details drawer; any
		// other value does the reverse.
		boolean shouldShowPosition = StreamingService.getInstance().getContinuous() == 0;
		_positionViewGroup.setVisibility(shouldShowPosition ? View.VISIBLE : View.GONE);
		if (_positionViewGroupBg != null) {
			_positionViewGroupBg.setVisibility(shouldShowPosition ? View.VISIBLE : View.GONE);
		}
		if (_songDetailsDrawer != null) {
			_songDetailsDrawer.setVisibility(shouldShowPosition ? View.GONE : View.VISIBLE);
		}
		// The updater is told whether the state is PLAYING.
		_positionUpdater.update(state == Streamer.UiState.PLAYING);
		switch (state) {
			case PLAYING: {
				// The section bounds limit playback to frames 0 to 30. Animator exceptions are
				// ignored so the rest of the display still updates.
				_stateAnimation.stop();
				try {
					_stateAnimation.setSectionBounds(PLAYING_FRAME_FIRST, PLAYING_FRAME_LAST);
					_stateAnimation.gotoAndPlay(PLAYING_FRAME_FIRST);
				}
				catch (Exception ignored) {
				}
				break;
			}
			// There is no break here, so CONNECTING shows the paused frame and then runs the
			// BUFFERING steps as well.
			case CONNECTING: {
				_stateAnimation.stop();
				_stateAnimation.gotoAndStop(PAUSED_FRAME);
			}
			case BUFFERING: {
				if (bufferingPercentage > 0) {
					// bufferingPercentage is 0..1 here. For example, 0.5 gives frame 37 and 1.0
					// gives the last buffering frame, 42.
					int currentFrame = Math.min(BUFFERING_FRAME_FIRST + (int) (bufferingPercentage * 13.0F), BUFFERING_FRAME_LAST);
					_stateAnimation.gotoAndStop(currentFrame);
				}
				else {
					// A percentage of 0 loops the whole buffering range instead of holding one
					// frame.
					try {
						_stateAnimation.stop();
						_stateAnimation.setSectionBounds(BUFFERING_FRAME_FIRST, BUFFERING_FRAME_LAST);
						_stateAnimation.gotoAndPlay(BUFFERING_FRAME_FIRST);
					}
					catch (Exception ignored) {
					}
				}
				break;
			}
			case STOPPED: {
				_stateAnimation.gotoAndStop(PAUSED_FRAME);
				break;
			}
			default:
				break;
		}
	}
	
	private void pause() {
		StreamingService.getInstance().pause();
	}

	/**
	 * Streaming alerts cause no change on this pane.
	 */
	@Override
	public void onStreamingAlert(String stationId, String text, String lastFailureInfo, long sessionStartTime, String optionalUrl) {
	}

	/**
	 * Clamps the percentage to 0..100 before scaling it to 0..1. For example 150 becomes 1.0, and
	 * -5 becomes 0, which selects the looping buffering animation.
	 */
	@Override
	public void onStatusChangedNew(Streamer.UiState state, int bufferingPercentage) {
		final Streamer.UiState finalState = state;
		final int finalBufferingPercentage = Math.max(0, Math.min(bufferingPercentage, 100));
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateDisplay(finalState, (float) finalBufferingPercentage / 100);
			}
		});
	}

    @Override
    public void onFavoritesListSet() {
    	// All three favorites list callbacks end in the same posted button refresh.
    	postFavoritesButtonUpdate();
    }

    @Override
	public void onFavoritesListStationAdded(Station station) {
    	postFavoritesButtonUpdate();
    }

    @Override
    public void onFavoritesListStationRemoved(Station station) {
    	postFavoritesButtonUpdate();
    }

    private void postFavoritesButtonUpdate() {
	   // The update is skipped if the fragment has been detached when the post runs.
	   getView().post(new Runnable() { 
		   public void run() { 
			   if (getActivity() != null) {
				   updateFavoriteButton();
			   }
		   }
	   });
    }

    /**
     * With no station, the button shows the add icon and is disabled. Otherwise the icon reflects
     * whether the station is already a favorite.
     */
    private void updateFavoriteButton() {
        if (_favButton != null) {
            if (_currentStation != null) {
                boolean fav = User.getInstance().getFavoritesList().isFavorite(_currentStation);
                _favButton.setImageResource(fav ? R.drawable.player_button_fav_remove : R.drawable.player_button_fav_add);
                _favButton.setEnabled(true);
            } else {
                _favButton.setImageResource(R.drawable.player_button_fav_add);
                _favButton.setEnabled(false);
            }
        }
    }

	@Override
	public void onSleepTimerStarted() {
		// Both sleep timer callbacks post the same indicator refresh, guarded against a detached
		// fragment.
		postSleepTimerUpdate();
		
	}
	@Override
	public void onSleepTimerStopped() {
		postSleepTimerUpdate();		
	}
	
	private void postSleepTimerUpdate() {
		getView().post(new Runnable() {
			public void run() {
				if (getActivity() != null) {
					updateSleepTimerIndication();
				}
			}
		});
	}

	/**
	 * The remaining pane callbacks need no action on this pane.
	 */
	@Override
	public void onPaneShown(Pane pane) {		
	}

	@Override
	public void onPaneHidden(Pane pane) {
	}

	@Override
	public void onPaneHideRequest(Pane pane) {
	}

	@Override
	public void onPaneShowRequest(Pane pane) {
	}

	@Override
	public void onPaneSwitchRequest(Pane pane, NavigationBar.NavOption navOption) {
	}

	/**
	 * Returns true when the back press was used to ask to leave playlist mode, and false
	 * otherwise.
	 */
	public boolean onBackPressed() {
		if (_playlistMode) {
			toggleMode();
			return true;
		}
		return false;	
	}
	
	/**
	 * Each typewriter calls this as it finishes. onFinishedTyping is sent only when none of the
	 * station or song typewriters is still typing. _songName is null in layouts without the song
	 * details drawer. Any Throwable is logged so that an error does not propagate into the
	 * typewriter.
	 */
	@Override
	public void onTypewriterEnd(Typewriter t) {
		try {
			if (modeListener == null) {
				return;
			}
			if (_stationName == null) {
				return;
			}
			if (_stationName.isTyping() || _stationDetails.isTyping()) {
				return;
			}
			if ((_songName != null) && (_songName.isTyping() || _songDetails.isTyping())) {
				return;
			}
			modeListener.onFinishedTyping();
		} catch (Throwable e) {
			Logger.logE("PlayerPane.onTypewriterEnd failed.", e);
		}
	}

    /**
     * Used only as the two states of column1Mode: true while the first column still takes buttons.
     */
    private static final boolean BUTTON_VISIBLE = true;
    private static final boolean BUTTON_HIDDEN = false;

    /**
     * Lays the visible buttons out as two columns in a RelativeLayout. column1 sits against the
     * right edge and column2 to its left. Within a column, each button is placed above the next
     * one in the list, and the last is aligned to the parent bottom, so list order runs from top
     * to bottom.
     */
    private void reorderSongButtons() {
        ArrayList<ImageButton> column1 = new ArrayList<ImageButton>();
        ArrayList<ImageButton> column2 = new ArrayList<ImageButton>();

        prepareButtonCols(column1, column2);

        ImageButton last, rightTo;

        for (int i = 0; i < column1.size(); i++) {
            if (i == column1.size() - 1) {
                last = null;
            } else {
                last = column1.get(i + 1);
            }
            setButtonPosition(
                    column1.get(i),
                    last, null);
        }

        for (int i = 0; i < column2.size(); i++) {
            if (i == column2.size() - 1) {
                last = null;
            } else {
                last = column2.get(i + 1);
            }
            // Pairs the second column with the bottom rows of the first, counted from the bottom.
            // With 4 and 2 buttons, i=0 sits left of index 2 and i=1 sits left of index 3, so the
            // two bottom buttons share a row. A longer second column (3 and 4 with an ad) puts
            // its extra top buttons left of index 0.
            rightTo = column1.get(Math.max(0, column1.size() - (column2.size() - i)));

            setButtonPosition(
                    column2.get(i),
                    last, rightTo);
        }
    }

    /**
     * column1 takes up to 5 visible buttons, or 3 while an ad is visible, and the rest go to
     * column2. Hidden buttons have their rules reset to the bottom right. For example, 6 visible
     * buttons with no ad give 5 and 1, and 4 with an ad give 3 and 1.
     */
    private void prepareButtonCols(ArrayList<ImageButton> column1, ArrayList<ImageButton> column2) {
        int btnInColumn = 0;
        // Visible buttons fill the first column until it is full, then the second.
        boolean column1Mode = BUTTON_VISIBLE;

        for (int i = 0; i < SONG_BUTTON_RESOURCES.length; i++) {
            ImageButton btn = (ImageButton) _songButtonsDrawer.findViewById(SONG_BUTTON_RESOURCES[i]);

            if (btn.getVisibility() == View.VISIBLE) {
                if (column1Mode == BUTTON_VISIBLE) {
                    column1.add(btn);
                } else {
                    column2.add(btn);
                }
            } else {
                setButtonPosition(btn, null, null);
            }

            // Recomputed for each button. The switch happens only when the size equals the limit
            // right after an add.
            btnInColumn = isAdVisible() ? 3 : 5;

            if (column1Mode == BUTTON_VISIBLE && column1.size() == btnInColumn) {
                column1Mode = BUTTON_HIDDEN;
            }
        }

        // start: some kind of hacks
        if (column2.size() == 1) {
            // A lone second-column button gets a partner: column1's third button moves to the top
            // of column2. With an ad, 3 and 1 become 2 and 2; with no ad, 5 and 1 become 4 and 2,
            // taking the middle button. column1 holds at least 3 here, because column2 fills only
            // after column1 reaches a limit of 3 or 5.
            column2.add(0, column1.get(2));
            column1.remove(2);
        }
        // end: some kind of hacks
    }

    /**
     * An AdView counts as visible as soon as it exists, whether or not an ad has loaded. The
     * fallback view counts only while it is VISIBLE.
     */
    private boolean isAdVisible() {
        return (_serverAd != null && _serverAd.getVisibility() == View.VISIBLE) || _googleAdView != null;
    }

    /**
     * addRule with a subject of 0 removes that rule, so each branch clears the rule it replaces. A
     * null below puts the button at the parent bottom, otherwise above below. A null rightTo
     * aligns it to the parent right, otherwise to the left of rightTo.
     */
    private void setButtonPosition(final ImageButton btn, ImageButton below,
                                   ImageButton rightTo) {
        RelativeLayout.LayoutParams lp
                = (RelativeLayout.LayoutParams) btn.getLayoutParams();

        if (below == null) {
            lp.addRule(RelativeLayout.ABOVE, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            lp.addRule(RelativeLayout.ABOVE, below.getId());
        }

        if (rightTo == null) {
            lp.addRule(RelativeLayout.LEFT_OF, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.LEFT_OF, rightTo.getId());
        }

        // Needed so the changed rules take effect on the next layout pass.
        btn.requestLayout();
    }

    /**
     * The fallback ad's visibility changes the column limit in prepareButtonCols, so the song
     * buttons are laid out again.
     */
    @Override
    public void onAdUpdate(AdBannerGbaView ad) {
        reorderSongButtons();
    }

}
