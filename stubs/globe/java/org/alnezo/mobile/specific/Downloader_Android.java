package org.alnezo.mobile.specific;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.alnezo.mobile.generated.IBufferDownloadListener;
import org.alnezo.mobile.generated.IByteBuffer;
import org.alnezo.mobile.generated.IByteBufferResult;
import org.alnezo.mobile.generated.IDownloader;
import org.alnezo.mobile.generated.IImageDownloadListener;
import org.alnezo.mobile.generated.ILogger;
import org.alnezo.mobile.generated.IStorage;
import org.alnezo.mobile.generated.TimeInterval;
import org.alnezo.mobile.generated.URL;

// Stand-in for the globe library's Android downloader. Each request runs on a background thread:
// with timeToCache > 0 an unexpired stored copy answers it, else it is fetched with
// HttpURLConnection (a 2xx answer is stored for timeToCache); when the fetch fails, an expired
// copy answers it if readExpired. The listener is then called on the main looper: onDownload,
// or onError (also for an empty or malformed URL, or an image that doesn't decode).
public class Downloader_Android implements IDownloader
{
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(8, runnable -> {
		final Thread thread = new Thread(runnable, "globe-downloader");
		thread.setDaemon(true);
		return thread;
	});

	private final IStorage _storage;
	private final AtomicLong _lastRequestId = new AtomicLong();

	public Downloader_Android(IStorage storage)
	{
		_storage = storage;
	}

	@Override
	public final long requestBuffer(URL url, long priority, TimeInterval timeToCache, boolean readExpired,
			IBufferDownloadListener listener, boolean deleteListener)
	{
		EXECUTOR.execute(() -> {
			final IByteBufferResult result = fetch(url, timeToCache, readExpired);
			new Handler(Looper.getMainLooper()).post(() -> {
				if (result == null)
					listener.onError(url);
				else
					listener.onDownload(url, result.getBuffer(), result.isExpired());
				if (deleteListener)
					listener.dispose();
			});
		});
		return _lastRequestId.incrementAndGet();
	}

	@Override
	public final long requestImage(URL url, long priority, TimeInterval timeToCache, boolean readExpired,
			IImageDownloadListener listener, boolean deleteListener)
	{
		EXECUTOR.execute(() -> {
			final IByteBufferResult result = fetch(url, timeToCache, readExpired);
			final byte[] bytes = (result == null) ? null : result.getBuffer().getValues();
			final Bitmap bitmap = (bytes == null) ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			new Handler(Looper.getMainLooper()).post(() -> {
				if (bitmap == null)
					listener.onError(url);
				else
					listener.onDownload(url, new Image_Android(bitmap, bytes), result.isExpired());
				if (deleteListener)
					listener.dispose();
			});
		});
		return _lastRequestId.incrementAndGet();
	}

	// The answer, from the storage or the network, or null.
	private IByteBufferResult fetch(URL url, TimeInterval timeToCache, boolean readExpired)
	{
		final boolean cache = timeToCache.milliseconds() > 0;
		final IByteBufferResult stored = cache ? _storage.readBuffer(url, true) : null;
		if (stored != null && stored.getBuffer() != null && !stored.isExpired())
			return stored;
		final byte[] data = download(url._path);
		if (data != null)
		{
			final IByteBuffer buffer = new IByteBuffer(data);
			if (cache)
				_storage.saveBuffer(url, buffer, timeToCache, false);
			return new IByteBufferResult(buffer, false);
		}
		return (readExpired && stored != null && stored.getBuffer() != null) ? stored : null;
	}

	private static byte[] download(String path)
	{
		HttpURLConnection connection = null;
		try
		{
			final java.net.URL url = new java.net.URL(encode(path));
			if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https"))
				throw new IOException("not an http URL");
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			final int code = connection.getResponseCode();
			if (code < 200 || code > 299)
				throw new IOException("HTTP status " + code);
			try (InputStream in = connection.getInputStream())
			{
				return in.readAllBytes();
			}
		}
		catch (IOException | RuntimeException e)
		{
			ILogger.instance().logError("Can't download \"%s\": %s", path, e);
			return null;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	// Percent-encodes only what can't stand in a request line; everything else is sent as built.
	static String encode(String path)
	{
		final StringBuilder sb = new StringBuilder();
		for (byte b : path.getBytes(StandardCharsets.UTF_8))
		{
			final int c = b & 0xff;
			if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}#".indexOf(c) >= 0)
				sb.append(String.format("%%%02X", c));
			else
				sb.append((char) c);
		}
		return sb.toString();
	}
}
