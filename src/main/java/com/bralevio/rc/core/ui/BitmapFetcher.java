/*
 * Loads station and playlist-item artwork away from the UI thread. A fetch call builds a Request,
 * files it under its Activity in _requests and asks the image database for bytes, which arrive at
 * once or later through the GetImageListener callbacks. Arrived requests are posted to a Handler
 * on this thread's Looper, where process builds a framed or ratio-scaled bitmap, caches it in
 * memory as PNG and passes it to onRequestDone. A result reaches its listener only while its
 * Activity is the one last passed to resume; otherwise it is kept, marked done, until that
 * Activity resumes. A request stays alive only while it is listed in _requests, which
 * destroyActivity and cancelPlaylistItemRequests remove from and which each later step checks
 * through isRequestCanceled.
 */
package com.bralevio.rc.core.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bralevio.rc.core.data.PlaylistItem;
import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.data.db.DatabaseHandler;
import com.bralevio.rc.core.data.db.ImagesHandler;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.server.ItemImage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BitmapFetcher extends Thread {

	/**
	 * Counter of bitmaps: onNewBitmap adds one and recycle subtracts one.
	 */
	public static int BMP_COUNT = 0;

	/**
	 * Message codes handled in run: 1 processes an arrived request, 2 runs processResume.
	 */
	private static final int MESSAGE_ON_BYTES_ARRIVED = 1;
	private static final int MESSAGE_RESUME = 2;

	/**
	 * Built lazily by getInstance and cleared by shutdown, after which the next getInstance starts
	 * a new fetcher thread.
	 */
	private static BitmapFetcher _instance;

	/**
	 * Guards handler creation against resume, so a resume call either finds the handler or sets
	 * _performResume before run reads it.
	 */
	private Lock _handlerLock;
	/**
	 * Volatile so the constructor's wait loop sees the handler written by the fetcher thread.
	 */
	private volatile Handler _handler;
	/**
	 * Set by resume when the handler does not exist yet; run then performs that resume once.
	 */
	private boolean _performResume;

	/**
	 * The Activity last passed to resume, cleared by pause; results for any other Activity are
	 * held until it resumes.
	 */
	private Activity _activity;

	private Lock _requestsLock;
	/**
	 * Pending requests for each Activity; a request missing from its Activity's list counts as
	 * canceled.
	 */
	private Map<Activity, List<Request>> _requests;

	public BitmapFetcher(){
		super("BitmapFetcher");

		_requestsLock = new ReentrantLock();
		_requests = new HashMap<Activity, List<Request>>();
		_handlerLock  = new ReentrantLock();
		_performResume = false;

		// The thread starts here and creates the handler in run; waiting for it lets a fetch whose
		// image is already cached post to it at once.
		start();
		while (_handler == null) Thread.yield();
	}

	public static BitmapFetcher getInstance(){
		if(_instance == null){
			_instance = new BitmapFetcher();
		}
		return _instance;
	}

	/**
	 * Quitting the Looper ends run and the thread; messages still queued are discarded, so their
	 * listeners are never called.
	 */
	public static void shutdown() {
		if (_instance != null) {
			_instance._handler.getLooper().quit();
			_instance = null;
		}
	}

	@Override
	public void run() {
		// The Handler created below binds to this Looper, so process and processResume always run
		// on the fetcher thread.
		Looper.prepare();

		_handlerLock.lock();
		try {
			_handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {

					switch(msg.what){
						case MESSAGE_ON_BYTES_ARRIVED:
							((Request)msg.obj).process();
							break;
						case MESSAGE_RESUME:
							processResume();
							break;
						default:
							Logger.logE("BF: Unknown msg what: " + msg.what);
					}
				}
			};

			// Performs a resume that arrived before the handler existed, still under _handlerLock
			// so it cannot race with resume.
			if(_performResume){
				_performResume = false;
				processResume();
			}
		} finally {
			_handlerLock.unlock();
		}
		// Handles messages here until shutdown quits the Looper.
		Looper.loop();
	}

	/**
	 * Skips posting a request that is already canceled; process checks again because a cancel can
	 * happen while the message waits in the queue.
	 */
	private void onBytesArrived(Request request){
		if(!isRequestCanceled(request)) {
			Message msg = new Message();
			msg.what = MESSAGE_ON_BYTES_ARRIVED;
			msg.obj = request;

			_handler.sendMessage(msg);
		}
	}

	/**
	 * One image job: the Station or PlaylistItem source, the target width, frame/mask tools or a
	 * height/width ratio, the listener, then the fetched bytes and the built bitmap. done marks a
	 * result kept back for a paused Activity.
	 */
	private class Request implements DatabaseHandler.GetImageListener {
		public Activity activity;
		public Object origin;
		public int width;
		public float hwRatio;
		public BitmapFetcherTools tools;
		public ItemImage image;
		public Object listener;
		public ItemBitmap result;
		public boolean done;
		public int noStretchWidth;

		/**
		 * Frame/mask form: tools are set and hwRatio stays 0, so the bitmap is built by tools and
		 * keyed by its frame resource.
		 */
		public Request(Activity activity, Object origin, int size, int frameResource,
					   int maskRoundPx, int maskSize, Object listener){
			this.activity = activity;
			this.origin = origin;
			this.width = size;

			this.tools = BitmapFetcherTools.get(frameResource, maskRoundPx, maskSize);

			this.listener = listener;
		}

		/**
		 * Ratio form: with no tools, isOK depends on hwRatio being non-zero.
		 */
		public Request(Activity activity, Object origin, int width, float hwRatio, Object listener){
			this.activity = activity;
			this.origin = origin;
			this.width = width;
			this.hwRatio = hwRatio;
			this.listener = listener;
		}

		/**
		 * Stretch-unknown form: keeps both the stretch width and ratio and the no-stretch width
		 * and tools; onImageBytesReady picks one once the image says whether it stretches.
		 */
		public Request(Activity activity, Object origin, Object listener, int stretchWidth,
					   float stretchHwRatio,
					   int noStretchWidth, int noStretchFrameResource,
					   int noStretchMaskRoundPx, int noStretchMaskSize) {
			this.activity = activity;
			this.origin = origin;
			this.width = stretchWidth;
			this.hwRatio = stretchHwRatio;
			this.noStretchWidth = noStretchWidth;

			this.tools = BitmapFetcherTools.get(noStretchFrameResource, noStretchMaskRoundPx, noStretchMaskSize);

			this.listener = listener;
		}

		/**
		 * A request with neither tools nor a non-zero ratio cannot be sized, so addRequest never
		 * lists or fetches it; e.g. the ratio form with hwRatio 0 returns false.
		 */
		public boolean isOK(){
			return tools != null || hwRatio != 0;
		}

		/**
		 * Used for each request of a destroyed Activity; only an already-built result is passed to
		 * recycle.
		 */
		public void destroy(){
			if(result != null){
				recycle("BITMAP FETCHER", result.getBitmap());
				result = null;
			}
		}

		/**
		 * Either branch can return bytes at once, and then onImageBytesReady runs on the caller's
		 * thread before fetch returns; otherwise this request is called back later. Other origin
		 * types fetch nothing.
		 */
		public void fetch(){
			if(origin instanceof Station){
				ItemImage image = DatabaseHandler.getImagesHandler().registerForStationItemImage(((Station)origin).getID(), this);
				if(image != null)
					onImageBytesReady(image);

			}
			else if(origin instanceof PlaylistItem){
				ItemImage image = ((PlaylistItem)origin).fetchImage(this);
				if(image != null)
					onImageBytesReady(image);
			}

		}

		@Override
		public void onImageBytesReady(ItemImage image) {
			this.image = image;

			// Only the stretch-unknown form has noStretchWidth above 0. A stretchable image drops
			// tools and is scaled by width and ratio, while a fixed one keeps tools at
			// noStretchWidth; e.g. widths 300 and 120 give 300 by ratio or 120 framed.
			if (noStretchWidth > 0) {
				if (this.image.isStretchable())
					this.tools = null;
				else
					this.width = noStretchWidth;
			}

			onBytesArrived(this);
		}

		@Override
		public void onFailed() {
			// Clearing tools makes process use the width-and-ratio key; with no image, no bitmap
			// is built and the listener receives null.
			this.tools = null;
			onBytesArrived(this);
		}

		@SuppressWarnings("unused")
		@Deprecated
		private String getOriginName(){
			return origin instanceof Station ? "Station " + ((Station)origin).getFormattedLongName() : "Song " + ((PlaylistItem)origin).getTitle();
		}

		/**
		 * Runs on the fetcher thread for each posted request, reusing an in-memory copy for the
		 * same image name when one exists.
		 */
		public void process(){
			// zero. Check the bitmap is still needed
			if(isRequestCanceled(this))
				return;

			// first. Check if a bitmap already exists in memory
			String imageKey;

			// Picks the cache key by how the bitmap is shaped, e.g. width 300 and ratio 1.5f give
			// "300_1.5".
			if (tools != null) {
				imageKey = getImageKeyFromFrame(tools.frameResource);
			} else {
				imageKey = getImageKeyFromWidthAndHwRatio(width, hwRatio);
			}

			String imageName;

			// Any origin that is not a PlaylistItem is treated as a Station here.
			if(origin instanceof PlaylistItem){
				PlaylistItem i = (PlaylistItem)origin;
				imageName = ImagesHandler.getItemImageName(i.getType(), i.getAuxID(), imageKey);
			}else{
				imageName = ImagesHandler.getStationImageName(((Station)origin).getID(), imageKey);
			}
			ItemImage memoryImage = DatabaseHandler.getImagesHandler().getItemImageFromMemory(imageName);

			// second. If no bitmap in memory - use the fetched bytes to construct a bitmap
			ItemBitmap itemBitmap = null;

			// Without a cached copy, missing or empty fetched bytes give no bitmap; otherwise the
			// bytes are shaped by tools or by ratio.
			if(memoryImage == null){
				if(this.image != null && this.image.getBytes().length == 0){
					itemBitmap = null;
				}else if(this.image == null){
					itemBitmap = null;
				}
				else if (tools != null) {
					itemBitmap = new ItemBitmap(tools.prepareBitmap(this.image.getBytes(),
							width), this.image.isStretchable());
				} else {
					itemBitmap = new ItemBitmap(BitmapFetcherTools.prepareBitmapByHwRatio(this.image.getBytes(),
							width, hwRatio), this.image.isStretchable());
				}

			}else{
				// A cached copy is already shaped, so it is decoded without density scaling; empty
				// cached bytes leave itemBitmap null.
				if(memoryImage.getBytes().length > 0) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inScaled = false;
					itemBitmap = new ItemBitmap(decodeFrom(memoryImage.getBytes(), options),
							memoryImage.isStretchable());
				}
			}

			// Cache the bitmap as PNG bytes, or null if there is no bitmap
			ItemImage image = itemBitmap != null && itemBitmap.getBitmap() != null
					? new ItemImage(bitmapToBytes(itemBitmap.getBitmap()),
					itemBitmap.isStretchable())
					: null;

			// Also called with null when no bitmap was made, and the listener path still runs with
			// a null result.
			DatabaseHandler.getImagesHandler().saveItemImageToMemory(imageName, image);
			onRequestDone(this, itemBitmap);

			// Releases the raw fetched bytes, which are no longer needed once the bitmap exists.
			this.image = null;
		}

		private byte[] bitmapToBytes(Bitmap bitmap) {
			byte[] result;

			if (bitmap == null) {
				result = null;
			} else {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument 0 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
				result = bos.toByteArray();
			}

			return result;
		}

		/**
		 * The public fetch methods pair Station with StationImageListener and PlaylistItem with
		 * PlaylistItemImageListener, which is what makes these casts hold.
		 */
		public void notifyDone(){
			if(origin instanceof Station){
				((StationImageListener)listener).onStationBitmapReady((Station)origin, result);
			}
			else{
				((PlaylistItemImageListener)listener).onPlaylistItemBitmapReady((PlaylistItem)origin, result);
			}
		}
	}

	public interface StationImageListener {
		public void onStationBitmapReady(Station station, ItemBitmap bitmap);
	}

	public interface PlaylistItemImageListener {
		public void onPlaylistItemBitmapReady(PlaylistItem item, ItemBitmap bitmap);
	}

	/**
	 * Turns both mask resource IDs into integers from the caller's Activity before queueing.
	 */
	public void fetchStationImage(Activity activity, Station station, int size,
			int frameResource, int maskRoundPxResource, int maskSizeResource,
			StationImageListener listener) {
		addRequest(activity, station, size, frameResource,
				activity.getResources().getInteger(maskRoundPxResource),
				activity.getResources().getInteger(maskSizeResource),
				listener);
	}

	public void fetchPlaylistImage(Activity activity, PlaylistItem item, int size,
			int frameResource, int maskRoundPxResource, int maskSizeResource,
			PlaylistItemImageListener listener) {
		addRequest(activity, item, size, frameResource,
				activity.getResources().getInteger(maskRoundPxResource),
				activity.getResources().getInteger(maskSizeResource),
				listener);
	}

	@Deprecated
	public void fetchStationImage(Activity activity, Station station, int width, float hwRatio, StationImageListener listener) {
		addRequest(activity, station, width, hwRatio, listener);
	}

	public void fetchPlaylistImage(Activity activity, PlaylistItem item, int width, float hwRatio, PlaylistItemImageListener listener) {
		addRequest(activity, item, width, hwRatio, listener);
	}

	/**
	 * Sizing comes from the stretch and no-stretch arguments; which one applies is decided when
	 * the image bytes arrive.
	 */
	public void fetchPlaylistImageWithUnknownStretch(Activity activity, PlaylistItem item,
													 float hwRatio,
													 PlaylistItemImageListener listener,
													 int stretchWidth,
													 float stretchHwRatio,
													 int noStretchWidth, int noStretchFrameResource,
													 int noStretchMaskRoundPxResource,
													 int noStretchMaskSizeResource) {
		addRequest(activity, item, listener, stretchWidth, stretchHwRatio, noStretchWidth, noStretchFrameResource,
				activity.getResources().getInteger(noStretchMaskRoundPxResource),
				activity.getResources().getInteger(noStretchMaskSizeResource));
	}

	/**
	 * Holds _requestsLock across listing and fetch, so bytes delivered at once by fetch find the
	 * request already listed rather than canceled; the lock is reentrant, so the nested checks can
	 * take it.
	 */
	private void addRequest(Activity activity, Object origin, int size,
							int frameResource, int maskRoundPx, int maskSize, Object listener) {
		_requestsLock.lock();
		try {
			Request request = new Request(activity, origin, size, frameResource, maskRoundPx, maskSize, listener);
			if (request.isOK()) {
				addRequestForActivity(activity, request);
				request.fetch();
			}
		}finally{
			_requestsLock.unlock();
		}
	}

	private void addRequest(Activity activity, Object origin, int width,
							float hwRatio, Object listener) {
		_requestsLock.lock();
		try {
			Request request = new Request(activity, origin, width, hwRatio, listener);
			if (request.isOK()) {
				addRequestForActivity(activity, request);
				request.fetch();
			}
		}finally{
			_requestsLock.unlock();
		}
	}

	private void addRequest(Activity activity, Object origin, Object listener,
							int stretchWidth, float stretchHwRatio,
							int noStretchSize, int noStretchFrameResource,
							int noStretchMaskRoundPx, int noStretchMaskSize) {
		_requestsLock.lock();
		try {
			Request request = new Request(activity, origin, listener, stretchWidth, stretchHwRatio,
					noStretchSize, noStretchFrameResource, noStretchMaskRoundPx, noStretchMaskSize);
			if (request.isOK()) {
				addRequestForActivity(activity, request);
				request.fetch();
			}
		}finally{
			_requestsLock.unlock();
		}
	}

	private void addRequestForActivity(Activity activity, Request request){
		getActivityRequests(activity).add(request);
	}

	/**
	 * Creates and stores an empty list on first use for an Activity.
	 */
	private List<Request> getActivityRequests(Activity activity){
		List<Request> list;
		_requestsLock.lock();
		try {
			list = _requests.get(activity);

			if (list == null) {
				list = new ArrayList<Request>();
				_requests.put(activity, list);
			}
		}finally{
			_requestsLock.unlock();
		}
		return list;
	}

	/**
	 * Only forgets the current Activity; requests keep running and their results are kept, marked
	 * done, until the next resume.
	 */
	public void pause(){
		_activity = null;
	}

	/**
	 * Queues processResume on the fetcher thread, or flags it for run when the handler does not
	 * exist yet.
	 */
	public void resume(Activity activity){
		_activity = activity;

		_handlerLock.lock();
		try {
			if (_handler != null) {
				Message msg = new Message();
				msg.what = MESSAGE_RESUME;
				_handler.sendMessage(msg);
			} else
				_performResume = true;
		}finally{
			_handlerLock.unlock();
		}
	}

	/**
	 * Removes the resumed Activity's list, delivers each request already done and puts back only
	 * the unfinished ones, so delivered requests leave _requests.
	 */
	private void processResume(){
		List<Request> activityRequests;
		_requestsLock.lock();
		try {

			activityRequests = _requests.remove(_activity);
			if (activityRequests == null)
				return;

			List<Request> unfinishedRequests = new ArrayList<Request>();

			for (Request r : activityRequests)
				if (r.done)
					r.notifyDone();
				else
					unfinishedRequests.add(r);

			if (unfinishedRequests.size() > 0)
				_requests.put(_activity, unfinishedRequests);

		}finally{
			_requestsLock.unlock();
		}
	}

	/**
	 * Removing the list cancels every request of that Activity for later checks, and results
	 * already built go to recycle.
	 */
	public void destroyActivity(Activity activity){
		List<Request> activityRequests;
		_requestsLock.lock();
		try {

			activityRequests = _requests.remove(activity);
			if (activityRequests == null)
				return;

			for (Request r : activityRequests)
				r.destroy();

		} finally {
			_requestsLock.unlock();
		}
	}

	/**
	 * A canceled request has its result recycled. A live one for the visible Activity leaves its
	 * list and is delivered after the lock is released, while one for another Activity is kept
	 * with done set for processResume.
	 */
	private void onRequestDone(Request request, ItemBitmap result){
		// Read once, so a pause between the two checks cannot leave the request neither kept nor
		// delivered.
		Activity activity = _activity;
		_requestsLock.lock();
		try {
			if (isRequestCanceled(request)) {
				if (result != null)
					recycle("BITMAP FETCHER", result.getBitmap());
				return;
			} else {
				request.result = result;
				if (activity == request.activity) {
					List<Request> activityRequests = _requests.get(request.activity);
					activityRequests.remove(request);
				} else {
					request.done = true;
				}
			}
		}finally {
			_requestsLock.unlock();
		}
		if (activity == request.activity)
			request.notifyDone();
	}

	private boolean isRequestCanceled(Request request){
		_requestsLock.lock();
		try {
			// A request counts as canceled when it is not in its activity's list, or that activity
			// has no list (it was destroyed); no list is added for it here.
			List<Request> list = _requests.get(request.activity);
			if (list != null && list.contains(request))
				return false;
			else
				return true;
		} finally{
			_requestsLock.unlock();
		}
	}


	// bitmap creation/deletion bookkeeping

	public static void onNewBitmap() {
		BMP_COUNT += 1;
	}

	private static void onDeleteBitmap(String who){
		BMP_COUNT -= 1;
	}

	/**
	 * Null options mean no density scaling; running out of memory while decoding is logged and
	 * returns null instead of throwing.
	 */
	public static Bitmap decodeFrom(byte[] bytes, BitmapFactory.Options options) {
		Bitmap result;

		if (options == null) {
			options = new BitmapFactory.Options();
			options.inScaled = false;
		}

		try {
			result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		} catch (OutOfMemoryError oomError) {
			Logger.logE("Failed decoding bitmap: " + oomError.getMessage());
			result = null;
		}

		return result;
	}

	public static void recycle(String who, Bitmap bitmap){
		// Only updates the bookkeeping; the bitmap itself is not recycled
		onDeleteBitmap(who);
	}

	/**
	 * Separate keys let one image be cached in several shapes, one per frame or per width and
	 * ratio.
	 */
	public static String getImageKeyFromFrame(int frameResource) {
		return Integer.toString(frameResource);
	}

	public static String getImageKeyFromWidthAndHwRatio(int width,
			float hwRatio) {
		return width + "_" + hwRatio;
	}

	/**
	 * Collects first and cancels afterwards, so no list is changed while the loop walks it, then
	 * drops the database registrations for item images.
	 */
	public void cancelPlaylistItemRequests() {
		List<Request> requestsToCancel = new ArrayList<Request>();

		// collect all previous requests
		_requestsLock.lock();

		try {
			for (Map.Entry<Activity, List<Request>> e : _requests.entrySet()) {
				for (Request r : e.getValue()) {
					if (r.origin instanceof PlaylistItem)
						requestsToCancel.add(r);
				}
			}

			// cancel previous requests
			for (Request r : requestsToCancel)
				cancelRequest(r);

			DatabaseHandler.getImagesHandler().cancelAllRegistrationsForItemImage();

		} finally {
			_requestsLock.unlock();
		}
	}

	/**
	 * Removes a queued arrival message for this request, then takes it out of its Activity's list
	 * unless it is already gone; that list exists whenever the check passes, so no new list is
	 * created.
	 */
	private void cancelRequest(Request request) {
		_requestsLock.lock();

		try {
			_handler.removeMessages(MESSAGE_ON_BYTES_ARRIVED, request);

			if (isRequestCanceled(request))
				return;

			List<Request> list = getActivityRequests(request.activity);
			list.remove(request);
		} finally {
			_requestsLock.unlock();
		}
	}
}
