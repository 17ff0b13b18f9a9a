/*
 * Delivers a downloaded place packet to a PacketDownloadedListener under the fixed name
 * EvvovioAPI.packetPlaceGet. It also passes a GetEvvovioObjectListener through, so the packet
 * handler can report the parsed object. Every failure callback is empty, so errors and cancels
 * reach neither listener.
 */
package com.evvovio.trip.commons.downloadlistener;

import com.evvovio.trip.commons.listener.GetEvvovioObjectListener;
import com.evvovio.trip.commons.listener.PacketDownloadedListener;
import com.evvovio.trip.commons.model.EvvovioAPI;

import org.alnezo.mobile.generated.G3MContext;
import org.alnezo.mobile.generated.IBufferDownloadListener;
import org.alnezo.mobile.generated.IByteBuffer;
import org.alnezo.mobile.generated.URL;

/*
 * Listener for a Packet download
 */
public class PlaceGetDownloadListener extends IBufferDownloadListener {
	private final G3MContext _context;
	private PacketDownloadedListener _packetDownloadedListener;
	private GetEvvovioObjectListener _evvovioObjectListener;
	
	public void dispose(){
		super.dispose();
	}
	
	public PlaceGetDownloadListener(final G3MContext context, PacketDownloadedListener packetDownloadedListener, GetEvvovioObjectListener evvovioObjectListener){
		_context = context;
		_packetDownloadedListener = packetDownloadedListener;
		_evvovioObjectListener = evvovioObjectListener;
	}
	
	/*
	 * Download methods
	 */
	public final void onDownload(final URL url, final IByteBuffer buffer, final boolean expired) {
		if (_packetDownloadedListener!=null){
			// The buffer is handed on unparsed, and the object listener travels with it so the
			// packet handler can report the parsed result.
			_packetDownloadedListener.onPacketDownloaded(_context, url, EvvovioAPI.packetPlaceGet, buffer, _evvovioObjectListener);
		}
	}

	/**
	 * Failures are not reported to either listener, so callers waiting on a place get no signal on
	 * error or cancel.
	 */
	public final void onError(final URL url) {
	}

	public final void onCancel(final URL url) {
	}


	public final void onCanceledDownload(final URL url, final IByteBuffer buffer, final boolean expired) {
	}
}
