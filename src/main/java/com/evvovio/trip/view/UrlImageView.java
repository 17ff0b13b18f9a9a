/*
 * A layout holding an image view and a progress bar that shows the result of an image download.
 * Download states arrive as Messages sent to the main-looper Handler from getUiHandler.
 * DOWNLOADING shows the spinner, DOWNLOADED shows the Bitmap in obj, circle-clipped if set, and
 * NOT_DOWNLOADED shows the fallback drawable or a padded default logo. The setters configure how
 * the view looks before or between messages.
 */
package com.evvovio.trip.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.evvovio.trip.R;
import com.evvovio.trip.util.ImageUtil;
import com.evvovio.trip.util.EvvovioUtils;
import com.evvovio.trip.util.ImageDownloaderUtil.DownloadImageListener;

/**
 * A <code>RelativeLayout</code> containing an <code>ImageView</code> and a progress bar.
 */
public class UrlImageView extends RelativeLayout
{

	// configurables
	private boolean            _circleClip;
	private final Context      _context;

	// ui
	private final ProgressBar  _progressBar;
	private final ImageView    _imageView;
	
	private Drawable           _fallbackImage;
	
	private final Handler      _handler;
	/**
	 * Static, so all instances share it; each constructor outside edit mode reassigns it from the
	 * same dimension.
	 */
	private static int         PADDING;
	
	
	public UrlImageView(Context context)
	{
		this(context, null);
	}
	
	
	public UrlImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	
	public UrlImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		View view = inflate(context, R.layout.view_url_image, this);
		this._context = context;
		this._progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
		this._imageView = (ImageView)view.findViewById(R.id.image);
		// In the layout editor no handler is made, so getUiHandler returns null there.
		if (isInEditMode()) {
			_handler = null;
			return;
		}
		PADDING = EvvovioUtils.getDimensionInPixel(R.dimen.gap_x_small);

		// configure message handler
		this._handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message inputMessage)
			{
				switch (inputMessage.what) {
				case DownloadImageListener.NOT_DOWNLOADED:
					setNoImageAvailable();
					break;
				case DownloadImageListener.DOWNLOADED:
					// For DOWNLOADED, obj must hold a Bitmap, or the cast throws
					// ClassCastException.
					Bitmap bitmap = (Bitmap)inputMessage.obj;
					setImage(bitmap);
					break;
				case DownloadImageListener.DOWNLOADING:
					setImageVisible(false);
					break;
				// Unknown message codes leave the view unchanged.
				default:
					break;
				}
			}
		};
	}
	
	
	private void setImageVisible(boolean isVisible)
	{
		if (isVisible) {
			_progressBar.setVisibility(View.INVISIBLE);
			_imageView.setVisibility(View.VISIBLE);
		} else {
			_progressBar.setVisibility(View.VISIBLE);
			_imageView.setVisibility(View.INVISIBLE);
		}
	}
	
	
	private void setImage(Bitmap bitmap)
	{
		// Clears any padding set by setNoImageAvailable, so a later bitmap fills the whole view.
		_imageView.setPadding(0, 0, 0, 0);
		// This overrides any scale type set through setScaleType each time a bitmap is shown.
		_imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		_imageView.setImageBitmap(applyClippingMask(bitmap));
		setImageVisible(true);
	}
	
	
	private void setNoImageAvailable()
	{
		// The padded, centered logo is used only when setFallbackDrawable has not been called.
		if (_fallbackImage == null) {
			this._imageView.setPadding(PADDING, PADDING, PADDING, PADDING);
			this._imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			this._imageView.setBackgroundResource(R.color.black_translucent);
			this._imageView.setImageDrawable(_context.getResources().getDrawable(R.drawable.logo));
		} else
			this._imageView.setImageDrawable(_fallbackImage);
		// Hides the spinner whichever image was chosen above.
		setImageVisible(true);
	}
	
	
	private Bitmap applyClippingMask(Bitmap bitmap)
	{
		// The clip flag is read when the bitmap arrives, so setCircleClip must be called before
		// the DOWNLOADED message to take effect.
		return _circleClip ? ImageUtil.circleClip(bitmap) : bitmap;
	}
	
	
	public Handler getUiHandler()
	{
		return this._handler;
	}
	
	
	/**
	 * Sets a fixed layout size for the ImageView.
	 */
	public void setLayoutSize(int width, int height)
	{
		// Edits the inflated view's existing layout params in place rather than replacing them, so
		// the new size applies on the next layout pass.
		_imageView.getLayoutParams().height = height;
		_imageView.getLayoutParams().width = width;
	}
	
	
	/** the fallback will only be shown if no image was found */
	public void setFallbackDrawable(int resID)
	{
		// Loaded immediately; it replaces the default logo in NOT_DOWNLOADED handling.
		_fallbackImage = _context.getResources().getDrawable(resID);
	}
	
	
	/**
	 * Sets whether the image should be clipped to a circle.
	 */
	public void setCircleClip(boolean circleClip)
	{
		_circleClip = circleClip;
	}
	
	
	/** Sets the scale type for the ImageView */
	public void setScaleType(ImageView.ScaleType type)
	{
		this._imageView.setScaleType(type);
	}

}
