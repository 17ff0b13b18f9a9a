/*
 * Forwards a raw downloaded buffer, together with the packet name and context, to a
 * PacketDownloadedListener, which does the parsing. Download errors are reported with the packet
 * name.
 */
package com.evvovio.trip.commons.downloadlistener;

import com.evvovio.trip.commons.listener.PacketDownloadedListener;

import org.alnezo.mobile.generated.G3MContext;
import org.alnezo.mobile.generated.IBufferDownloadListener;
import org.alnezo.mobile.generated.IByteBuffer;
import org.alnezo.mobile.generated.URL;

/*
 * Listener for a Packet download
 */
public class PacketDownloadListener extends IBufferDownloadListener {
	private final G3MContext _context;
	private final String _packetName;
	private PacketDownloadedListener _listener;
	
	public void dispose(){
		super.dispose();
	}
	
	public PacketDownloadListener(final G3MContext context, final String packetName, PacketDownloadedListener listener){
		_context = context;
		_packetName = packetName;
		_listener = listener;
	}
	
	/*
	 * Download methods
	 */
	public final void onDownload(final URL url, final IByteBuffer buffer, final boolean expired) {
		if (_listener!=null){
			// The buffer is handed on unparsed and is not released here; the null takes the
			// object-listener slot that PlaceGetDownloadListener fills.
			_listener.onPacketDownloaded(_context, url, _packetName, buffer, null);
		}
	}

	/**
	 * A failure is handed on to the listener; cancels are dropped.
	 */
	public final void onError(final URL url) {
		if (_listener!=null){
			// The message names the packet, e.g. "Error downloading " followed by the packet name.
			_listener.onPacketDownloadError(url, "Error downloading " + _packetName);
		}
	}

	public final void onCancel(final URL url) {
	}


	public final void onCanceledDownload(final URL url, final IByteBuffer buffer, final boolean expired) {
	}
}
