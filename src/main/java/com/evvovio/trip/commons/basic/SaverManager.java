package com.evvovio.trip.commons.basic;

import com.evvovio.trip.commons.model.IImageDownloadListenerTileCache;

import java.util.ArrayList;
import java.util.HashMap;

import org.alnezo.mobile.generated.G3MContext;
import org.alnezo.mobile.generated.TimeInterval;
import org.alnezo.mobile.generated.URL;

/**
 * Tracks the operations of saving a complete trip: each place until completedPlace, each photo and
 * tile image until it is downloaded or fails. The listener hears progress as operations end, then
 * exactly once saved() or onError(); nothing after that. Completion is only judged once the tiles
 * are launched, when every operation has been queued.
 */
public class SaverManager {

	private final G3MContext _context;
	private final SavedCompleteTripListener _listener;
	private final int _estimatedOperations;
	private final HashMap<String, Integer> _pending = new HashMap<String, Integer>();
	private final ArrayList<String> _tiles = new ArrayList<String>();
	private int _done = 0;
	private boolean _launched = false;
	private boolean _finished = false;

	public SaverManager(G3MContext context, SavedCompleteTripListener listener, int estimatedOperations) {
		_context = context;
		_listener = listener;
		_estimatedOperations = estimatedOperations;
	}

	public synchronized void addPlace(String placeId) {
		add("place:" + placeId);
	}

	/**
	 * A place stands for two estimated operations, its publications and its photos.
	 */
	public synchronized void completedPlace(String placeId) {
		ended("place:" + placeId, 2);
	}

	public synchronized void addImage(String path) {
		add(path);
	}

	public synchronized void addTileImage(String path) {
		add(path);
		_tiles.add(path);
	}

	public synchronized void downloadedImage(String path) {
		ended(path, 1);
	}

	public synchronized void downloadedErrorImage(String path) {
		fail("Error downloading " + path);
	}

	public synchronized void cancel() {
		fail("Saving canceled");
	}

	/**
	 * Requests every queued tile image; the downloader keeps each for the layer's 30 days.
	 */
	public void launchDownloadTiles() {
		ArrayList<String> tiles;
		synchronized (this) {
			_launched = true;
			tiles = new ArrayList<String>(_tiles);
			_tiles.clear();
		}
		for (String tile : tiles) {
			_context.getDownloader().requestImage(new URL(tile), 1000, TimeInterval.fromDays(30), true,
					new IImageDownloadListenerTileCache(this), true);
		}
		synchronized (this) {
			checkSaved();
		}
	}

	private void add(String key) {
		Integer count = _pending.get(key);
		_pending.put(key, count == null ? 1 : count + 1);
	}

	private void ended(String key, int operations) {
		Integer count = _pending.get(key);
		if (_finished || count == null) {
			return;
		}
		if (count == 1) {
			_pending.remove(key);
		} else {
			_pending.put(key, count - 1);
		}
		_done += operations;
		_listener.onProgress(Math.min(1f, (float) _done / _estimatedOperations));
		checkSaved();
	}

	private void checkSaved() {
		if (!_finished && _launched && _pending.isEmpty()) {
			_finished = true;
			_listener.saved();
		}
	}

	private void fail(String error) {
		if (!_finished) {
			_finished = true;
			_listener.onError(error);
		}
	}
}
