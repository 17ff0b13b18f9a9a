/*
 * Drives SaverManager directly with a listener that records every call, in order. It checks that
 * progress is counted per operation and capped at 1. It also checks that saved comes only after
 * the tiles are launched and nothing is pending, and that the first error or saved ends all
 * further calls.
 */
package com.evvovio.trip.commons.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evvovio.trip.EvvovioTestCase;

import java.util.ArrayList;
import java.util.List;

import org.alnezo.mobile.generated.URL;
import org.junit.Test;

public class SaverManagerTest extends EvvovioTestCase {

	private static final String PHOTO = "http://img.tripsite.example/photos/m/101a.jpg";
	private static final String TILE = "http://tiles.osm.example/17/64186/49423.png";

	/** Writes down what the saver tells its listener. */
	private static class Heard implements SavedCompleteTripListener {
		final List<String> calls = new ArrayList<>();

		public void saved() { calls.add("saved"); }
		public void onProgress(float progress) { calls.add(String.valueOf(progress)); }
		public void onError(String error) { calls.add("error"); }
		public void dispose() { }
	}

	@Test
	public void savedOnceEveryOperationEndedAfterTheTilesAreLaunched() {
		Heard heard = new Heard();
		// With 4 estimated operations, a place counts 2 and an image 1. Progress is therefore 2/4
		// = 0.5, then 0.75, then 1.0.
		SaverManager saver = new SaverManager(model().getContext(), heard, 4);
		saver.addPlace("101");
		saver.addImage(PHOTO);
		// Adding the same path twice raises its count to 2, so it stays pending until both
		// downloads have ended.
		saver.addImage(PHOTO);
		saver.completedPlace("101");
		// The place was added only once, so this second completion finds no pending entry and is
		// ignored, with no progress heard.
		saver.completedPlace("101");
		saver.downloadedImage(PHOTO);
		saver.downloadedImage(PHOTO);
		// All that was queued has ended, but the tiles are still to come.
		assertEquals(List.of("0.5", "0.75", "1.0"), heard.calls);

		saver.addTileImage(TILE);
		// Launching marks the queue as complete. The tile's download then gives min(1, 5/4) = 1.0
		// and, with nothing pending, saved.
		saver.launchDownloadTiles();
		idleUntil("saved", () -> heard.calls.contains("saved"));
		// The saver is already finished, so this late error and the cancel after it are both
		// silent.
		saver.downloadedErrorImage(PHOTO);
		saver.cancel();
		assertEquals(List.of("0.5", "0.75", "1.0", "1.0", "saved"), heard.calls);
		// The downloader kept the tile, so it reads back from the context's storage.
		assertNotNull(model().getContext().getStorage().readBuffer(new URL(TILE), false).getBuffer());
	}

	@Test
	public void aCancelEndsItWithOneError() {
		Heard heard = new Heard();
		SaverManager saver = new SaverManager(model().getContext(), heard, 10);
		saver.addPlace("101");
		// The first cancel ends the save with one error. The later completion, the launch and the
		// second cancel all find the saver finished and report nothing.
		saver.cancel();
		saver.completedPlace("101");
		saver.launchDownloadTiles();
		saver.cancel();
		assertEquals(List.of("error"), heard.calls);
	}
}
