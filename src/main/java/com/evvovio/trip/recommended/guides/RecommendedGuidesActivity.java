/*
 * Shows recommended trip guides filtered by a place typed into a text field, and opens a guide's
 * detail screen when one is tapped. Each text change stores the pattern and asks the model to load
 * guides for it, with this activity as the listener. The model reports back through
 * onTripGuidesDownloaded or onTripGuidesDownloadError, which post their UI work with
 * runOnUiThread. Results are shown only if their pattern still matches the stored one. The menu
 * and up navigation depend on whether the model holds a current user.
 */
package com.evvovio.trip.recommended.guides;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.evvovio.trip.R;
import com.evvovio.trip.base.EvvovioBaseActivity;
import com.evvovio.trip.commons.listener.TripGuidesDownloadedListener;
import com.evvovio.trip.commons.model.AuthorComment;
import com.evvovio.trip.commons.model.RecommendedRelatedTrips;
import com.evvovio.trip.commons.model.RelatedTrip;
import com.evvovio.trip.guide.detail.GuideDetailActivity;
import com.evvovio.trip.login.LoginActivity;

import org.alnezo.mobile.generated.URL;

public class RecommendedGuidesActivity extends EvvovioBaseActivity implements TripGuidesDownloadedListener {
    private ListView _listView;
    private EditText _placeEditText;
    private ProgressBar _searching;

    /**
     * Latest pattern typed by the user. It is read and written only through the synchronized
     * accessors, because the download callbacks compare against it before and after handing work
     * to the UI thread.
     */
    private String _searchPattern;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_recommended_guides;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Up navigation is offered only when a user is logged in, which is the opposite of the
        // condition that shows the overflow item in onPrepareOptionsMenu.
        getActionBar().setDisplayHomeAsUpEnabled(getModel().getUserCurrent() != null);

        checkIfLocationManagerEnabled();

        // Set before the first requestGuides so that the pattern passed to the model, and compared
        // in the callbacks, is a non-null string.
        _searchPattern = "";

        _listView = (ListView) findViewById(R.id.list_recommended_guides);
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RelatedTrip relatedTrip = (RelatedTrip) parent.getItemAtPosition(position);

                final Intent detailIntent = new Intent(RecommendedGuidesActivity.this, GuideDetailActivity.class);
                detailIntent.putExtra(GuideDetailActivity.TRIP_ID, relatedTrip.getId());
                detailIntent.putExtra(GuideDetailActivity.TRIP_TITLE, relatedTrip.getTitle());
                detailIntent.putExtra(GuideDetailActivity.TRIP_IMAGE_URL, relatedTrip.getSampleImage().getPath());
                // A RelatedTrip carries no author, so the author comes from the adapter's owner
                // map, keyed by owner user id; the list's adapter must therefore be the
                // RecommendedGuidesAdapter built from the same download.
                final AuthorComment author = ((RecommendedGuidesAdapter) parent.getAdapter()).getAuthorById(relatedTrip.getOwnerUserId());
                detailIntent.putExtra(GuideDetailActivity.AUTHOR_NAME, author.getName());
                detailIntent.putExtra(GuideDetailActivity.AUTHOR_NICKNAME, author.getUserName());
                detailIntent.putExtra(GuideDetailActivity.AUTHOR_IMAGE_URL, author.getUserIconURL().getPath());
                startActivity(detailIntent);
            }
        });
        _searching = (ProgressBar) findViewById(R.id.searching);
        _placeEditText = (EditText) findViewById(R.id.edit_place);
        _placeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit replaces the pattern and starts a new load, and earlier loads are not
                // cancelled; their results are filtered out in onTripGuidesDownloaded instead. For
                // example, typing "ro" then "rom" issues two loads. If the "ro" reply arrives
                // after the second edit, the stored pattern is "rom", so that reply is dropped and
                // the spinner stays shown until "rom" arrives.
                setSearchPattern(s.toString());
                requestGuides();
            }
        });

        // Initial load when the screen opens, before anything has been typed.
        requestGuides();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.recommended_guides_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_login:
                startLoginActivity();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem overflowMenuItem = menu.findItem(R.id.menu_overflow);
        // The overflow item is shown only while the model has no current user.
        overflowMenuItem.setVisible(getModel().getUserCurrent() == null);
        return super.onPrepareOptionsMenu(menu);
    }

    private synchronized void setSearchPattern(String pattern) {
        _searchPattern = pattern;
    }

    private synchronized String getSearchPattern() {
        return _searchPattern;
    }

    private void requestGuides() {
        // The spinner is shown for every request and is hidden only by a matching result or by any
        // error.
        setSearchingVisible(true);
        getModel().loadTripGuides(getSearchPattern(), this);
    }

    private void setSearchingVisible(final boolean visible) {
        _searching.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void startLoginActivity() {
        final Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivity(loginIntent);
    }

    @Override
    public void dispose() {
    }

    @Override
    public void onTripGuidesDownloaded(RecommendedRelatedTrips trips, final String searchPattern) {
        // This first check avoids posting a Runnable for a stale result. The check inside run is
        // repeated because the pattern can change again before the Runnable executes.
        if (searchPattern.equals(getSearchPattern())) {
            final RecommendedRelatedTrips finalTrips = trips;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Ignore results of a search that has since been replaced
                    if (searchPattern.equals(getSearchPattern())) {
                        setSearchingVisible(false);
                        // A new adapter for each result replaces the list entirely, so the owner
                        // map used by the click handler always belongs to the trips on screen.
                        _listView.setAdapter(new RecommendedGuidesAdapter(RecommendedGuidesActivity.this, R.layout.row_guide, finalTrips.getOwners(), finalTrips.getRelatedTrips()));
                    }
                }
            });
        }
    }

    @Override
    public void onTripGuidesDownloadError(URL url, String error, String searchPattern) {
        // The spinner is hidden whichever pattern failed, and the current list is left untouched.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setSearchingVisible(false);
            }
        });
    }
}
