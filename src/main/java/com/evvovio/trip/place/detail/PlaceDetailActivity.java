/*
 * Shows the details of the place currently selected in the model and lets a signed-in user add a
 * comment or a photo to it. onCreate reads the selected place, builds the screen, registers the
 * activity as the model's place-change listener and starts lazy loading of the place's
 * publications and photos. onPlaceChanged then refills the comment list and the photo carousel on
 * the UI thread. A photo goes from the source dialog to the camera or gallery, through
 * onActivityResult to SubmitPhotoActivity for preview, and comes back as SUBMIT_PHOTO to be posted
 * in the background by doPostPhoto. A comment goes from PostCommentDialogFragment to
 * doPostComment, and SubmitPublicationListener reports the outcome.
 */
package com.evvovio.trip.place.detail;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.evvovio.trip.R;
import com.evvovio.trip.base.EvvovioApplication;
import com.evvovio.trip.base.EvvovioBaseActivity;
import com.evvovio.trip.commons.changedlistener.PlaceChangedListener;
import com.evvovio.trip.commons.listener.GenericListener;
import com.evvovio.trip.commons.model.ImageSize;
import com.evvovio.trip.commons.model.Link;
import com.evvovio.trip.commons.model.Photo;
import com.evvovio.trip.commons.model.Place;
import com.evvovio.trip.commons.model.Publication;
import com.evvovio.trip.map.MapActivity;
import com.evvovio.trip.util.ImageDownloaderUtil;
import com.evvovio.trip.util.EvvovioUtils;
import com.evvovio.trip.util.ViewUtil;
import com.evvovio.trip.view.NotifyingScrollListView;
import com.evvovio.trip.view.UrlImageView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.alnezo.mobile.generated.G3MContext;
import org.alnezo.mobile.generated.GTask;
import org.alnezo.mobile.generated.Geodetic2D;
import org.alnezo.mobile.generated.ILogger;
import org.alnezo.mobile.generated.URL;

public class PlaceDetailActivity extends EvvovioBaseActivity  
								 implements SelectPhotoSourceDialogFragment.SelectPhotoSourceDialogListener, 
								            PostCommentDialogFragment.PostCommentDialogListener,
								            PlaceChangedListener
{
	public static final String TAG = PlaceDetailActivity.class.getSimpleName();
	
	/**
	 * Preview and submit request codes use values 3 to 5, so onActivityResult can tell them apart
	 * from the camera and gallery codes 1 and 2.
	 */
	public static final int    PREVIEW_FROM_CAMERA = 3;
	public static final int    PREVIEW_FROM_GALLERY = 4;
	public static final int    SUBMIT_PHOTO = 5;
	
	/**
	 * These two codes are also passed to the preview as PREVIEW_SOURCE, so a cancelled preview can
	 * reopen the same source.
	 */
	private static final int   REQUEST_IMAGE_CAPTURE = 1;
	private static final int   SELECT_IMAGE_FILE = 2;
	
	/**
	 * Captured photos go under external storage root + "/dcim/" + app name, in files named
	 * IMAGE_PREFIX + timestamp + "_" + random part + IMAGE_SUFFIX.
	 */
	private static final String CAMERA_DIR = "/dcim/";
	private static final String IMAGE_PREFIX = "IMG_";
	private static final String IMAGE_SUFFIX = ".jpg";
	
    /**
     * Stays null when the place URL is null; onCreateOptionsMenu installs it only when it is set.
     */
    private Intent             _shareIntent = null;
	
	private ShareActionProvider _shareActionProvider;
	private Place               _place;
	private PublicationAdapter  _publicationAdapter;
	private NotifyingScrollListView _publicationListView;
	private LinearLayout        _carouselContainer;
	private View                _carouselV;
	private ImageView           _mapButton;
	
	/**
	 * Set by dispatchTakePictureIntent to the file the camera writes into, then read and cleared
	 * when the capture result arrives.
	 */
	private String              _photoPath = null;
	
	/**
	 * Chosen from the screen density; its enum name is sent in the photos request URL.
	 */
	private ImageSize _imageSize;
	
    @Override
	protected int getLayoutResourceId()
	{
		return R.layout.activity_detail;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The place must be read before initActionBar and initViewComponents, which both use it
		// for the title, distance and description.
		_place = getModel().getSelectedPlace();

		initActionBar();
		
		checkIfLocationManagerEnabled();
		
		_imageSize = EvvovioUtils.getImageSizeForCurrentDPI();
								
		initViewComponents();
						
		// The place URL is built only once and reused on later visits.
		if (_place.getBuiltPlaceUrl() == null)
		{
			_place.buildPlaceUrl();
		}
		
		// The share text is the URL path, and sharing is offered only when the URL is not null.
		URL url = new URL(_place.getBuiltPlaceUrl());
		if (!url.isNull())
		{			
			_shareIntent = createShareIntent(url.getPath());
		}
		
		// Registering before the lazy loads start lets their change notifications reach
		// onPlaceChanged.
		getModel().setPlaceChangedListener(this);

		
		final URL publicationsURL = getModel().getEvvovioAPI().getPlaceGetPublicationsURL(_place.getId());
		// The loaded publications are not used here; onPlaceChanged shows them once the place
		// reports them through isPublicationsLazy.
		_place.lazyPublications( getModel().getContext(), publicationsURL );

		
		// The photos request carries the density-based size name, so the server can return images
		// sized for this screen.
		final URL photosURL = getModel().getEvvovioAPI().getPlaceGetPicturesURL(_place.getId(), _imageSize.name());
		_place.lazyPhotos( getModel().getContext(), photosURL );
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.share, menu);

		MenuItem shareItem = menu.findItem(R.id.action_share);
		
		// Fetch and store ShareActionProvider
        _shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
        // The share provider may be missing from the menu, and the intent is null when the place
        // has no URL, so both are checked.
        if (_shareActionProvider != null && _shareIntent != null) {
            _shareActionProvider.setShareIntent(_shareIntent);
        }
        

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
			    onBackPressed();
				handled = true;
				break;
			// No break here: after the share event is tracked, control falls through to default,
			// so the base class still handles the item and its result is returned.
			case R.id.action_share:
			    EvvovioApplication.instance().getActionTracker().send( EvvovioUtils.createTrackEvent("Share", "generic", "") );
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only successful results are handled here, except a cancelled preview, which is handled
		// below.
		if (resultCode == RESULT_OK)
		{
			String imagePhotoPath = null;
			int reqCode = 0;
			
			switch (requestCode)
			{
				// When file creation failed, _photoPath is null, imagePhotoPath stays null and no
				// preview starts. The media scan runs before the path is cleared because
				// savePhotoInGallery reads _photoPath.
				case REQUEST_IMAGE_CAPTURE:
					if (_photoPath != null) {
						savePhotoInGallery();
						imagePhotoPath = _photoPath;
						
						_photoPath = null;
					}
					
					reqCode = requestCode;
					
					break;
				case SELECT_IMAGE_FILE:
					// The gallery returns a content URI, which is turned into a file path. If the
					// URI is missing, no preview is started.
					Uri selectedImageUri = data.getData();
					if (selectedImageUri != null)
					{					
						imagePhotoPath = EvvovioUtils.getRealPathFromURI(this, selectedImageUri);
					}
					
					reqCode = requestCode;
					
					break;
					
				// These request codes restart the camera or the gallery picker without going
				// through the source dialog again.
				case PREVIEW_FROM_CAMERA:
					dispatchTakePictureIntent();
					break;
					
				case PREVIEW_FROM_GALLERY:
					dispatchChooseFromGalleryIntent();
					break;
					
				// The preview returns the chosen file path; it is decoded at full size with
				// default options and posted.
				case SUBMIT_PHOTO:
					String  imagePath = data.getStringExtra( "IMAGE_PATH" );
					BitmapFactory.Options bmOptions = new BitmapFactory.Options();
					doPostPhoto(BitmapFactory.decodeFile(imagePath, bmOptions));
					break;
			}
			
			// Only the camera and gallery cases set imagePhotoPath, so only they open the preview;
			// the preview and submit cases never do.
			if (imagePhotoPath != null) {
				Intent intent = new Intent(this, SubmitPhotoActivity.class);
				intent.putExtra("IMAGE_PATH", imagePhotoPath);
				intent.putExtra("PREVIEW_SOURCE", reqCode);
				startActivityForResult(intent, SUBMIT_PHOTO);				
			}

		}
		else if (resultCode ==  RESULT_CANCELED && requestCode == SUBMIT_PHOTO)
		{
			// A missing PREVIEW_SOURCE defaults to 0, which matches neither source, so nothing is
			// reopened.
			int source = data.getIntExtra("PREVIEW_SOURCE", 0);
			// PREVIEW_SOURCE carries the reqCode set in the RESULT_OK branch, so cancelling the
			// preview reopens the same source.
			if (source == REQUEST_IMAGE_CAPTURE) {
				dispatchTakePictureIntent();
			}
			else if (source == SELECT_IMAGE_FILE) {
				dispatchChooseFromGalleryIntent();
			}
		}
	}

	@Override
	public void onPlaceChanged(final int placeId)
	{
		// Notifications for any place other than the one still selected are ignored.
		final Place place = getModel().getSelectedPlace();
		
		if (place != null && place.getId() == placeId)
		{
			ILogger.instance().logInfo( "NUM COMMENTS: " + place.getPublications().size());
			ILogger.instance().logInfo( "NUM PHOTOS: " + place.getPhotos().size());
			
			// The list adapter and the carousel views are changed only on the UI thread;
			// runOnUiThread runs the block at once if already on it.
			runOnUiThread(new Runnable()
			{				
				@Override
				public void run()
				{
					if (place.isPublicationsLazy())
					{						
						// The list is cleared first, so addAll's reset of the expanded flags to
						// the new list's size matches the adapter's item count.
						_publicationAdapter.clear();
						_publicationAdapter.addAll(place.getPublications());
					}
					
					if (place.isPhotosLazy())
					{
						// Old images are removed so that a repeated notification does not
						// duplicate the carousel.
						_carouselContainer.removeAllViews();

						ArrayList<Photo> photos = place.getPhotos();
						
						if (photos.size() == 0)
						{
							// With no photos the whole carousel container is hidden, not just left
							// empty.
							_carouselV.setVisibility(View.GONE);
						}
						else
						{
							final int width = EvvovioUtils.getScreenWidth();
							// Each image takes the full screen width and the height set in the
							// layout params of the carousel's parent.
							final int height = ((View) _carouselContainer.getParent()).getLayoutParams().height;
							
							for (final Photo photo : photos)
							{
								// Photos whose URL is null are skipped, so the carousel can hold
								// fewer images than the list.
								if (!photo.getUrl().isNull())
								{			
									UrlImageView ui = new UrlImageView(PlaceDetailActivity.this);
									ui.setLayoutSize(width, height);
									
									System.out.println(photo.getUrl());
									
									// The download runs asynchronously and delivers the image
									// through the view's UI handler, so the view is added before
									// its picture arrives.
									ImageDownloaderUtil.downloadImage(photo.getUrl(),ui.getUiHandler());
									
									_carouselContainer.addView(ui);
								}
							}
						}
					}
				}
			});
		}
	}
	
	/**
	 * Loading errors reported here leave the screen as it is.
	 */
	@Override
	public void onError(String errorMessage)
	{
	}

	
	
	@Override
	public void dispose()
	{
		//Nothing to do here
	}
	
	@Override
	public void onTakePhotoClick(SelectPhotoSourceDialogFragment dialog)
	{
		// The dialog is dismissed before the camera starts, so it is gone when the activity
		// resumes with the result.
		dialog.dismiss();
		
		dispatchTakePictureIntent();
	}

	@Override
	public void onSelectFromGalleryClick(SelectPhotoSourceDialogFragment dialog)
	{
		dialog.dismiss();
		
		dispatchChooseFromGalleryIntent();
	}

	@Override
	public void onSendCommentClick(PostCommentDialogFragment dialog)
	{
		// The comment text is read before the dialog is dismissed.
		doPostComment(dialog.getComment());
		
		dialog.dismiss();
	}

	
	
	private Intent createShareIntent(String textToShare)
	{
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		
		// This flag clears the activity started by the share intent from the task when the task is
		// reset.
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
		
		return shareIntent;
	}
		
	private void initActionBar()
	{
		final ActionBar actionBar = getActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(_place.getTitle());
	}

	private void initViewComponents()
	{
		_publicationListView = (NotifyingScrollListView) findViewById(R.id.comment_list);
				
		final LayoutInflater inflater = getLayoutInflater();
		
		// The header is inflated with the list as parent only for its layout params, then added as
		// a non-selectable header, so the details scroll together with the comments.
		final ViewGroup header = (ViewGroup) inflater.inflate(R.layout.header_detail_view, _publicationListView, false);
		
		_publicationListView.addHeaderView(header, null, false);
		
		// The adapter starts empty; it is filled by onPlaceChanged.
		_publicationAdapter = new PublicationAdapter(this, R.layout.row_place_comment, R.id.publication_content, new ArrayList<Publication>());
		_publicationListView.setAdapter(_publicationAdapter);
		
		// The carousel lives in the header view, so it is looked up there rather than in the
		// activity layout.
		_carouselV = header.findViewById(R.id.photos_carousel_container);
		_carouselContainer = (LinearLayout) header.findViewById(R.id.photos_place_carousel);
				
		//distance
		final TextView distanceTextView = (TextView) findViewById(R.id.distance);
		final double distance = getModel().distanceToCurrentPosition(_place.getPosition());
		// A distance of -1 means the current position is unknown, and the undefined text is shown
		// instead.
		if (distance != -1)
		{
			distanceTextView.setText(EvvovioUtils.formatDistance(this, distance) );
		}
		else
		{
			distanceTextView.setText(R.string.distance_undefined);
		}
		
		final Button howToGetButton = (Button) findViewById(R.id.button_how_to_get);
		howToGetButton.setOnClickListener( new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Directions are offered only when the location check passes at the moment of the
				// click.
				if ( checkIfLocationManagerEnabled() )
				{
					dispatchHowToGetIntent(_place);
				}
				
			}
		});
		
		final Button postPhotoButton = (Button) findViewById(R.id.button_post_picture);
		final Button postCommentButton = (Button) findViewById(R.id.button_post_comment);
		
		// Without a signed-in user, both posting buttons are hidden and get no listeners, so
		// doPostPhoto can rely on a current user.
		if (getModel().getUserCurrent() == null)
		{
		    postPhotoButton.setVisibility(View.GONE);
			postCommentButton.setVisibility(View.GONE);
		}
		else
		{
            postPhotoButton.setOnClickListener( new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					// && short-circuits, so the camera check and its alert run only when the
					// device is online.
					if (EvvovioUtils.isOnline() && checkCameraFeature()) 
					{
						showSelectPhotoSourcePopup();
					}
				}
			});
			
			
			postCommentButton.setOnClickListener( new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					if (EvvovioUtils.isOnline())
					{
						showPostCommentPopup();
					}
				}
			});
		}
		
		//description
		final String description = _place.getIntroDescription();
		final TextView descriptionContent = (TextView) findViewById(R.id.description);		
		// Null or empty descriptions hide the text view. Otherwise the HTML markup is stripped and
		// "read more" lifts the line limit once, then hides itself.
		if (description != null && !description.isEmpty())
		{
		    
			descriptionContent.setText( EvvovioUtils.removeHtmlMarkup(description));
			final TextView readMoreV = (TextView) findViewById(R.id.button_read_more);
			readMoreV.setOnClickListener(new View.OnClickListener()
            {                
                @Override
                public void onClick(View v)
                {
                    descriptionContent.setMaxLines(Integer.MAX_VALUE);
                    v.setVisibility(View.GONE);
                }
            });
		}
		else
		{
			descriptionContent.setVisibility(View.GONE);
		}
		
		//_mapbutton
		_mapButton = (ImageView) findViewById(R.id.button_back_to_map);
		_mapButton.setOnClickListener( new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
										
				// The pending transition is overridden right after starting the map, so the slide
				// animation replaces the default one.
				Intent  mapIntent = new Intent(PlaceDetailActivity.this, MapActivity.class);
		        startActivityForResult(mapIntent, 1);
		        
		        overridePendingTransition(R.animator.push_right_in, R.animator.push_right_out );
			}
		});
	}
	
	
	private void dispatchHowToGetIntent(final Place place)
	{
		// Without a known position an alert is shown. With one, the directions URI runs from the
		// current position to the place.
		final Geodetic2D currentPosition = getModel().getCurrentPosition();
		if (currentPosition != null)
		{	
			final Intent howToGetIntent = new Intent(Intent.ACTION_VIEW,
			                                         EvvovioUtils.parseHowToGetUri(currentPosition,
			                                                                       getString(R.string.text_you_are_here), 
			                                                                       place.getPosition(), 
			                                                                       place.getTitle())  );

			// Verify it resolves
			if (howToGetIntent.resolveActivity(getPackageManager()) != null) {
			    startActivity( howToGetIntent );
			}
		}
		else
		{
			ViewUtil.showAlertMessage(this, R.string.warning, R.string.no_gps_postion_yet);
		}
	}
	
	
	//camera and photos
	
	private boolean checkCameraFeature()
	{
		// When the camera feature is missing, a warning is shown and false is returned, so the
		// photo source dialog never opens.
		boolean hasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		if (!hasCamera)
		{
		    ViewUtil.showAlertMessage(this, R.string.warning, R.string.text_no_camera); 
		}
		
		return hasCamera;
	}
	

	
	private void showSelectPhotoSourcePopup()
    {
		SelectPhotoSourceDialogFragment dialog = new SelectPhotoSourceDialogFragment();           
		dialog.show(getFragmentManager(), SelectPhotoSourceDialogFragment.TAG);
    }
	
	
	private void dispatchTakePictureIntent() {
	    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    // Ensure that there's a camera activity to handle the intent
	    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
	        // Create the File where the photo should go
	        try {
	        	// The camera is told through EXTRA_OUTPUT to write the full image into this file,
	        	// and its path is kept for the result handler.
	        	File f = createImageFile();
	        	_photoPath = f.getAbsolutePath();
	            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
	        } catch (IOException e) {
	        	// Error occurred while creating the File
	        	_photoPath = null;
	        }

	        // The intent is still started when file creation failed; in that case _photoPath is
	        // null and nothing is forwarded to the preview.
	        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
	    }
	}

	private File createImageFile() throws IOException {
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = IMAGE_PREFIX + timeStamp + "_";
	    File albumF = getAlbumDir();
	    // When getAlbumDir returns null, File.createTempFile falls back to the system temporary
	    // directory.
	    return File.createTempFile(imageFileName, IMAGE_SUFFIX, albumF);
	}

	private File getAlbumDir() {
	    File storageDir = null;
	    String appName = getString(R.string.app_name);
	    if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
	    {
	    	storageDir = new File(Environment.getExternalStorageDirectory() + CAMERA_DIR + appName);
	        // mkdirs returns false both when the directory already exists and when creation fails,
	        // so exists() tells the two cases apart. The method returns null when creation fails,
	        // and also when storage is not mounted.
	        if (!storageDir.mkdirs()) {
	            if (! storageDir.exists()){
	                Log.d(appName, "failed to create directory");
	                return null;
	            }
	        }
	    }
	    else {
	        Log.v(getString(R.string.app_name), "External storage is not mounted READ/WRITE.");
	    }
	    
	    return storageDir;
	}
	
	private void savePhotoInGallery()
	{
	    // The media scan broadcast makes the captured file show up in the device gallery.
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    File f = new File(_photoPath);
	    Uri contentUri = Uri.fromFile(f);
	    mediaScanIntent.setData(contentUri);
	    sendBroadcast(mediaScanIntent);
	}

	private void dispatchChooseFromGalleryIntent() {
		Intent intent = new Intent(Intent.ACTION_PICK,
		           android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		// The picker is wrapped in a chooser, so the user can choose which app supplies the image.
		startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_image)), SELECT_IMAGE_FILE);
	}
	
	
	
	private void showPostCommentPopup()
	{
		PostCommentDialogFragment dialog = new PostCommentDialogFragment();           
		dialog.show(getFragmentManager(), "SUBMIT_COMMENT");
	}
	
	private void doPostComment(String comment)
	{
		// The blocking dialog is shown first; SubmitPublicationListener dismisses it on success or
		// on error.
		final ProgressDialog waitingPostedCommentDialog = launchWaitingPostedCommentDialog();
		try
        {
            getModel().uploadComment(new SubmitPublicationListener(waitingPostedCommentDialog, this),
                                     true,
                                     "",
                                     URLEncoder.encode(comment, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }		
	}
	
	private ProgressDialog launchWaitingPostedCommentDialog()
	{
		final String dialogTitle   = getResources().getString(R.string.title_please_wait);
		final String dialogMessage = getResources().getString(R.string.text_uploading_comment);
		
		// The dialog is indeterminate and cannot be cancelled, so the user waits for the upload to
		// finish.
		ProgressDialog waitingPostedCommentDialog = ProgressDialog.show(this, dialogTitle, dialogMessage, true);
		waitingPostedCommentDialog.setCancelable(false);
				
		return waitingPostedCommentDialog;
	}
	
	private void doPostPhoto(final Bitmap bitmap)
	{
		// The bitmap is Base64-encoded on the calling thread, before the background task starts.
		final String base64EncodedImage = EvvovioUtils.encodeToBase64String(bitmap);
				
		final HttpClient httpclient = 
                new DefaultHttpClient();
        // The submit URL embeds the selected place id and the current user's token. The photo
        // button is shown only for a signed-in user, so getUserCurrent() is non-null here.
        final HttpPost httppost = 
                new HttpPost( getModel().getEvvovioAPI().getPlaceSubmitPictureURL( getModel().getSelectedPlace().getId(), 
                                                                      getModel().getUserCurrent().getUser().getToken(),
                                                                      "",
                                                                      "" )._path);
        httppost.addHeader("Content-Type", "application/javascript");
                        
        final ProgressDialog uploadingPhotoDialog = 
				ProgressDialog.show(this, 
									getResources().getString(R.string.title_please_wait), 
                                    getResources().getString(R.string.text_uploading_photo),
                                    true);
        uploadingPhotoDialog.setCancelable(false);
		
			// The network call runs in the background. The title starts as the failure text and
			// changes to the success text only when parsePostResponse accepts the response.
			getModel().getContext().getThreadUtils().invokeInBackground(new GTask()
            {
                @Override
                public void run(G3MContext context)
                {
                	String title = PlaceDetailActivity.this.getResources().getString(R.string.photo_has_not_been_uploaded);
                	
                	try
                	{
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                        // The encoded image is sent as the single form field picture_string.
                        nameValuePairs.add(new BasicNameValuePair("picture_string",  URLEncoder.encode(base64EncodedImage,"utf-8")));
                        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                        // Create a response handler
                        ResponseHandler<String> res = new BasicResponseHandler();
                        // BasicResponseHandler returns the body as a String and throws
                        // HttpResponseException, a ClientProtocolException, for statuses of 300
                        // and above, so those end in the failure alert.
                        String response = httpclient.execute(httppost, res);
                        
                        System.out.println(response);
                        
                        if (getModel().parsePostResponse(response)) {
	                        EvvovioApplication.instance().getActionTracker().send( EvvovioUtils.createTrackEvent("Add", "picture","") );
                            title = PlaceDetailActivity.this.getResources().getString(R.string.photo_has_been_uploaded);
                        }
                        
                    	// The progress dialog is dismissed on the success path and in both catch
                    	// blocks, so it never stays up after the request ends.
                    	uploadingPhotoDialog.dismiss();
                    }
                    catch (ClientProtocolException e)
                    {
                    	uploadingPhotoDialog.dismiss();
                    }
                    catch (IOException e)
                    {
                    	uploadingPhotoDialog.dismiss();
                    }
                	// Each upload makes its own client, so its connections are released here.
                	httpclient.getConnectionManager().shutdown();
            		
            		final String finalTitle = title;
                	
            		// The result alert is built on the UI thread, and its title is copied to a
            		// final local so the Runnable can capture it.
            		runOnUiThread(new Runnable()
            		{
            			@Override
            			public void run()
            			{
            				AlertDialog.Builder builder = new AlertDialog.Builder(PlaceDetailActivity.this);
	            			builder.setTitle(finalTitle)
	                		       .setCancelable(false)
	                		       .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
	                		           public void onClick(DialogInterface dialog, int id) {
	                		               dialog.dismiss();
	                		           }
	                		       });
	            			builder.show();
            			}
            		});
            		
                }
            }, true);
	}
	
	
	private void onWikipediaLinkClick(String url)
	{
		// The URL opens in whichever app handles ACTION_VIEW for it.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);
	}
	
	
	/**
	 * Renders publications as rows with a two-line preview. Each row has a "read more" control
	 * that expands it in place, and Wikipedia, user and other sources get different decorations.
	 */
	private class PublicationAdapter extends ArrayAdapter<Publication>
	{
	    /**
	     * Holds one expansion flag per item, indexed by position. The constructor and addAll
	     * resize it; addAll sizes it to the added collection alone, which matches the item count
	     * only after clear(), as onPlaceChanged does.
	     */
	    private final List<Boolean> _rowExpanded = new ArrayList<Boolean>();
	    
		final LayoutInflater _inflater;
		
		private final int _resource;
		private final int _textViewResourceId;
				
		public PublicationAdapter(Context context, int resource, int textViewResourceId, List<Publication> objects)
		{
			super(context, resource, textViewResourceId, objects);

			_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			_resource = resource;
			_textViewResourceId = textViewResourceId;
			
			resetRowExpanded(objects.size());
		}

		private void resetRowExpanded(final int objectCount)
		{
		    _rowExpanded.clear();		    
	        for (int i = 0; i < objectCount; i++)
	        {
	            _rowExpanded.add(false);
	        }
		}
		
		@Override
		public void addAll(Collection<? extends Publication> collection)
		{
		    resetRowExpanded(collection.size());
		    super.addAll(collection);
		}
		
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent)
		{
		    View rowView;
		    ViewHolderListItem vHolder;
		    
			if  (convertView == null)
			{
				// A new row is inflated only when there is no view to recycle, and its child views
				// are cached in a holder stored as the row's tag.
				rowView = _inflater.inflate(_resource, parent, false);
				
				vHolder = new ViewHolderListItem();
				vHolder._copyRightV      = rowView.findViewById(R.id.copyright);			
				vHolder._linkContainerVG = (ViewGroup) rowView.findViewById(R.id.link_container);				
				vHolder._logoIV          = (ImageView) rowView.findViewById(R.id.logo);
	            vHolder._publicationAuthorTV   = (TextView) rowView.findViewById(R.id.publication_author);           
				vHolder._publicationContentTV  = (TextView) rowView.findViewById(_textViewResourceId);							
				vHolder._userAvatarUIV   = (UrlImageView) rowView.findViewById(R.id.user_avatar);
				vHolder._userAvatarUIV.setCircleClip(true);
				vHolder._userAvatarUIV.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				
		        vHolder._readMoreV    = rowView.findViewById(R.id.button_read_more);
		        
				rowView.setTag(vHolder);				
			}
			else {				
				vHolder = (ViewHolderListItem) convertView.getTag();
				// A recycled row still holds the link views of its previous Wikipedia item, so
				// they are removed before the row is rebound.
				vHolder._linkContainerVG.removeAllViews();
				rowView = convertView;
			}
			
			// Rebound on every call so a recycled row expands its current position
			vHolder._readMoreV.setOnClickListener(new View.OnClickListener()
                {                
                    @Override
                    public void onClick(View v)
                    {
                        // Marking the flag and calling notifyDataSetChanged makes getView redraw
                        // the row in its expanded state.
                        _rowExpanded.set(position, true);
                        notifyDataSetChanged();
                    }
                });
			
			final Publication publication = getItem(position);
			
			vHolder._publicationAuthorTV.setText(publication.getAuthorName());
			vHolder._publicationContentTV.setText(EvvovioUtils.removeHtmlMarkup(publication.getHtmlText()));


			switch (publication.getSource())
			{
				case Publication.Wikipedia:

		    		vHolder._logoIV.setVisibility(View.VISIBLE);
		    		vHolder._logoIV.setImageDrawable(PlaceDetailActivity.this.getResources().getDrawable(R.drawable.logo_wikipedia));
					
					vHolder._userAvatarUIV.setVisibility(View.GONE);
					vHolder._publicationAuthorTV.setVisibility(View.GONE);

					vHolder._linkContainerVG.setVisibility(View.VISIBLE);
					
					ArrayList<Link> links = publication.getLinks();
					// One clickable text view is inflated per link; clicking it opens the link's
					// URL path.
					for (final Link link : links)
					{
						TextView linkTextView = (TextView) _inflater.inflate(R.layout.row_link, vHolder._linkContainerVG, false);
						linkTextView.setText(link.getLinkLabel());
						linkTextView.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								onWikipediaLinkClick(link.getLink().getPath());
							}
						});
						
						vHolder._linkContainerVG.addView(linkTextView);
					}

					vHolder._copyRightV.setVisibility(View.GONE);
					
					break;
					
				case Publication.Evvovio: //User Publication
				    vHolder._logoIV.setVisibility(View.GONE);
				    vHolder._userAvatarUIV.setVisibility(View.VISIBLE);
					
                    Handler imageHandler = vHolder._userAvatarUIV.getUiHandler();
                    // The avatar view is sent DOWNLOADING before any fetch, and NOT_DOWNLOADED
                    // when the author has no icon URL.
                    imageHandler.sendEmptyMessage(ImageDownloaderUtil.DownloadImageListener.DOWNLOADING);
                    URL avatarUrl = publication.getAuthorIconUrl();
                     if (!avatarUrl.isNull())
                     {                         
                         ImageDownloaderUtil.downloadImage(avatarUrl, imageHandler);
                     }
                     else
                     {
                         imageHandler.sendEmptyMessage(ImageDownloaderUtil.DownloadImageListener.NOT_DOWNLOADED);
                     }
                     
                     vHolder._publicationAuthorTV.setVisibility(View.VISIBLE);

                     vHolder._linkContainerVG.setVisibility(View.GONE);
                     
                     vHolder._copyRightV.setVisibility(View.GONE);
                     
                     break;
					
				default:
				    vHolder._logoIV.setVisibility(View.VISIBLE);
                    vHolder._logoIV.setImageDrawable(PlaceDetailActivity.this.getResources().getDrawable(R.drawable.logo_ta));
                    
                    vHolder._userAvatarUIV.setVisibility(View.GONE);                    
                    vHolder._publicationAuthorTV.setVisibility(View.VISIBLE);
                    
                    vHolder._linkContainerVG.setVisibility(View.GONE);                    
                    
                    vHolder._copyRightV.setVisibility(View.VISIBLE);
				    
			}
						
		
		    // Collapsed rows show two lines and the "read more" control; expanded rows lift the
		    // line limit and hide the control.
		    if (_rowExpanded.get(position))
		    {
		        vHolder._readMoreV.setVisibility(View.GONE);
    		    vHolder._publicationContentTV.setMaxLines(Integer.MAX_VALUE);
		    }
		    else
		    {
		        vHolder._readMoreV.setVisibility(View.VISIBLE);
		        vHolder._publicationContentTV.setMaxLines(2);
		    }
		    
			return rowView;

		}

	}
	
	/**
	 * Caches a row's child views so recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolderListItem
	{
		TextView       _publicationAuthorTV;
		View           _copyRightV;
		ImageView      _logoIV;
		TextView       _publicationContentTV;
		UrlImageView   _userAvatarUIV;
		ViewGroup      _linkContainerVG;
		
		View           _readMoreV;
	}


	/**
	 * Reports the result of a comment upload. On success or error it dismisses the waiting dialog
	 * and shows an alert on the UI thread, using the given context, which is this activity.
	 */
	private class SubmitPublicationListener implements GenericListener
	{
		private final ProgressDialog _waitingPostedCommentDialog;
		private final Context        _context;
		
	    
		
		public SubmitPublicationListener(ProgressDialog waitingPostedCommentDialog, Context context)
		{
			super();	
			
			_waitingPostedCommentDialog = waitingPostedCommentDialog;
			_context = context;
		}

		@Override
		public void onSuccess(final String successMessage)
		{
			// The analytics event is sent before the UI update is posted.
			EvvovioApplication.instance().getActionTracker().send( EvvovioUtils.createTrackEvent("Add", "comment", "") );
			
			System.out.println( "Uploaded: " + successMessage );
			runOnUiThread( new Runnable()
			{

				@Override
				public void run()
				{					
					_waitingPostedCommentDialog.dismiss();
				
					AlertDialog.Builder builder = new AlertDialog.Builder(_context);
					builder.setTitle(R.string.comment_has_been_uploaded)
					       .setCancelable(false)
					       .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					               dialog.dismiss();
					           }
					       });
					builder.show();
				}
				
			});
		}

		@Override
		public void onError(final String errorMessage)
		{
			System.out.println( "Error uploading comment: " + errorMessage );
			runOnUiThread( new Runnable()
			{

				@Override
				public void run()
				{					
					_waitingPostedCommentDialog.dismiss();
					
					AlertDialog.Builder builder = new AlertDialog.Builder(_context);
	                // On error, the alert shows the failure title with the error message as its
	                // body.
	                builder.setTitle(R.string.comment_has_not_been_uploaded)
	                       .setCancelable(false)
	                       .setMessage(errorMessage)
	                       .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
	                           public void onClick(DialogInterface dialog, int id) {
	                               dialog.dismiss();
	                           }
	                       });
	                builder.show();
				}
				
			});
			
		}
		
		@Override
        public void dispose()
        {
            //Nothing to do here               
        }

	}
	

}
