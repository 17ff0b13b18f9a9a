/*
 * EvvovioModel is the shared state behind the trip screens: the logged-in user, the device
 * position, the selected place, the current trip, and the nearby and recommended place lists, each
 * with its own listener list. It must get a widget through setWidget before any method that calls
 * getContext, because the constructor leaves the widget unset. Location updates pass through
 * onLocationChanged into setCurrentPosition, which starts the nearby and recommended downloads
 * with the model itself as the listener. The onNearbyPlacesChanged and onRecommendedPlacesChanged
 * callbacks then replace the lists in place and notify the registered listeners. Setting a user
 * requests a websocket URL, and onGetWebsocketURL, onMesssage, onError and onClose then open,
 * authenticate and close the user and trip tubes, matching each socket event by its URL path.
 */
package com.evvovio.trip.commons.model;

import com.evvovio.trip.commons.basic.PlaceImageBuilder;
import com.evvovio.trip.commons.basic.PlaceMarkUserData;
import com.evvovio.trip.commons.basic.SavedCompleteTripListener;
import com.evvovio.trip.commons.basic.SaverManager;
import com.evvovio.trip.commons.basic.EvvovioParser;
import com.evvovio.trip.commons.changedlistener.PlaceChangedListener;
import com.evvovio.trip.commons.changedlistener.UserWebsocketListener;
import com.evvovio.trip.commons.downloadlistener.CompleteTripGetDownloadListener;
import com.evvovio.trip.commons.downloadlistener.GetWebsocketDownloadListener;
import com.evvovio.trip.commons.downloadlistener.PlaceGetDownloadListener;
import com.evvovio.trip.commons.downloadlistener.SubmitPublicationDownloadListener;
import com.evvovio.trip.commons.downloadlistener.TripGuideGetDownloadListener;
import com.evvovio.trip.commons.listener.CompleteTripDownloadedListener;
import com.evvovio.trip.commons.listener.GenericListener;
import com.evvovio.trip.commons.listener.GetEvvovioObjectListener;
import com.evvovio.trip.commons.listener.NearbyPlacesChangeListener;
import com.evvovio.trip.commons.listener.PacketDownloadedListener;
import com.evvovio.trip.commons.listener.PlaceGetNearbyDownloadListener;
import com.evvovio.trip.commons.listener.RecommendedPlacesChangeListener;
import com.evvovio.trip.commons.listener.RecommendedPlacesDownloadListener;
import com.evvovio.trip.commons.listener.TripGuidesDownloadedListener;
import com.evvovio.trip.commons.listener.UserStatusListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.alnezo.mobile.generated.AltitudeMode;
import org.alnezo.mobile.generated.G3MContext;
import org.alnezo.mobile.generated.G3MWidget;
import org.alnezo.mobile.generated.Geodetic2D;
import org.alnezo.mobile.generated.Geodetic3D;
import org.alnezo.mobile.generated.IByteBuffer;
import org.alnezo.mobile.generated.IFactory;
import org.alnezo.mobile.generated.IJSONParser;
import org.alnezo.mobile.generated.ILocationManager;
import org.alnezo.mobile.generated.ILogger;
import org.alnezo.mobile.generated.IStringBuilder;
import org.alnezo.mobile.generated.IWebSocket;
import org.alnezo.mobile.generated.IWebSocketListener;
import org.alnezo.mobile.generated.JSONBaseObject;
import org.alnezo.mobile.generated.JSONNumber;
import org.alnezo.mobile.generated.JSONObject;
import org.alnezo.mobile.generated.JSONString;
import org.alnezo.mobile.generated.LocationChangedListener;
import org.alnezo.mobile.generated.Mark;
import org.alnezo.mobile.generated.MarkTouchListener;
import org.alnezo.mobile.generated.MarksRenderer;
import org.alnezo.mobile.generated.NonOverlappingMark;
import org.alnezo.mobile.generated.NonOverlappingMarksRenderer;
import org.alnezo.mobile.generated.Sector;
import org.alnezo.mobile.generated.StaticImageBuilder;
import org.alnezo.mobile.generated.TimeInterval;
import org.alnezo.mobile.generated.URL;

/**
 * One object plays several listener roles at once: location source, download target for place and
 * websocket-URL requests, and the websocket listener for both tubes. This is why every socket
 * callback has to tell the two tubes apart by URL path.
 */
public class EvvovioModel implements UserWebsocketListener, RecommendedPlacesChangeListener,
        LocationChangedListener, NearbyPlacesChangeListener, IWebSocketListener,
        PacketDownloadedListener {


    /**
     * Set only in setWidget. getContext dereferences it, so every download, planet and camera call
     * fails until setWidget has run.
     */
    private G3MWidget _g3mWidget;

    //Listeners

    private ArrayList<NearbyPlacesChangeListener> _nearbyPlacesChangeListeners;
    /**
     * Created once and never replaced, so a reference returned by getNearbyPlaces stays live and
     * shows every later change made by setNearbyPlaces or addNearbyPlace.
     */
    private ArrayList<Place> _nearbyPlaces;

    private ArrayList<RecommendedPlacesChangeListener> _recommendedPlacesChangeListeners;
    /**
     * The model disposes the entries in this list when setRecommendedPlaces replaces them, so
     * callers must not keep using old entries after a refresh.
     */
    private ArrayList<PlaceRecommendation> _recommendedPlaces;


    /**
     * Holds a copy of the constructor argument. It provides the type icons, the anchor widget and
     * the my-location image used for every mark built here.
     */
    private IconImage _iconImages;
    /**
     * Receives the marks from addPlaceToMarkRenderer and the touch listener from
     * setMarkPlaceTouchListener. reloadNonOverlappingMarks works on a separate renderer passed in
     * by the caller.
     */
    private MarksRenderer _places;
    /**
     * The last message given to notifyError. setUser(null) passes it to onUserNoLogged, so it may
     * describe an earlier failure.
     */
    private String _lastError;
    private UserStatusListener _userStatusListener;
    private ILocationManager _locationManager;
    private UserCurrent _user;
    /**
     * Place.none means no filtering. Any other value lets addPlaceToMarkRenderer add only places
     * of that type.
     */
    private Place_Type _mapFilterOption;
    /**
     * Stays null until the first location fix. distanceToCurrentPosition returns -1 and centerMap
     * does nothing while it is null.
     */
    private Geodetic2D _currentPosition;
    private Place _selectedPlace;
    private CompleteTrip _currentTrip;
    
    /**
     * Created in onGetWebsocketURL. Set back to null by setUserTubeOpened or setTripTubeOpened
     * only when an open tube is marked closed.
     */
    private IWebSocket _webSocketUser;
    private IWebSocket _webSocketTrip;

    /**
     * Keys received with the websocket URL. They are sent back as the "key" field of the auth
     * frame once the tube reports "o".
     */
    private String _webSocketUserToken;
    private String _webSocketTripToken;
    /**
     * These paths are the only way the shared socket callbacks tell the user tube from the trip
     * tube. Both start empty, and when the two paths are equal the user branch always wins.
     */
    private String _webSocketUserUrlPath;
    private String _webSocketTripUrlPath;
    /**
     * These flags turn true only when an "o" message arrives, not in onOpen. onGetWebsocketURL
     * will not create a new socket while a flag is true.
     */
    private boolean _isUserTubeOpen;
    private boolean _isTripTubeOpen;
    private PlaceChangedListener _placeChangedListener;
    private LocationChangedListener _locationChangedListener;
    /**
     * Null until saveSelectedCompleteTrip runs. Each save replaces it with a new SaverManager, and
     * cancelSaving acts on whichever one is current.
     */
    private SaverManager _currentSaver;



    /**
     * Builds every request URL this model sends, from the tubes URL and API key given to the
     * constructor.
     */
    private final EvvovioAPI _evvovioAPI;


    //Methods

    public EvvovioModel(URL tubesURL, final String apiKey, IconImage iconImage, MarksRenderer places) {

        _nearbyPlacesChangeListeners = new ArrayList<NearbyPlacesChangeListener>();
        _nearbyPlaces = new ArrayList<Place>();

        _recommendedPlacesChangeListeners = new ArrayList<RecommendedPlacesChangeListener>();
        _recommendedPlaces = new ArrayList<PlaceRecommendation>();

        // Copies the icon set, so later changes to the caller's IconImage do not affect marks
        // built here.
        _iconImages = iconImage.copy();
        _places = places;
        _userStatusListener = null;
        _user = null;
        _mapFilterOption = Place.none;
        _currentPosition = null;
        _currentTrip = null;
        
        _webSocketUser = null;
        _webSocketTrip = null;

        _webSocketUserToken = "";
        _webSocketTripToken = "";
        _webSocketUserUrlPath = "";
        _webSocketTripUrlPath = "";
        _isUserTubeOpen = false;
        _isTripTubeOpen = false;

        _placeChangedListener = null;
        _locationChangedListener = null;
        _currentSaver = null;
        // This is the only field assigned from both constructor arguments. _g3mWidget and
        // _locationManager stay null until setWidget.
        _evvovioAPI = new EvvovioAPI(tubesURL, apiKey);
    }


    /**
     * The result comes back through PlaceGetNearbyDownloadListener, which is handed this model as
     * its target. Unlike the recommended-place requests, this one passes false as the final
     * argument.
     */
    private void loadNearbyPlaces(Geodetic2D newLocation) {

        getContext().getDownloader().requestBuffer(getEvvovioAPI().getPlaceGetNearbyURL(newLocation), 10000, TimeInterval.zero(), false,
                new PlaceGetNearbyDownloadListener(this), false);

    }

    /**
     * Asks for recommendations of type codes "1" to "7" inside the caller's sector, with the same
     * request options as the position-based overload.
     */
    private void loadRecommendedPlaces(Sector sector) {

        // Place type codes 1 to 7 are requested.
        ArrayList<String> placeTypes = new ArrayList<String>();
        placeTypes.add("1");
        placeTypes.add("2");
        placeTypes.add("3");
        placeTypes.add("4");
        placeTypes.add("5");
        placeTypes.add("6");
        placeTypes.add("7");

        getContext().getDownloader().requestBuffer(
                getEvvovioAPI().getRecommendedPlacesURL(sector, placeTypes), 10000, TimeInterval.zero(), false,
                new RecommendedPlacesDownloadListener(getContext(), this), true);
    }

    private void loadRecommendedPlaces(Geodetic2D position, ArrayList<String> placesTypes) {

        // Builds a box one degree wide and one degree tall centred on the position. For example,
        // latitude 40 and longitude -3 give a sector from (39.5, -3.5) to (40.5, -2.5).
        Sector sector = Sector.fromDegrees(position._latitude._degrees -0.5, position._longitude._degrees-0.5,
                position._latitude._degrees +0.5, position._longitude._degrees+0.5);

        getContext().getDownloader().requestBuffer(
                getEvvovioAPI().getRecommendedPlacesURL(sector, placesTypes), 10000, TimeInterval.zero(), false,
                new RecommendedPlacesDownloadListener(getContext(), this), true);
    }


    private void reloadMap()
    {

    }

    /**
     * Drops the user and status listener without firing onUserNoLogged, then disposes the API
     * helper that the model created itself.
     */
    @Override
    public void dispose() {
        _user = null;
        _userStatusListener = null;

        if (_evvovioAPI != null)
            _evvovioAPI.dispose();
    }

    /**
     * Call this before anything that uses getContext. Each call creates a new location manager and
     * registers the model on it, so later fixes reach onLocationChanged and then
     * setCurrentPosition.
     */
    public final void setWidget(G3MWidget g3mWidget) {
        _g3mWidget = g3mWidget;

        _locationManager = IFactory.instance().createLocationManager();
        _locationManager.addLocationChangedListener(this);
    }

    /**
     * A non-null user triggers the request for the user websocket URL, answered in
     * onGetWebsocketURL. onUserNoLogged receives whatever notifyError stored last, so a specific
     * reason must be recorded before this is called with null. A null user closes both tubes, whose
     * auth frames carry the user, so the next login opens and authenticates its own.
     */
    public final void setUser(UserCurrent user) {


        _user = user;
        if (_user == null) {
            // A socket is closed here even if it never reached "o". However, the setTubeOpened
            // calls below clear the reference only when the flag was true, so a socket that never
            // got "o" keeps its reference.
            if (_webSocketUser != null) _webSocketUser.close();
            if (_webSocketTrip != null) _webSocketTrip.close();
            setUserTubeOpened(false);
            setTripTubeOpened(false);
        }
        // The request uses the token of the newly set user. It runs before the status listener is
        // told, so the listener sees a login whose tube is still pending.
        if(_user!=null)
             getContext().getDownloader().requestBuffer(getEvvovioAPI().getUserGetWebsocketURL(_user.getUser().getToken()),
                     10000, TimeInterval.fromSeconds(10), true, new GetWebsocketDownloadListener(getContext(), this), false);


        // No status listener means the change happens silently. A null user reports getLastError,
        // which may be null if no error was ever recorded.
        if (_userStatusListener != null) {
            if (_user != null)
                _userStatusListener.onUserLogged();
            else
                _userStatusListener.onUserNoLogged(getLastError());
        }

    }

    /**
     * Acts only when the state actually changes. Closing clears the socket reference so the next
     * onGetWebsocketURL can build a new socket, since that method only checks the open flag.
     */
    private void setUserTubeOpened(boolean open)
    {
        if(_isUserTubeOpen != open)
        {
            _isUserTubeOpen = open;

            if(!_isUserTubeOpen)
            {
                _webSocketUser = null;
            }

            if (_isUserTubeOpen) {
            }
        }

    }

    /**
     * Same rule as the user tube: repeated calls with the same value do nothing, and closing drops
     * the trip socket reference.
     */
    private void setTripTubeOpened(boolean open)
    {
        if(_isTripTubeOpen != open)
        {
            _isTripTubeOpen = open;

            if(!_isTripTubeOpen)
            {
                _webSocketTrip = null;
            }

            if (_isTripTubeOpen) {
            }
        }
    }

    /**
     * Rebuilds the renderer from nothing: current-trip places first, then the selected place, then
     * a my-location mark. Any mark added elsewhere is removed by the removeAllMarks call.
     */
    public final void reloadNonOverlappingMarks(NonOverlappingMarksRenderer places)
    {
        places.removeAllMarks();

        // A single anchor image builder is shared as the second builder by every mark built in
        // this call.
        StaticImageBuilder sibAnchorWidget = new StaticImageBuilder(getIconImages().getAnchorWidgetImage(),
                getIconImages().getAnchorWidgetImageID());


        //Places from CurrentCompleteTrip
        if (getSelectedPlace() != null) {
            if (getCurrentCompleteTrip() != null) {
                ArrayList<Place> tripPlaces = getCurrentCompleteTrip().getTripPlaces();
                int numPlaces = tripPlaces.size();
                for (int i = 0; i < numPlaces; i++) {
                    Place aux = tripPlaces.get(i);
                    // The trip's copy of the selected place is skipped by id. The selected place
                    // is added once after the loop, so it is never drawn twice.
                    if (aux.getId() != getSelectedPlace().getId()) {


                        NonOverlappingMark nolMark;

                        // A place with at least one picture shows its first picture through
                        // PlaceImageBuilder. One with no pictures falls back to the static icon
                        // for its place type.
                        if (aux.getPictures().size() > 0) {

                            PlaceImageBuilder builder = new PlaceImageBuilder(aux.getPicture(0).getImgUrl().getPath());
                            nolMark = new NonOverlappingMark(builder, sibAnchorWidget, new Geodetic3D(aux.getPosition(), 0.0), null, 50.0f);

                        } else {
                            StaticImageBuilder sib = new StaticImageBuilder(getIconImages().getImage(aux.getPlaceType()),
                                    getIconImages().getImageID(aux.getPlaceType()));

                            nolMark = new NonOverlappingMark(sib, sibAnchorWidget, new Geodetic3D(aux.getPosition(), 0.0), null, 50.0f);
                        }

                        // The mark takes the place's string id, which lets a touched mark be
                        // traced back to its place.
                        nolMark.setID(aux.getStrId());
                        places.addMark(nolMark);
                    }
                }
            }

            //Añadimos mark de la selectedPlace

            NonOverlappingMark nolMark;
            // The selected place's icon-only mark uses the constructor without the 50.0f argument,
            // unlike the trip marks and the picture variant.
            if (getSelectedPlace().getPictures().size() > 0) {

                PlaceImageBuilder builder = new PlaceImageBuilder(getSelectedPlace().getPicture(0).getImgUrl().getPath());
                nolMark = new NonOverlappingMark(builder, sibAnchorWidget, new Geodetic3D(getSelectedPlace().getPosition(), 0.0), null, 50.0f);

            } else {


                nolMark = new NonOverlappingMark(new StaticImageBuilder(getIconImages().getImage(getSelectedPlace().getPlaceType()),
                        getIconImages().getImageID(getSelectedPlace().getPlaceType())), sibAnchorWidget, new Geodetic3D(getSelectedPlace().getPosition(), 0.0), null);
            }
            nolMark.setID(getSelectedPlace().getStrId());
            places.addMark(nolMark);
        }
        else
        {
            // With no selection, every trip place gets a mark and none is skipped.
            if (getCurrentCompleteTrip() != null) {
                ArrayList<Place> tripPlaces = getCurrentCompleteTrip().getTripPlaces();
                int numPlaces = tripPlaces.size();
                for (int i = 0; i < numPlaces; i++) {
                    Place aux = tripPlaces.get(i);

                    NonOverlappingMark nolMark;

                    if (aux.getPictures().size() > 0) {

                        PlaceImageBuilder builder = new PlaceImageBuilder(aux.getPicture(0).getImgUrl().getPath());
                        nolMark = new NonOverlappingMark(builder, sibAnchorWidget, new Geodetic3D(aux.getPosition(), 0.0), null, 50.0f);

                    } else {
                        StaticImageBuilder sib = new StaticImageBuilder(getIconImages().getImage(aux.getPlaceType()),
                                getIconImages().getImageID(aux.getPlaceType()));

                        nolMark = new NonOverlappingMark(sib, sibAnchorWidget, new Geodetic3D(aux.getPosition(), 0.0), null, 50.0f);

                    }

                    nolMark.setID(aux.getStrId());
                    places.addMark(nolMark);
                }
            }

        }

        // The my-location mark is added last and gets no ID, so touch handling cannot map it to a
        // place.
        if(getCurrentPosition()!=null)
        {
            StaticImageBuilder sibMyLocation = new StaticImageBuilder(getIconImages().getMyLocationImage(),
                     getIconImages().getMyLocationImageID());

            NonOverlappingMark nolMark = new NonOverlappingMark(sibMyLocation, sibAnchorWidget,
                    new Geodetic3D(getCurrentPosition()._latitude, getCurrentPosition()._longitude, 0.0), null);
            places.addMark(nolMark);
        }

    }

    /**
     * Logs and stores the error. Only setUser(null) reads the stored value back, through
     * onUserNoLogged.
     */
    public final void notifyError(String error) {
        ILogger.instance().logError(error);
        _lastError = error;
    }

    public final String getLastError() {
        return _lastError;
    }

    public final UserCurrent getUserCurrent() {
        return _user;
    }

    /**
     * Returns null until saveSelectedCompleteTrip has run with a current trip.
     */
    public final SaverManager getSaverManager()
    {

        return _currentSaver;

    }

    public final void setMapFilterOption(Place_Type mapFilterOption) {
        _mapFilterOption = mapFilterOption;
        reloadMap();
    }

    public final Place_Type getMapFilterOption() {
        return _mapFilterOption;
    }

    public final EvvovioAPI getEvvovioAPI() {
        return _evvovioAPI;
    }

    /**
     * Throws if setWidget has not been called yet, because _g3mWidget is still null.
     */
    public final G3MContext getContext() {
        return _g3mWidget.getG3MContext();
    }

    public final ILocationManager getLocationManager() {
        return _locationManager;
    }

    public final IconImage getIconImages() {
        return _iconImages;
    }

    public final MarksRenderer getPlaces() {
        return _places;
    }

    /**
     * Returns -1 while no position is known. A real distance is never negative, so callers can
     * test for the unknown case with < 0.
     */
    public final double distanceToCurrentPosition(Geodetic2D g2) {
        return (_currentPosition != null) ? getContext().getPlanet().computeFastLatLonDistance(_currentPosition, g2)
                : -1.0;
    }


    public final void loadTripGuides(String searchPattern, TripGuidesDownloadedListener downloadedListener) {

        getContext()
                .getDownloader()
                .requestBuffer(getEvvovioAPI().getRelatedTripsURL(searchPattern, 10), 10000, TimeInterval.fromSeconds(10), true,
                        new TripGuideGetDownloadListener(getContext(), downloadedListener, searchPattern), true);
    }

    /**
     * Without a logged-in user the request goes out with an empty token instead of failing.
     */
    public final void loadCompleteTrip(int tripId, CompleteTripDownloadedListener downloadedListener) {

        String token = getUserCurrent() != null ? getUserCurrent().getUser().getToken() : "";

        getContext().getDownloader().requestBuffer(getEvvovioAPI().getCompleteTripGetURL(tripId, token), 10000,
                TimeInterval.fromSeconds(10), true,
                new CompleteTripGetDownloadListener(getContext(), downloadedListener), true);
    }

    /**
     * Returns false and creates nothing when there is no current trip. Otherwise it starts a new
     * SaverManager, attaches saving listeners to every trip place, triggers lazy loads of
     * publications and medium photos, collects map tiles over the trip sector, and launches their
     * download.
     */
    public final boolean saveSelectedCompleteTrip(SavedCompleteTripListener listener) {

        boolean canSave = false;

        if (getCurrentCompleteTrip() != null) {

            int numPlaces = getCurrentCompleteTrip().getTripPlaces().size();
            // The estimate allows two operations per place plus 50*50 tiles. For example, 12
            // places give 12*2 + 2500 = 2524.
            int estimatedOperations = numPlaces * 2 + 50*50;
            _currentSaver = new SaverManager(getContext(), listener, estimatedOperations);

            //Set listeners
            for (int i = 0; i < numPlaces; i++) {
                Place aux = getCurrentCompleteTrip().getTripPlaces().get(i);
                aux.setPlaceChangedListener(new SavingPlaceChangedListener(_currentSaver, getContext().getDownloader(), aux));
            }

            for (int i = 0; i < numPlaces; i++) {

                Place aux = getCurrentCompleteTrip().getTripPlaces().get(i);

                aux.lazyPublications(getContext(), getEvvovioAPI().getPlaceGetPublicationsURL(aux.getId()));

                aux.lazyPhotos(getContext(), getEvvovioAPI().getPlaceGetPicturesURL(aux.getId(), "MEDIUM"));
            }

            // The visitor is capped at 50*50 = 2500 tiles, the same figure built into
            // estimatedOperations above.
            TileVisitorCacheForSaveSectorOfCurrentTrip tvc = new TileVisitorCacheForSaveSectorOfCurrentTrip(getContext(), getSaverManager(), 50*50);


            int level = 3;
            // Visits one level range per pass, starting at level 3 ([3,4], then [4,5] and so on),
            // and stops as soon as the visitor's tile count reaches its maximum.
            while (tvc.getNumOfTiles() < tvc.getMaxNumOfTiles()) {
                _g3mWidget.getPlanetRenderer().acceptTileVisitor(tvc, getCurrentCompleteTrip().getCalculateTripSector(), level,
                        level + 1);
                level++;
            }

            // The logged level is one past the last level visited, because level is incremented
            // after the final pass.
            ILogger.instance().logInfo("Level: %d and %d tiles downloaded", level, tvc.getNumOfTiles());


            if (tvc != null) {
                tvc.dispose();
            }

            // Tile downloads begin only after the visitor has been disposed, so the whole tile set
            // is fixed before launch.
            getSaverManager().launchDownloadTiles();

            canSave = true;
        }



        return canSave;
    }

    /**
     * Does nothing when listener is null. Otherwise a selected place is required, because its id
     * and position are read without a null check. The user token falls back to an empty string
     * when no one is logged in.
     */
    public final void uploadComment(GenericListener listener, boolean autoDeleteListener, String title, String text) {

        if (listener != null) {


            String token = "";

            if (getUserCurrent() != null) {
                token = getUserCurrent().getUser().getToken();
            }

            // The four empty-string arguments are left blank, and only title, text, place id and
            // place position carry data.
            URL url = getEvvovioAPI().getPlaceSubmitPublicationURL(getSelectedPlace().getId(), token, title,
                    text,
                    "", "", "", getSelectedPlace().getPosition(), "");

            ILogger.instance().logInfo("PATH URL uploadcomment: "+url._path);

            getContext().getDownloader().requestBuffer(url, 10000, TimeInterval.zero(), false,
                    new SubmitPublicationDownloadListener(listener), autoDeleteListener);

        }
    }

    public final ArrayList<Place> getNearbyPlaces() {
        return _nearbyPlaces;
    }

    /**
     * Listeners receive the model's own live list rather than a snapshot, and every listener is
     * called once for each added place.
     */
    public final void addNearbyPlace(Place place) {
        _nearbyPlaces.add(place);

        int size = _nearbyPlacesChangeListeners.size();
        for (int i = 0; i < size; i++) {
            _nearbyPlacesChangeListeners.get(i).onNearbyPlacesChanged(getNearbyPlaces());
        }
    }

    /**
     * Copies the elements into the existing list, so held references stay valid. Passing the
     * model's own list leaves it empty, because clear runs before the copy.
     */
    public final void setNearbyPlaces(ArrayList<Place> nearbyPlaces) {
        _nearbyPlaces.clear();
        int size = nearbyPlaces.size();

        for (int i = 0; i < size; i++) {
            _nearbyPlaces.add(nearbyPlaces.get(i));
        }

        int size_listener = _nearbyPlacesChangeListeners.size();
        for (int i = 0; i < size_listener; i++) {
            _nearbyPlacesChangeListeners.get(i).onNearbyPlacesChanged(getNearbyPlaces());
        }
    }

    /**
     * Duplicates are allowed. A listener added twice is notified twice and must be removed twice.
     */
    public final void addNearbyPlaceListener(NearbyPlacesChangeListener listener) {
        _nearbyPlacesChangeListeners.add(listener);
    }

    /**
     * Removes only the first entry that is the same object. An unknown listener is ignored.
     */
    public final void removeNearbyPlaceListener(NearbyPlacesChangeListener listener) {
        int pos = -1;
        int size = _nearbyPlacesChangeListeners.size();

        for (int i = 0; i < size; i++) {
            if (_nearbyPlacesChangeListeners.get(i) == listener) {
                pos = i;
                break;
            }
        }

        if (pos != -1) {
            _nearbyPlacesChangeListeners.remove(pos);
        }
    }

    /**
     * This is the path back from the nearby download: the model receives the list as a listener
     * and then notifies its own listeners through setNearbyPlaces.
     */
    @Override
    public final void onNearbyPlacesChanged(ArrayList<Place> nearbyPlaces) {
        setNearbyPlaces(nearbyPlaces);
    }


    /**
     * Returns the first nearby place in the order the list was filled, or null when the list is
     * empty.
     */
    public final Place getCurrentPlace() {

        int size = getNearbyPlaces().size();
        return (size > 0) ? getNearbyPlaces().get(0) : null;

    }

    public final CompleteTrip getCurrentCompleteTrip() {
        return _currentTrip;
    }

    public final ArrayList<PlaceRecommendation> getRecommendedPlaces() {
        return _recommendedPlaces;
    }

    /**
     * Like addNearbyPlace, the live list is passed to every listener after each single addition.
     */
    public final void addRecommendedPlace(PlaceRecommendation place) {
        _recommendedPlaces.add(place);

        int size = _recommendedPlacesChangeListeners.size();
        for (int i = 0; i < size; i++) {
            _recommendedPlacesChangeListeners.get(i).onRecommendedPlacesChanged(getRecommendedPlaces());
        }

    }

    /**
     * The old entries are disposed before the new ones are copied in. An object that is in both
     * lists is disposed and then kept, and passing the model's own list disposes every entry and
     * leaves the list empty.
     */
    public final void setRecommendedPlaces(ArrayList<PlaceRecommendation> recommendedPlaces) {
        int sizeOrigin = _recommendedPlaces.size();
        for (int i = 0; i < sizeOrigin; i++) {
            PlaceRecommendation pr = _recommendedPlaces.get(i);
            if (pr != null) {
                pr.dispose();
            }
        }

        _recommendedPlaces.clear();
        int size = recommendedPlaces.size();

        for (int i = 0; i < size; i++) {
            PlaceRecommendation pR = recommendedPlaces.get(i);
            _recommendedPlaces.add(pR);
        }

        // Listeners are told only after the list has been fully replaced, so none of them sees a
        // half-filled list.
        int size_listeners = _recommendedPlacesChangeListeners.size();
        for (int i = 0; i < size_listeners; i++) {
            _recommendedPlacesChangeListeners.get(i).onRecommendedPlacesChanged(getRecommendedPlaces());

        }

        reloadMap();

    }

    public final void addRecommendedPlacesListener(RecommendedPlacesChangeListener listener) {
        _recommendedPlacesChangeListeners.add(listener);
    }

    /**
     * Identity-based removal of the first match, mirroring removeNearbyPlaceListener.
     */
    public final void removeRecommendedPlacesListener(RecommendedPlacesChangeListener listener) {
        int pos = -1;
        int size = _recommendedPlacesChangeListeners.size();

        for (int i = 0; i < size; i++) {
            if (_recommendedPlacesChangeListeners.get(i) == listener) {
                pos = i;
                break;
            }
        }

        if (pos != -1) {
            _recommendedPlacesChangeListeners.remove(pos);
        }
    }

    /**
     * Receives the recommended download result and relays it through setRecommendedPlaces, which
     * notifies the model's own listeners.
     */
    @Override
    public final void onRecommendedPlacesChanged(ArrayList<PlaceRecommendation> recommendedPlaces) {
        setRecommendedPlaces(recommendedPlaces);
    }

    public final Geodetic2D getCurrentPosition() {
        return _currentPosition;
    }

    /**
     * Null is ignored. The first fix is stored but triggers no download. A later fix replaces the
     * stored one only when the planet's fast distance between them is not below 100. For example,
     * a fix 40 away is dropped and the old position kept, while one 150 away is stored and
     * triggers the loads.
     */
    public final void setCurrentPosition(Geodetic2D currentPosition) {

        if (currentPosition != null) {
            if (_currentPosition == null) {
                _currentPosition = currentPosition;
            } else {
                // The test is written as not-less-than, so a distance of exactly 100 counts as a
                // move.
                if (!(getContext().getPlanet().computeFastLatLonDistance(currentPosition, _currentPosition) < 100.0)) {
                    _currentPosition = currentPosition;

                    //Load nearby places and recommendations
                    loadNearbyPlaces(_currentPosition);
                    // Uses the same fixed type codes "1" to "7" as the sector overload of
                    // loadRecommendedPlaces.
                    ArrayList<String> placeTypes = new ArrayList<String>();
                    placeTypes.add("1");
                    placeTypes.add("2");
                    placeTypes.add("3");
                    placeTypes.add("4");
                    placeTypes.add("5");
                    placeTypes.add("6");
                    placeTypes.add("7");

                     loadRecommendedPlaces(_currentPosition, placeTypes);

                    // The external location listener hears only about fixes that triggered a
                    // reload, never the first fix or small moves.
                    if(_locationChangedListener!=null)
                        _locationChangedListener.onLocationChanged(_currentPosition);

                }

            }
        }

    }

    public final Place getSelectedPlace() {
        return _selectedPlace;
    }

    /**
     * Null clears the selection and also the model's separately set place-changed listener. A
     * non-null place gets a new ModelPlaceChangedListener pointing at this model on every call.
     */
    public final void setSelectedPlace(Place selectedPlace) {
        if (selectedPlace == null)
        {
            if (_placeChangedListener != null) {
                _placeChangedListener = null;
            }
            _selectedPlace = null;
        }
        else
        {
            _selectedPlace = selectedPlace;
            _selectedPlace.setPlaceChangedListener(new ModelPlaceChangedListener(this));
        }

    }


    /**
     * Clearing the trip closes the trip tube only when it is marked open. The resulting onClose
     * then marks it closed and clears the socket reference.
     */
    public final void setCurrentCompleteTrip(CompleteTrip currentTrip) {
        _currentTrip = currentTrip;

        if(_currentTrip==null)
        {
            if(_isTripTubeOpen) {
                _webSocketTrip.close();
            }
        }
    }


    public final void setLocationChangedListener(LocationChangedListener locationChangedListener) {

        _locationChangedListener = locationChangedListener;
    }

    /**
     * Stores a new Geodetic2D built from the argument instead of the argument itself, then applies
     * the distance rule in setCurrentPosition.
     */
    @Override
    public final void onLocationChanged(Geodetic2D newLocation) {

        setCurrentPosition(new Geodetic2D(newLocation));

    }

    /**
     * Animates over three seconds to a point 15000 above the current position. It does nothing
     * while no position is known.
     */
    public final void centerMap() {
        if (_currentPosition != null) {
            _g3mWidget.setAnimatedCameraPosition(TimeInterval.fromSeconds(3),
                    new Geodetic3D(_currentPosition, 15000));
        }
    }

    /**
     * Same three-second flight and height as centerMap, but to any position. The position must not
     * be null, because it is used directly.
     */
    public final void centerMapIn(Geodetic2D position) {
        _g3mWidget.setAnimatedCameraPosition(TimeInterval.fromSeconds(3),
                new Geodetic3D(position, 15000));
    }

    /**
     * Uses the planet's default camera for the sector, with no duration argument, unlike the two
     * methods above.
     */
    public final void centerMapInSector(Sector sector) {
        _g3mWidget.setAnimatedCameraPosition(getContext().getPlanet().getDefaultCameraPosition(sector));
    }


    /**
     * Frames the same one-degree box around the position that loadRecommendedPlaces requests. With
     * no position the fallback is centerMap, which also returns without moving.
     */
    public final void centerMapInRecommendedPlaces() {
        if (_currentPosition != null) {

            Sector sector = Sector.fromDegrees(_currentPosition._latitude._degrees - 0.5,
                    _currentPosition._longitude._degrees - 0.5, _currentPosition._latitude._degrees + 0.5,
                    _currentPosition._longitude._degrees + 0.5);

            centerMapInSector(sector);

        }
        else
            centerMap();
    }

    /**
     * Adds the place only when no filter is set or its type matches. The place is carried in
     * PlaceMarkUserData so a touched mark can be mapped back to it.
     */
    public final void addPlaceToMarkRenderer(Place place) {
        if ((_mapFilterOption == Place.none) || (_mapFilterOption == place.getPlaceType())) {
            Mark mark = new Mark(getIconImages().getImage(place.getPlaceType()), getIconImages().getImageID(place.getPlaceType()), new Geodetic3D(place.getPosition(), 0.0), AltitudeMode.RELATIVE_TO_GROUND,
                    1.5E6, new PlaceMarkUserData(place), true);

            _places.addMark(mark);
        }


    }


    public final void setUserStatusListener(UserStatusListener userStatusListener)

    {
        _userStatusListener = userStatusListener;
    }


    /**
     * Installs the handler on the _places renderer, passing false as the second argument.
     */
    public final void setMarkPlaceTouchListener(MarkTouchListener markPlaceTouchListener) {
        _places.setMarkTouchListener(markPlaceTouchListener, false);
    }


    /**
     * Checks a server reply in three steps: the body must be present, it must contain a result,
     * and the result's package_type must equal the requested type. Any failure records an error,
     * and a failure on "user.get.current" also logs the user out. A matching reply causes no
     * further action here.
     */
    public final void responseParser(String token, String packetType, JSONBaseObject jsonBO) {
        if (jsonBO == null || jsonBO.asNull() != null) {
            if (packetType.equals("user.get.current")) {
                setUser(null);
            }

            notifyError("Incorrect Response: 'jsonBO' is null");
        } else {

            JSONObject jsResult = EvvovioParser.getResult(jsonBO.asObject());
            if (jsResult == null) {
                if (packetType.equals("user.get.current")) {
                    setUser(null);
                }

                notifyError("Incorrect Response: 'result' is incorrect");
            } else {

                String responsePacketType = jsResult.getAsString("package_type", "");
                // A missing package_type is read as an empty string, so it never matches a
                // non-empty request type.
                if (!packetType.equals(responsePacketType)) {
                    if (packetType.equals("user.get.current")) {
                        setUser(null);
                    }

                    notifyError("Incorrect Response: the  request packet type is different to response packet type");
                }
            }
        }
    }

    /**
     * Returns true only when status maps to SUCCESS and a result object is present. Unparsable
     * input, a missing status, another status or a missing result all give false.
     */
    public final boolean parsePostResponse(String data) {

        IJSONParser iJsonP = IJSONParser.instance();
        boolean nullAsObject = false;
        JSONBaseObject jsonBO = iJsonP.parse(data, nullAsObject);
        JSONObject jsonObj = (jsonBO != null) ? jsonBO.asObject() : null;
        if (jsonObj != null) {
            JSONNumber jsStatus = jsonObj.getAsNumber("status");
            if (jsStatus != null) {
                // The raw status is shifted by one before lookup, so a raw 0 is looked up as 1 in
                // Response_Status.
                int status = (int) jsStatus.value() + 1;
                Response_Status success = Response_Status.SUCCESS;
                Response_Status response_status = Response_Status.forValue(status);
                if (response_status == success)
                {

                    JSONObject jsResult = jsonObj.getAsObject("result");
                    if (jsResult != null) {


                        return true;

                    } else {
                        jsonObj.getAsString("message");
                    }

                }


            }

        }

        return false;
    }

    /**
     * Handles only two packet types, and each is skipped when its tube is already marked open or
     * the needed user or trip is gone. The token and path are stored before the socket is created,
     * so events from the new socket already match.
     */
    @Override
    public final void onGetWebsocketURL(String packetType, String token, URL url) {

        IFactory factory = getContext().getFactory();
        if (packetType.equals("user.get.websocket") && getUserCurrent() != null && !_isUserTubeOpen)
        {
            _webSocketUserToken = token;
            _webSocketUserUrlPath = url.getPath();
            _webSocketUser = factory.createWebSocket(url, this, false, true);
        }
        else if (packetType.equals("trip.get.websocket") && getCurrentCompleteTrip() != null && !_isTripTubeOpen)
        {
            _webSocketTripToken = token;
            _webSocketTripUrlPath = url.getPath();
            _webSocketTrip = factory.createWebSocket(url, this, false, true);
        }

    }

    @Override
    public final void onError(URL url, String error) {
    }

    public final boolean isUserTubeOpen()
    {
        return _isUserTubeOpen;
    }

    public final boolean isTripTubeOpen()
    {
        return _isTripTubeOpen;
    }

    @Override
    public final void onOpen(IWebSocket ws)
    {
        ILogger.instance().logInfo("Tube '%s' opened!", ws.getURL()._path);

        if(_webSocketUserUrlPath.equals(ws.getURL().getPath()))
        {

        }
        else if(_webSocketTripUrlPath.equals(ws.getURL().getPath()))
        {

        }

    }

    /**
     * An error on either tube marks that tube closed, which also drops its socket reference. A
     * socket whose path matches neither tube is only logged.
     */
    @Override
    public final void onError(IWebSocket ws, String error)
    {
        ILogger.instance().logError("Error '%s' on Tube '%s'", error, ws.getURL()._path);
        if(_webSocketUserUrlPath.equals(ws.getURL().getPath()))
        {
            setUserTubeOpened(false);
        }
        else if(_webSocketTripUrlPath.equals(ws.getURL().getPath()))
        {
            setTripTubeOpened(false);
        }
    }

    /**
     * The first "o" on a tube marks it open and sends the auth frame exactly once, because later
     * "o" messages see the flag already set. This needs a current user, and for the trip tube a
     * current trip as well. Other messages, including "h", change nothing.
     */
    @Override
    public final void onMesssage(IWebSocket ws, String message)
    {
        if(_webSocketUserUrlPath.equals(ws.getURL().getPath()))
        {

            if(message.equals("o"))
            {
                if(!_isUserTubeOpen)
                {
                    setUserTubeOpened(true);

                    // Authenticate on the freshly opened user tube
                    IStringBuilder jsauth = IStringBuilder.newStringBuilder();
                    // The frame is a JSON array holding one string that itself contains escaped
                    // JSON. With token abc and user id 7 the sent text is
                    // ["{\"auth\":{\"key\":\"abc\",\"user\":7}}"].
                    jsauth.addString("[\"{\\\"auth\\\":{\\\"key\\\":");
                    jsauth.addString("\\\""+_webSocketUserToken+"\\\"");
                    jsauth.addString(",\\\"user\\\":");
                    jsauth.addInt(getUserCurrent().getUser().getId());
                    jsauth.addString("}}\"]");

                    _webSocketUser.send(jsauth.getString());

                    if( jsauth!= null )
                    {
                        jsauth.dispose();
                    }
                }
            }
            else if(message.equals("h"))
            {

            }


        }
        else if(_webSocketTripUrlPath.equals(ws.getURL().getPath()))
        {

            // Same handshake as the user tube, but the trip socket, token and path are used.
            if(message.equals("o"))
            {
                if(!_isTripTubeOpen)
                {
                    setTripTubeOpened(true);

                    // Authenticate on the freshly opened trip tube
                    IStringBuilder jsauth = IStringBuilder.newStringBuilder();
                    // A trip id field is added after the user field. With token abc, user 7 and
                    // trip 12 the frame is
                    // ["{\"auth\":{\"key\":\"abc\",\"user\":7,\"trip\":12}}"].
                    jsauth.addString("[\"{\\\"auth\\\":{\\\"key\\\":");
                    jsauth.addString("\\\""+_webSocketTripToken+"\\\"");
                    jsauth.addString(",\\\"user\\\":");
                    jsauth.addInt(getUserCurrent().getUser().getId());
                    jsauth.addString(",\\\"trip\\\":");
                    jsauth.addInt(getCurrentCompleteTrip().getTrip().getId());
                    jsauth.addString("}}\"]");

                    _webSocketTrip.send(jsauth.getString());

                    if( jsauth!= null )
                    {
                        jsauth.dispose();
                    }
                }
            }
            else if(message.equals("h"))
            {

            }


        }


    }

    /**
     * Logged at warning level. The matching tube is marked closed, which lets a later websocket
     * URL response open it again.
     */
    @Override
    public final void onClose(IWebSocket ws)
    {
        ILogger.instance().logWarning("Tube '%s' closed!", ws.getURL()._path);
        if(_webSocketUserUrlPath.equals(ws.getURL().getPath()))
        {
            setUserTubeOpened(false);
        }
        else if(_webSocketTripUrlPath.equals(ws.getURL().getPath()))
        {
            setTripTubeOpened(false);
        }
    }

    /**
     * Parses the downloaded buffer and requires status SUCCESS, a result object, and a
     * package_type equal to the requested type. Only the place-get packet is parsed, in the order
     * users, comments linked to those users, then the place, which is delivered to the object
     * listener. A non-success status reports the server message instead.
     */
    @Override
    public final void onPacketDownloaded(G3MContext context, URL url, String packetType, IByteBuffer buffer,
            GetEvvovioObjectListener evvovioObjectListener) {

        // Cojo la respuesta del servidor que es el main Json
        IJSONParser iJsonP = IJSONParser.instance();
        boolean nullAsObject = false;

        // Logs the whole raw response at error level, whether or not it turns out to be valid.
        ILogger.instance().logError(buffer.getAsString());

        JSONBaseObject jsonBO = iJsonP.parse(buffer, nullAsObject);
        JSONObject jsonObj = (jsonBO != null) ? jsonBO.asObject() : null;
        if (jsonObj != null) {
            JSONNumber jsStatus = jsonObj.getAsNumber("status");
            if (jsStatus != null) {
                int status = (int) jsStatus.value() + 1;
                Response_Status success = Response_Status.SUCCESS;
                Response_Status response_status = Response_Status.forValue(status);
                if (response_status == success) {

                    // Cojo el JsonObject de resultado
                    JSONObject jsResult = jsonObj.getAsObject("result");
                    if (jsResult != null) {

                        // Falls back to -1 when the result has no place_id, and that value is
                        // passed on to parsePlace.
                        int place_id = (int) jsResult.getAsNumber("place_id", -1.0);

                        String responsePacketType = jsResult.getAsString("package_type", "");
                        // A reply whose type differs from the request is dropped silently, and no
                        // listener is told.
                        if (packetType.equals(responsePacketType)) {

                            if (packetType.equals(EvvovioAPI.packetPlaceGet)) {
                                JSONObject jsheader = jsResult.getAsObject("header");
                                if (jsheader != null) {

                                    //Parsing users
                                    ArrayList<User> users = EvvovioParser.parseUsers(getContext(),
                                            jsheader.getAsObject("users"));

                                    //Parsing comments
                                    HashMap<String, ArrayList<Publication>> mapComments = EvvovioParser.parsePublicationsWithUsers(
                                            getContext(), jsheader.getAsObject("comments"), users);

                                    //Parsing place
                                    EvvovioParser.parsePlace(getContext(), place_id, jsheader.getAsObject("destinations"), mapComments,
                                            evvovioObjectListener);

                                }

                            }
                            else {


                                // Any recognised reply type other than place-get is reported to
                                // the object listener as an error. A null listener means it goes
                                // unreported.
                                String error = "Incorrect Packet Type for request: " + packetType;
                                if (evvovioObjectListener != null) {
                                    evvovioObjectListener.onGetEvvovioObjectError(error);
                                }
                            }

                        }

                    }

                } else {

                    // When the server sends no message, a fixed text is reported in its place.
                    JSONString jsMessage = jsonObj.getAsString("message");
                    String message = (jsMessage != null) ? jsMessage.value() : "Incorrect Response: 'message' is null";
                    if (evvovioObjectListener != null) {
                        evvovioObjectListener.onGetEvvovioObjectError(message);
                    }

                }

            }
        }

        // The parsed JSON is disposed on every path. The downloaded buffer itself is left to the
        // caller.
        if (jsonObj != null) {
            jsonObj.dispose();
        }

    }

    @Override
    public final void onPacketDownloadError(URL url, String error) {
    }


    /**
     * A selected place is required, because its id is read without a null check. The download
     * listener is built with this model and a null third argument.
     */
    public final void loadSelectedPlace() {
        getContext()
                .getDownloader()
                .requestBuffer(getEvvovioAPI().getPlaceGetURL(getSelectedPlace().getId()), 10000, TimeInterval.fromSeconds(10), true,
                        new PlaceGetDownloadListener(getContext(), this, null), true);
    }


    /**
     * Only one listener is held. Setting a new one replaces the old, and setSelectedPlace(null)
     * also clears it.
     */
    public final void setPlaceChangedListener(PlaceChangedListener placeChangedListener) {
        if (_placeChangedListener != null) {
            _placeChangedListener = null;
        }
        _placeChangedListener = placeChangedListener;
    }

    public final PlaceChangedListener getPlaceChangedListener() {
        return _placeChangedListener;
    }


    /**
     * Does nothing before the first save. After cancelling, getSaverManager still returns the
     * cancelled saver until the next save replaces it.
     */
    public final void cancelSaving() {
        if (_currentSaver != null) {
            _currentSaver.cancel();
        }


    }

}
