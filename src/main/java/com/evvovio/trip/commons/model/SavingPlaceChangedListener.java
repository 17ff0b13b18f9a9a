/*
 * Watches for changes to one selected Place and then queues downloads of its photos through an
 * IDownloader, tracking progress in a SaverManager. The constructor registers the place with the
 * saver. onPlaceChanged requests each photo with its own SavingPhotoImageDownloadListener and then
 * marks the place completed; onError also marks it completed.
 */
package com.evvovio.trip.commons.model;

import com.evvovio.trip.commons.basic.SaverManager;
import com.evvovio.trip.commons.changedlistener.PlaceChangedListener;

import org.alnezo.mobile.generated.IDownloader;
import org.alnezo.mobile.generated.TimeInterval;
import org.alnezo.mobile.generated.URL;

public class SavingPlaceChangedListener implements PlaceChangedListener {

	private SaverManager _saver;
	private IDownloader _downloader;

	private final Place _selectedPlace;

	public SavingPlaceChangedListener(SaverManager saver,
			IDownloader downloader, final Place selectedPlace) {
		_saver = saver;
		_downloader = downloader;

		_selectedPlace = selectedPlace;

		_saver.addPlace(_selectedPlace.getStrId());

	}

	@Override
	public final void onPlaceChanged(final int placeId) {

		// Acts only for the selected place, and only when both isPhotosLazy and isPublicationsLazy
		// return true; otherwise the event is ignored.
		if ((_selectedPlace.getId() == placeId) && _selectedPlace.isPhotosLazy() && _selectedPlace.isPublicationsLazy() ) {

	      final int numPhotos = _selectedPlace.getPhotos().size();

	      for (int i = 0; i < numPhotos; i++) {
	        final Photo photo = _selectedPlace.getPhotos().get(i);
	        if (photo != null)
	        {
	          URL photoURL = photo.getUrl();

	          if (!photoURL.isNull())
	          {
	            SavingPhotoImageDownloadListener spIDL = new SavingPhotoImageDownloadListener(_saver, photoURL.getPath());
	            // Each photo is requested at priority 1000 with a 60-day time to live, and expired
	            // cached copies may be read.
	            _downloader.requestImage(photoURL,
	                                    1000, // priority
	                                    TimeInterval.fromDays(60),
	                                    true, // readExpired
	                                    spIDL, true);
	          }
	        }
	      }

			// Marked completed right after the requests are queued; the result of each photo
			// reaches the saver separately through its listener.
			_saver.completedPlace(_selectedPlace.getStrId());
		}

	}

	@Override
	public final void onError(String error) {

		if (_selectedPlace.isPhotosLazy() && _selectedPlace.isPublicationsLazy()) {

			_saver.completedPlace(_selectedPlace.getStrId());

		}

	}

	@Override
	public void dispose() {

	}

}
