/*
 * Static helpers shared by the app: connectivity and location checks that warn the user when
 * unavailable, marker and drawable lookup by place type, density-based image size choice, distance
 * formatting, directions URI building, media path lookup, bitmap to Base64 encoding, screen
 * metrics and analytics event maps. The context, model and connectivity manager are fetched lazily
 * from the application singleton on first use and kept in static fields, so each helper that uses
 * them needs the application instance to exist already. Some helpers take a caller-supplied
 * context while others read the application's resources directly.
 */
package com.evvovio.trip.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.gms.analytics.HitBuilders;
import com.evvovio.trip.R;
import com.evvovio.trip.base.EvvovioApplication;
import com.evvovio.trip.commons.model.IconImage;
import com.evvovio.trip.commons.model.ImageSize;
import com.evvovio.trip.commons.model.Place_Type;
import com.evvovio.trip.commons.model.EvvovioModel;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;

import org.alnezo.mobile.generated.Geodetic2D;
import org.alnezo.mobile.specific.Image_Android;

public class EvvovioUtils {

    /**
     * Null until getContext first runs, then reused by every helper that needs a context without
     * taking one.
     */
    private static Context _context = null;
    private static EvvovioModel _model = null;
    private static ConnectivityManager _connectivityManager = null;

    /**
     * Returns the cached application context, reading it from the application singleton only on
     * the first call.
     */
    private static Context getContext() {
        if (_context == null) {
            _context = EvvovioApplication.instance().getApplicationContext();
        }
        return _context;
    }

    private static EvvovioModel getModel() {
        if (_model == null) {
            _model = EvvovioApplication.instance().getModel();
        }
        return _model;
    }

    /**
     * Resolved once from the system service and then shared by isOnline and isWifiConnected.
     */
    public static ConnectivityManager getConnectivityManager() {
        if (_connectivityManager == null) {
            _connectivityManager = (ConnectivityManager) getContext().
                    getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return _connectivityManager;
    }

    /**
     * A null active network counts as offline; in that case a toast tells the user there is no
     * connection, so callers need not show their own message before acting on false.
     */
    public static boolean isOnline() {
        ConnectivityManager connMgr = getConnectivityManager();
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean isOnLine = networkInfo != null && networkInfo.isConnected();
        if (!isOnLine) {
            ViewUtil.showToast(R.string.no_network_connection);
        }
        return isOnLine;
    }
    
    /**
     * Looks only at the Wi-Fi network type, so a device connected over mobile data still gets
     * false.
     */
    public static boolean isWifiConnected() {
        ConnectivityManager connMgr = getConnectivityManager();
        NetworkInfo mWifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifi.isConnected();
    }

    /**
     * The constructor takes twelve images by position: the first six are the generic POI marker,
     * the seventh the hotel marker, the next three the restaurant marker, then the
     * current-location marker and the anchor widget. Each slot decodes its own bitmap, so no image
     * object is shared between slots, and the order must match the IconImage constructor's
     * parameters.
     */
    public static IconImage createIconImage() {
        return new IconImage(createImageFromResource(getContext(), R.drawable.marker_poi),
                createImageFromResource(getContext(), R.drawable.marker_poi),
                createImageFromResource(getContext(), R.drawable.marker_poi),
                createImageFromResource(getContext(), R.drawable.marker_poi),
                createImageFromResource(getContext(), R.drawable.marker_poi),
                createImageFromResource(getContext(), R.drawable.marker_poi),
                createImageFromResource(getContext(), R.drawable.marker_hotel),
                createImageFromResource(getContext(), R.drawable.marker_restaurant),
                createImageFromResource(getContext(), R.drawable.marker_restaurant),
                createImageFromResource(getContext(), R.drawable.marker_restaurant),
                createImageFromResource(getContext(), R.drawable.my_location),
                createImageFromResource(getContext(), R.drawable.anchor_widget)
        );
    }


    /**
     * Asks the model's location manager whether the service is on; when it is off an alert is
     * shown on the given activity before false is returned.
     */
    public static boolean isLocationManagerEnabled(Activity activity) {
        boolean isLocationServiceEnabled = getModel().getLocationManager().serviceIsEneabled();
        if (!isLocationServiceEnabled) {
            ViewUtil.showAlertMessageNoGps(activity);
        }
        return isLocationServiceEnabled;
    }


    /**
     * Gets the image size for the current screen density.
     */
    public static ImageSize getImageSizeForCurrentDPI() {
        DisplayMetrics displayMetrics = EvvovioApplication.instance().getResources().getDisplayMetrics();
        ImageSize imageSize = ImageSize.HD;
        // Only exact density buckets match: low to THUMB, medium to SMALL, high to MEDIUM, xhigh
        // to LARGE. Any other value, including xxhigh and in-between densities such as tvdpi
        // (213), falls to HD, so a 213 dpi device gets HD rather than MEDIUM.
        switch (displayMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                imageSize = ImageSize.THUMB;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                imageSize = ImageSize.SMALL;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                imageSize = ImageSize.MEDIUM;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                imageSize = ImageSize.LARGE;
                break;
            default:
                imageSize = ImageSize.HD;
                break;
        }

        return imageSize;
    }

    /**
     * Hotel and restaurant have their own markers; every other type keeps the generic POI marker.
     * A null type throws NullPointerException from the switch.
     */
    public static int getDrawableDetailIconId(Place_Type placeType){
    	int pin = R.drawable.marker_poi;
    	switch(placeType){
    	case HOTEL:
    		pin = R.drawable.marker_hotel;
    		break;
    	case RESTAURANT:
    		pin = R.drawable.marker_restaurant;
    		break;
    	}    	
    	return pin;
    }
    
    /**
     * Loads the drawable chosen by getDrawableDetailIconId from the application's resources.
     */
    public static Drawable getDrawablePlaceType(Place_Type placeType) {
        return EvvovioApplication.instance().getResources().getDrawable(getDrawableDetailIconId(placeType));
    }

    public static Drawable getDrawable(int id) {
        return EvvovioApplication.instance().getResources().getDrawable(id);
    }

    /**
     * Decodes the drawable resource into a full bitmap and wraps it in the map library's image
     * type.
     */
    public static Image_Android createImageFromResource(Context context, int drawableId) {
        return new Image_Android(BitmapFactory.decodeResource(context.getResources(), drawableId), null);
    }

    /**
     * Distance is taken as meters: above 1000 it is shown in kilometers with two decimals,
     * otherwise as whole meters. For example 1534.0 gives "1.53" with the kilometer label, while
     * exactly 1000 stays "1000" with the meter label. The default locale formats the number, so
     * the decimal separator may be a comma.
     */
    public static String formatDistance(Context context, double distance) {
        if (distance > 1000) {
            return String.format("%.2f %s", distance / 1000, context.getResources().getString(R.string.kilometer));
        } else {
            return String.format("%.0f %s", distance, context.getResources().getString(R.string.meter));
        }
    }

    /**
     * Start and target coordinates are written in degrees, each followed by its title in
     * parentheses. Locale.ENGLISH keeps a decimal point in the numbers whatever the device locale;
     * %f prints six decimals, so latitude 40.4168 becomes 40.416800. Titles are inserted as given.
     */
    public static Uri parseHowToGetUri(Geodetic2D startPos, String startPosTitle, Geodetic2D targetPos,
                                       String targetTitle) {
        String urlString = String
                .format(Locale.ENGLISH,
                        "http://maps.google.com/maps?saddr=%f,%f(%s)&daddr=%f,%f (%s)",
                        startPos._latitude._degrees, startPos._longitude._degrees, startPosTitle,
                        targetPos._latitude._degrees, targetPos._longitude._degrees, targetTitle);
        return Uri.parse(urlString);
    }

    /**
     * Queries only the media DATA column for the URI and returns the first row's value, or null
     * when the query gives no rows; the cursor is closed before returning.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            res = cursor.getString(column_index);
        }
        cursor.close();
        return res;
    }

    /**
     * Compresses the bitmap as JPEG at quality 100 into memory and returns those bytes as Base64
     * text; the DEFAULT flag inserts line breaks into the output.
     */
    public static String encodeToBase64String(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * Converts a dimension resource to whole pixels for the current density;
     * getDimensionPixelOffset drops the fractional part instead of rounding.
     */
    public static int getDimensionInPixel(int resId) {
        return EvvovioApplication.instance().getResources().getDimensionPixelOffset(resId);
    }

    /**
     * Builds fresh metrics from the default display on every call; nothing is cached.
     */
    public static DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    /**
     * Parses the string as HTML and keeps only its text, so tags are dropped and entities such as
     * &amp; become their characters.
     */
    public static String removeHtmlMarkup(String htmlString){
    	return Html.fromHtml(htmlString).toString();
    }
    
    /**
     * Returns the parameters of one analytics event hit as a map, ready to be passed to a tracker.
     */
    public static Map<String,String> createTrackEvent(String category, String action, String label ){
    	return new HitBuilders.EventBuilder()
        .setCategory(category)
        .setAction(action)
        .setLabel(label).build();

    }
}
