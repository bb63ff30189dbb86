/*
 * Connects the app to the Rdio music service, using settings held by the User singleton. It
 * reports whether Rdio is enabled, installed and signed in, and runs OAuth sign-in through a
 * web-view activity whose result must be passed to handleActivityResult. When a playlist item asks
 * to play or add a track, setup must first return true. The track ID is then turned into a track
 * key and short URL, from a cache or a server request, and the track is either opened in the Rdio
 * app or added to a playlist named in the User settings, which is created if it does not exist.
 * The class also fills the list of maps behind a SimpleAdapter of playlists and binds their icons
 * through an image cache.
 */
package com.bralevio.rc.rdio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.bralevio.rc.NobexRadioApplication;
import com.bralevio.rc.R;
import com.bralevio.rc.core.data.PlaylistItemRdioIt;
import com.bralevio.rc.core.global.Analytics;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.server.RdioGetTrackServerRequest;
import com.bralevio.rc.core.server.ServerRequest;
import com.rdio.android.api.OAuth1WebViewActivity;
import com.rdio.android.api.Rdio;
import com.rdio.android.api.RdioListener;

import edu.mit.mobile.android.imagecache.ImageCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The single instance from getInstance is passed as the listener to the Rdio client, to each track
 * server request, and to any caller wanting playlist item actions.
 */
public class RdioManager  implements RdioListener, PlaylistItemRdioIt.Handler, ServerRequest.ChangeListener {

    private final static String LOG_RDIO = "RDIO";

    /**
     * Marks the OAuth sign-in activity result; handleActivityResult ignores and returns false for
     * any other request code.
     */
    private final static int OAUTH_REQUESTCODE = 34101;

    /**
     * Set only in setup's first-time-prompt branch, so followUpFirstTime knows which activity
     * should start sign-in once that prompt is done.
     */
    private Activity _followUpFirstTimeActivity;

    /**
     * Cached result of a track lookup: the key is used for playlist adds and analytics, and the
     * short URL is what playTrack opens.
     */
    private class TrackInfo {
        private final String _key;
        private final String _shortUrl;

        public TrackInfo(String key, String shortUrl) {
            _key = key;
            _shortUrl = shortUrl;
        }

        public String getKey() { return _key; }
        public String getShortUrl() { return _shortUrl; }

        public String toString() {
            return "{key=" + _key + " shortUrl=" + _shortUrl + "}";
        }
    }

    /**
     * Binds only the icon column of each playlist row, loading its URL through the shared image
     * cache and showing the launch icon when there is no image.
     */
    public class PlaylistItemViewBinder implements SimpleAdapter.ViewBinder, ImageCache.OnImageLoadListener {
        private int _iconID;
        private ImageCache _imageCache;
        /**
         * Maps each pending image-load id to the ImageView waiting for it; the same Integer is
         * stored as that view's tag.
         */
        private Map<Integer, ImageView> _imageViews = new HashMap<Integer, ImageView>();

        public PlaylistItemViewBinder(Context context, int iconID) {
            _iconID = iconID;

            // Registering here means onImageLoaded receives every load the cache completes; ids
            // not in _imageViews are ignored there.
            _imageCache = ImageCache.getInstance(context);
            _imageCache.registerOnImageLoadListener(this);
        }

        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            // Returning true tells SimpleAdapter this view is handled; false lets it do its
            // default text binding for the name and description columns.
            boolean rc = false;
            if (view.getId() == _iconID) {
                ImageView imageView = (ImageView)view;
                String url = (String)data;
                Log.d(LOG_RDIO, "setViewValue url=" + url);
                if (url != null) {
                    setViewValueFromUrl(imageView, url);
                } else {
                    // A row with no icon URL gets the launch icon so a recycled view never keeps
                    // another playlist's image.
                    imageView.setImageResource(R.drawable.launch_icon);
                }
                rc = true;
            }
            return rc;
        }

        private void setViewValueFromUrl(ImageView imageView, String url) {
            // List rows are reused, so the view may still be waiting on an earlier load; dropping
            // its old id means a late result for that image finds no view.
            Object tag = imageView.getTag();
            if (tag != null) {
                Integer viewTag = (Integer)tag;
                _imageViews.remove(viewTag);
            }
            // The id is one more than getNewID returns and is used both as the view tag and as the
            // load id, which is how onImageLoaded finds this view again.
            int id = _imageCache.getNewID() + 1;
            Integer viewTag = new Integer(id);
            imageView.setTag(viewTag);
            _imageViews.put(viewTag, imageView);
            try {
                // Asks for a 200 by 200 image; a non-null result is shown at once, otherwise the
                // placeholder stays until onImageLoaded brings an image for this id.
                Drawable imageDrawable = _imageCache.loadImage(id, Uri.parse(url), 200, 200);
                if (imageDrawable != null) {
                    imageView.setImageDrawable(imageDrawable);
                } else {
                    imageView.setImageResource(R.drawable.launch_icon);
                }
            } catch (IOException e) {
                // A failed load also falls back to the launch icon.
                imageView.setImageResource(R.drawable.launch_icon);
            }
        }

        @Override
        public void onImageLoaded(int id, Uri imageUri, Drawable image) {
            Log.d(LOG_RDIO, "onImageLoaded id=" + id);
            Integer viewTag = new Integer(id);
            // A view rebound since the load began had its old id removed, so this lookup returns
            // null and the image is dropped.
            ImageView view = _imageViews.get(viewTag);
            Log.d(LOG_RDIO, "onImageLoaded found view=" + view);
            if (view != null) {
                view.setImageDrawable(image);
            }
        }
    }

    /**
     * Stays null when Rdio was not enabled at construction; the Api calls are still given whatever
     * this holds.
     */
    private Rdio _rdio;
    /**
     * Track lookups keyed by Rdio ID; entries are added after each successful server response and
     * never removed here.
     */
    private Map<String, TrackInfo> _trackInfo = new HashMap<String, TrackInfo>();
    /**
     * Only the most recently sent lookup; onRequestPhaseChange ignores results from any other
     * request.
     */
    private RdioGetTrackServerRequest _currentGetTrackRequest;
    /**
     * Fetched once through ApiCurrentUser and sent with each track lookup; signOut clears it so
     * the next lookup fetches it again.
     */
    private String _currentUserStreamRegion;
    /**
     * Activity and verb of the pending lookup, kept so the server callback knows where and what to
     * do; a later tap overwrites both.
     */
    private Activity _trackActivity;
    private PlaylistItemRdioIt.Verb _trackVerb;
    SimpleAdapter _playlistsAdapter;
    /**
     * The same list instance backs _playlistsAdapter, so changes show after notifyDataSetChanged.
     */
    List<HashMap<String, String>> _playlistMaps = new ArrayList<HashMap<String, String>>();
    ProgressDialog _progressDialog;

    //
    // Singleton
    private static RdioManager _instance = null;

    /**
     * The Rdio client is created only when Rdio is enabled. Otherwise _rdio stays null, which
     * signOut and handleActivityResult check for. Stored tokens restore an earlier session, and its
     * playlists are loaded.
     */
    private RdioManager() {
        if (isRdioEnabled()) {
            User user = User.getInstance();
            String rdioAPIKey = user.getRdioAPIKey();
            String rdioAPISecret = user.getRdioAPISecret();
            String rdioAccessToken = user.getRdioAccessToken();
            String rdioAccessSecret = user.getRdioAccessSecret();
            // Stored tokens may be null; the application context and this listener let
            // onRdioAuthorised receive tokens from the client.
            _rdio = new Rdio(rdioAPIKey, rdioAPISecret, rdioAccessToken, rdioAccessSecret, NobexRadioApplication.getInstance(), this);
            if (isUserSignedIn()) {
                // User already signed in to Rdio so initialise the playlist data
                initPlaylists();
            }
        }
    };

    public static RdioManager getInstance() {
        // Created lazily and once, so isRdioEnabled is consulted only on this first call.
        if (_instance == null) {
            _instance = new RdioManager();
        }
        return _instance;
    }

    //
    // Public
    public boolean isRdioEnabled() {
        boolean enabled = false;
        User user = User.getInstance();
        if (user == null) {
            Log.d(LOG_RDIO, "isRdioEnabled no user");
        } else {
            // Enabled needs the flag and both the API key and secret to be non-null.
            enabled = (user.getRdioEnabled() && (user.getRdioAPIKey() != null) && (user.getRdioAPISecret() != null));
            Log.d(LOG_RDIO, "isRdioEnabled enabled=" + enabled);
        }
        return enabled;
    }

    public boolean isRdioInstalled() {
        boolean installed = false;
        User user = User.getInstance();
        if (user == null) {
            Log.d(LOG_RDIO, "isRdioInstalled no user");
        } else {
            String packageName = user.getRdioPackageName();
            Log.d(LOG_RDIO, "isRdioInstalled Package Name: " + packageName );

            if (packageName == null) {
                Log.d(LOG_RDIO, "isRdioInstalled no packageName");
            } else {
                PackageManager packageManager = NobexRadioApplication.getInstance().getPackageManager();
                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher activity, and both count as not installed.
                Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    installed = true;
                }
                Log.d(LOG_RDIO, "isRdioInstalled installed=" + installed );
             }
        }
        return installed;
    }

    public void installRdio(Activity activity) {
        Log.d(LOG_RDIO, "installRdio");
        User user = User.getInstance();
        if (user == null) {
            Log.d(LOG_RDIO, "installRdio no user");
        } else {
            String url = user.getRdioInstallLink();
            Log.d(LOG_RDIO, "installRdio installLink=" + url);
            // Any exception from parsing the link or starting the viewer, including no app to
            // handle it, is swallowed and nothing happens.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    public boolean isUserSignedIn() {
        boolean rc = false;
        User user = User.getInstance();
        if (user == null) {
            Log.d(LOG_RDIO, "isUserSignedIn no user");
        } else {
            String rdioAccessToken = user.getRdioAccessToken();
            String rdioAccessSecret = user.getRdioAccessSecret();
            // Signed in means both stored token parts are non-null; they are not checked with the
            // server.
            rc = ((rdioAccessToken != null) && (rdioAccessSecret != null));
            Log.d(LOG_RDIO, "isUserSignedIn signedIn=" + rc);
        }
        return rc;
    }

    public void signIn(Activity activity) {
        User user = User.getInstance();
        if (user == null) {
            Log.d(LOG_RDIO, "signIn no user");
        } else {
            String rdioAPIKey = user.getRdioAPIKey();
            String rdioAPISecret = user.getRdioAPISecret();
            Intent intent = new Intent(activity, OAuth1WebViewActivity.class);
            // Consumer key and secret are passed as the extras the OAuth web-view activity reads.
            intent.putExtra("consumerKey", rdioAPIKey);
            intent.putExtra("consumerSecret", rdioAPISecret);

            // The result comes back through the host activity's onActivityResult into
            // handleActivityResult.
            activity.startActivityForResult(intent, OAUTH_REQUESTCODE);
        }
   }

    /**
     * Clears the tokens both in User storage and on the client, and clears the stream region so
     * the next lookup fetches the current user again.
     */
    public void signOut() {
        Analytics.logEventRdioSignout();
        User user = User.getInstance();
        if (user != null) {
            user.setRdioAccessTokenAndSecret(null, null);
        }
        if (_rdio != null) {
            _rdio.setTokenAndSecret(null, null);
        }
        _currentUserStreamRegion = null;
    }

    /**
     * Returns true for any result with the OAuth request code so the caller can stop there. On
     * success the new token and secret are set on the client only, and are dropped if _rdio is
     * null.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean rc = false;
        if (requestCode == OAUTH_REQUESTCODE) {
            Log.d(LOG_RDIO, "handleActivityResult resultCode=" + resultCode);
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Analytics.logEventRdioSignInOK();
                    String token = data.getStringExtra("token");
                    String tokenSecret = data.getStringExtra("tokenSecret");
                    if (_rdio != null) {
                        _rdio.setTokenAndSecret(token, tokenSecret);
                    }
                } else {
                    Log.d(LOG_RDIO, "handleActivityResult OK: No additional data");
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (data != null) {
                    Analytics.logEventRdioSignInFailed();
                    String errorCode = data.getStringExtra("errorCode");
                    String errorDescription = data.getStringExtra("errorDescription");
                    Log.d(LOG_RDIO, "handleActivityResult CANCELED: " + errorCode + " - " + errorDescription);
                } else {
                    Analytics.logEventRdioSignInCancel();
                    Log.d(LOG_RDIO, "handleActivityResult CANCELED: No additional data");
                }
                Toast.makeText(NobexRadioApplication.getInstance(), Localization.getString("LABEL_RDIOSIGNINCANCELLED"), Toast.LENGTH_SHORT).show();
            }
            rc = true;
        }
        return rc;
    }

    /**
     * Checks run in a fixed order and only the last returns true. Example: installed, prompt
     * already shown, no tokens, so signIn starts and false is returned. The caller's action is not
     * resumed, so the user acts again once signed in.
     */
    public boolean setup(Activity activity) {
        boolean setupComplete = false;
        User user = User.getInstance();
        if (user == null) {
            Log.d(LOG_RDIO, "setup no user");
        } else {
            // Rdio not installed?
            if (!isRdioInstalled()) {
                Analytics.logEventRdioInstallPrompt();
                Intent intent = new Intent(activity, RdioInstallPromptActivity.class);
                activity.startActivity(intent);
                // The prompt flag is also set here, so after installing Rdio the next setup skips
                // the first-time prompt and goes straight to sign-in.
                user.setRdioPromptShown(true);
            } else if (!user.getRdioPromptShown()) {
                // If the user hasn't seen this prompt at any time previously in time then put
                // up a message about how they have to sign in
                _followUpFirstTimeActivity = activity;
                Analytics.logEventRdioFirstTimePrompt();
                Intent intent = new Intent(activity, RdioFirstTimePromptActivity.class);
                activity.startActivity(intent);
                user.setRdioPromptShown(true);
            } else if (!isUserSignedIn()) {
                // User needs to sign in
                signIn(activity);
            } else {
                // All good
                setupComplete = true;
            }
        }
        return setupComplete;
    }

    public void followUpFirstTime() {
        // Does nothing if setup never showed the first-time prompt or the user has signed in
        // since.
        if ((_followUpFirstTimeActivity != null) && !isUserSignedIn()) {
            signIn(_followUpFirstTimeActivity);
        }
    }

    private void openRdio(Activity activity, String link) {
        Log.d(LOG_RDIO, "openRdio link=" + link);
        if (link.startsWith("http://")) {
            try {
                try {
                    String rdioUrl = "rdio://" + link.substring("http://".length());
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rdioUrl));
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // With no app for that scheme, the original http link opens in whatever
                    // handles web links.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    activity.startActivity(intent);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Called either from a cache hit or after a server lookup, so it dismisses any lookup dialog
     * before opening the track; a null or empty short URL gives a not-available toast.
     */
    private void playTrack(Activity activity, TrackInfo track) {
        Log.d(LOG_RDIO, "playTrack track=" + track.toString());
        Analytics.logEventRdioPlayTrack(track.getKey());
        dismissProgressDialog();
        String shortUrl = track.getShortUrl();
        if ((shortUrl != null) && !shortUrl.isEmpty()) {
            openRdio(activity, shortUrl);
        } else {
            Toast.makeText(NobexRadioApplication.getInstance(), Localization.getString("LABEL_TRACK_NA_RDIO"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every exit path, including each asynchronous callback, dismisses the progress dialog, so a
     * lookup dialog shown by onInvokeAction always ends here or in playTrack.
     */
    private void addTrackToPlaylist(Activity activity, TrackInfo track) {
        Log.d(LOG_RDIO, "addTrackToPlaylist track=" + track.toString());
        Analytics.logEventRdioAddTrack(track.getKey());
        User user = User.getInstance();
        if (user == null) {
            Log.d(LOG_RDIO, "addTrackToPlaylist no user");
            dismissProgressDialog();
        } else {
            final String nobexPlaylistName = user.getRdioNobexPlaylistName();
            final String nobexPlaylistDescription = user.getRdioNobexPlaylistDescription();
            final boolean nobexPlaylistIsPublished = user.getRdioNobexPlaylistIsPublished();
            if ((nobexPlaylistName == null) || (nobexPlaylistDescription == null)) {
                Log.d(LOG_RDIO, "addTrackToPlaylist no Nobex playlist name or description");
                dismissProgressDialog();
            } else {
                final String trackKey = track.getKey();
                if ((trackKey == null) || trackKey.isEmpty()) {
                    dismissProgressDialog();
                    Toast.makeText(NobexRadioApplication.getInstance(), Localization.getString("LABEL_TRACK_NA_RDIO"), Toast.LENGTH_SHORT).show();
                } else {
                    // A successful lookup with a null key means no playlist has that name yet.
                    ApiGetPlaylistByName.invoke(_rdio, nobexPlaylistName, new ApiGetPlaylistByName.ResultListener() {
                        @Override
                        public void onResult(boolean rc, String playlistKey) {
                            if (rc) {
                                Log.d(LOG_RDIO, "addTrackToPlaylist ApiGetPlaylistByName onResult key=" + playlistKey);
                                if (playlistKey == null) {
                                    // The call succeeded but there wasn't a playlist of the name we requested so create one and add
                                    // this single track
                                    ApiCreatePlaylist.invoke(_rdio, nobexPlaylistName, nobexPlaylistDescription, nobexPlaylistIsPublished, trackKey, new ApiCreatePlaylist.ResultListener() {
                                        @Override
                                        public void onResult(boolean rc, String newPlaylistKey) {
                                            Log.d(LOG_RDIO, "addTrackToPlaylist ApiCreatePlaylist onResult rc=" + rc + " key=" + newPlaylistKey);
                                            dismissProgressDialog();
                                            if (rc) {
                                                // Reloads the whole list so the new playlist appears
                                                // at the top; adding to an existing playlist leaves
                                                // the list as it is.
                                                initPlaylists();
                                                Toast.makeText(NobexRadioApplication.getInstance(), Localization.getString("LABEL_TRACK_ADDED_OK"), Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(NobexRadioApplication.getInstance(), Localization.getString("LABEL_TARCK_ADDED_FAILED"), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                   });
                                } else {
                                    // The playlist already exists so add this track to it
                                    ApiAddToPlaylist.invoke(_rdio, playlistKey, trackKey, new ApiAddToPlaylist.ResultListener() {
                                        @Override
                                        public void onResult(boolean rc) {
                                            Log.d(LOG_RDIO, "addToPlaylist ApiAddToPlaylist onResult rc=" +rc);
                                            dismissProgressDialog();
                                            if (rc) {
                                                Toast.makeText(NobexRadioApplication.getInstance(), Localization.getString("LABEL_TRACK_ADDED_OK"), Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(NobexRadioApplication.getInstance(), Localization.getString("LABEL_TARCK_ADDED_FAILED"), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            } else {
                                dismissProgressDialog();
                                Toast.makeText(NobexRadioApplication.getInstance(), Localization.getString("LABEL_TARCK_ADDED_FAILED"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Empties the list, then starts asynchronous fetches: the named playlist goes in at the top
     * and each key from getRdioPlaylistKeys is sorted in by name. Results can arrive in any order,
     * which is why each insert picks its own position. With no name or description the list stays
     * empty, the extra keys included.
     */
    private void initPlaylists() {
        clearPlaylists();
        User user = User.getInstance();
        if (user == null) {
            Log.d(LOG_RDIO, "initPlaylists no user");
        } else {
            final String nobexPlaylistName = user.getRdioNobexPlaylistName();
            final String nobexPlaylistDescription = user.getRdioNobexPlaylistDescription();
            if ((nobexPlaylistName != null) && (nobexPlaylistDescription != null)) {
                ApiGetPlaylistByName.invoke(_rdio, nobexPlaylistName, new ApiGetPlaylistByName.ResultListener() {
                    @Override
                    public void onResult(boolean rc, String playlistKey) {
                        if (rc) {
                            Log.d(LOG_RDIO, "initPlaylists ApiGetPlaylistByName onResult key=" + playlistKey);
                            if (playlistKey != null) {
                                // We have a valid key so let's do a get playlist for it
                                fetchPlaylistData(playlistKey, true);
                            }
                        }
                    }
                });
                String[] keys = user.getRdioPlaylistKeys();
                if (keys != null) {
                    for (String key : keys) {
                        fetchPlaylistData(key, false);
                    }
                }
            } else {
                Log.d(LOG_RDIO, "initPlaylists no Nobex playlist name or description");
            }
        }
    }

    /**
     * Fetches one playlist by key and adds it only when the call succeeds; the callback's own key,
     * not the argument, is stored.
     */
    private void fetchPlaylistData(String key, final boolean atTop) {
        ApiGetPlaylistByKey.invoke(_rdio, key, new ApiGetPlaylistByKey.ResultListener() {
            @Override
            public void onResult(boolean rc, String key, String name, String description, String shortUrl, String icon) {
                if (rc) {
                    Log.d(LOG_RDIO, "fetchPlaylistData ApiGetPlaylistByKey onResult name=" + name + " description=" + description);
                    addToPlaylists(key, name, description, shortUrl, icon, atTop);
                }
            }
        });
    }

    private void clearPlaylists() {
        _playlistMaps.clear();
        if (_playlistsAdapter != null) {
            _playlistsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * icon, name and description are the adapter's from columns; key and shortUrl serve clicks,
     * and atTop, held as the string 1 or 0, drives ordering.
     */
    private void addToPlaylists(String key, String name, String description, String shortUrl, String icon, boolean atTop) {
        HashMap<String, String> playlistMap = new HashMap<String, String>();
        playlistMap.put("key", key);
        playlistMap.put("name", name);
        playlistMap.put("description", description);
        playlistMap.put("shortUrl", shortUrl);
        playlistMap.put("icon", icon);
        playlistMap.put("atTop", atTop ? "1" : "0");
        // A top entry always goes first, ahead of any entry already there.
        if (atTop) {
            _playlistMaps.add(0, playlistMap);
        } else {
            int position = calculatePlaylistPosition(name);
            _playlistMaps.add(position, playlistMap);
        }
        if (_playlistsAdapter != null) {
            _playlistsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the index of the first non-top entry whose name sorts after the new one ignoring
     * case, or the end. Example: [top, beta, Delta] with Charlie gives 2, since the top entry is
     * skipped, charlie is after beta and before delta; zed gives 3. Equal names compare as 0, so
     * the new entry goes after them.
     */
    private int calculatePlaylistPosition(String name) {
        int i = 0;
        boolean found = false;
        for (i = 0; i < _playlistMaps.size(); i++) {
            HashMap<String, String> map = _playlistMaps.get(i);
            if (map.get("atTop").equals("0")) {
                found = (name.toLowerCase().compareTo(map.get("name").toLowerCase()) < 0);
                if (found) {
                    break;
                }
            }
        }
        int position = 0;
        if (found) {
            position = i;
        } else {
            position = _playlistMaps.size();
        }
        return position;
    }

    /**
     * The adapter is built once; later calls return it unchanged whatever IDs they pass.
     */
    public ListAdapter getPlaylistsAdapter(ListView list, int itemID, int iconID, int nameID, int descriptionID) {
        if (_playlistsAdapter == null) {
            String[] from = { "icon", "name", "description" };
            int[] to = { iconID, nameID, descriptionID };
            _playlistsAdapter = new SimpleAdapter(NobexRadioApplication.getInstance(), _playlistMaps, itemID, from, to);
            _playlistsAdapter.setViewBinder(new PlaylistItemViewBinder(NobexRadioApplication.getInstance(), iconID));
        }
        return _playlistsAdapter;
    }

    public void onPlaylistItemClick(Activity activity, int position) {
        Log.d(LOG_RDIO, "onPlaylistItemClick position=" + position + " size=" + _playlistMaps.size());
        // A position at or past the end of the list is ignored.
        if (position < _playlistMaps.size()) {
            HashMap<String, String> map = _playlistMaps.get(position);
            Analytics.logEventRdioPlayPlaylist(map.get("key"));
            String shortUrl = map.get("shortUrl");
            openRdio(activity, shortUrl);
        }
    }

    //
    // From RdioListener
    //
    @Override
    public void onRdioReadyForPlayback() {
    }

    @Override
    public void onRdioUserPlayingElsewhere() {
    }

    @Override
    public void onRdioAuthorised(String accessToken, String accessSecret) {
        // Stores the new tokens, then loads playlists only if both are non-null, which
        // isUserSignedIn checks.
        User user = User.getInstance();
        if (user != null) {
            user.setRdioAccessTokenAndSecret(accessToken, accessSecret);
        }
        if (isUserSignedIn()) {
            initPlaylists();
        }
    }

    //
    // From PlaylistItemRdioIt.Handler
    //
    @Override
    public void onInvokeAction(Activity activity, PlaylistItemRdioIt item) {
        // Acts only when setup returns true; otherwise setup has started a prompt or sign-in and
        // this tap is dropped. A cached track runs at once with no dialog.
        if (setup(activity)) {
            final String rdioID = item.getRdioID();
            final PlaylistItemRdioIt.Verb verb = item.getVerb();
            Log.d(LOG_RDIO, "onInvokeAction rdioID=" + rdioID);
            TrackInfo track = _trackInfo.get(rdioID);
            if (track != null) {
                Log.d(LOG_RDIO, "TrackInfo in cache");
                if (verb == PlaylistItemRdioIt.Verb.PLAY) {
                    playTrack(activity, track);
                } else if (verb == PlaylistItemRdioIt.Verb.ADD) {
                    addTrackToPlaylist(activity, track);
                }
            } else {
                Log.d(LOG_RDIO, "TrackInfo not in cache - requesting from server");
                // Only one pending lookup is tracked; a second tap before the first finishes takes
                // over the activity, verb and dialog.
                _trackActivity = activity;
                _trackVerb = verb;
                showProgressDialog(_trackActivity, Localization.getString("LABEL_GATHERING_TRACK_DETAILS"));
                // The stream region is needed for the lookup, so on the first lookup after
                // construction or signOut the current user is fetched first.
                if (_currentUserStreamRegion == null) {
                    ApiCurrentUser.invoke(_rdio, new ApiCurrentUser.ResultListener() {
                        @Override
                        public void onResult(boolean didInvoke, String streamRegion) {
                            if (didInvoke) {
                                Log.d(LOG_RDIO, "onInvokeAction ApiCurrentUser onResult streamRegion=" + streamRegion);
                                _currentUserStreamRegion = streamRegion;
                                getTrackFromServer(rdioID);
                            } else {
                                // A failed current-user call just closes the dialog, with no
                                // message.
                                dismissProgressDialog();
                            }
                        }
                    });
                } else {
                    getTrackFromServer(rdioID);
                }
            }
        }
    }

    private void getTrackFromServer(String rdioID) {
        // Replacing the current request makes any earlier request's result be ignored when it
        // arrives.
        _currentGetTrackRequest = new RdioGetTrackServerRequest(rdioID, _currentUserStreamRegion);
        _currentGetTrackRequest.addChangeListener(this);
        _currentGetTrackRequest.send();
    }

    private void showProgressDialog(Activity activity, String message) {
        // Closes any earlier dialog first so only one is tracked in _progressDialog.
        dismissProgressDialog();
        _progressDialog = new ProgressDialog(activity);
        _progressDialog.setMessage(message);
        _progressDialog.show();
    }

    private void dismissProgressDialog() {
        // Safe to call when no dialog exists or it is already closed.
        if ((_progressDialog != null) && _progressDialog.isShowing()) {
            _progressDialog.dismiss();
        }
    }

    //
    // From ServerRequest.ChangeListener
    //
    @Override
    public void onRequestPhaseChange(final ServerRequest request) {
        // Only the DONE phase matters; the rest runs on the activity's UI thread because it shows
        // toasts and dialogs and may start activities.
        if (request.getPhase() == ServerRequest.Phase.DONE) {
            _trackActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Compares by identity, so a request superseded by a later tap is ignored.
                    if (request == _currentGetTrackRequest) {
                        ServerRequest.Result rc = _currentGetTrackRequest.getResult();
                        if (rc == ServerRequest.Result.RESPONSE) {
                            TrackInfo track = new TrackInfo(_currentGetTrackRequest.getKey(), _currentGetTrackRequest.getShortUrl());
                            // Cached under the request's Rdio ID even when the short URL is empty,
                            // so later taps skip the server.
                            _trackInfo.put(_currentGetTrackRequest.getRdioID(), track);
                            if (_trackVerb == PlaylistItemRdioIt.Verb.PLAY) {
                                playTrack(_trackActivity, track);
                            } else if (_trackVerb == PlaylistItemRdioIt.Verb.ADD) {
                                addTrackToPlaylist(_trackActivity, track);
                            } else {
                                // Any other verb only closes the dialog.
                                dismissProgressDialog();
                            }
                        } else {
                            // Every result other than RESPONSE is shown as a connection failure.
                            dismissProgressDialog();
                            Toast.makeText(NobexRadioApplication.getInstance(), Localization.getString("CONN_STATUS_FAILED"), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

}
