/*
 * Home screen for a logged-in user, listing that user's own trips from the model and opening a
 * guide's detail screen when one is tapped. onCreate reads the current user straight away, so the
 * model must hold a current user before this activity starts. The menu leads either to the
 * recommended guides screen or to logout. Logout clears the model's user and replaces this screen
 * with the recommended guides one.
 */
package com.evvovio.trip.user.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evvovio.trip.R;
import com.evvovio.trip.base.EvvovioBaseActivity;
import com.evvovio.trip.commons.model.Trip;
import com.evvovio.trip.commons.model.User;
import com.evvovio.trip.commons.model.UserCurrent;
import com.evvovio.trip.guide.detail.GuideDetailActivity;
import com.evvovio.trip.recommended.guides.RecommendedGuidesActivity;
import com.evvovio.trip.util.InternalStorageManager;

import java.util.ArrayList;

public class UserHomeActivity extends EvvovioBaseActivity {
    private ListView _listView;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_user_home;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        checkIfLocationManagerEnabled();

        final UserCurrent userCurrent = getModel().getUserCurrent();
        final ArrayList<Trip> myTrips = userCurrent.getTrips();
        _listView = (ListView) findViewById(R.id.list_my_guides);
        // Every trip here belongs to the current user, so the adapter is given a single User
        // instead of an owner map.
        _listView.setAdapter(new UserTripsAdapter(this, R.layout.row_my_trip, userCurrent.getUser(), myTrips));
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Trip trip = (Trip) parent.getItemAtPosition(position);

                final Intent detailIntent = new Intent(UserHomeActivity.this, GuideDetailActivity.class);
                detailIntent.putExtra(GuideDetailActivity.TRIP_ID, trip.getId());
                detailIntent.putExtra(GuideDetailActivity.TRIP_TITLE, trip.getTitle());
                detailIntent.putExtra(GuideDetailActivity.TRIP_IMAGE_URL, trip.getSampleImage().getPath());
                // The author is read again from the model when the row is clicked, not from the
                // adapter, so this relies on the user still being set at that moment.
                final User author = getModel().getUserCurrent().getUser();
                detailIntent.putExtra(GuideDetailActivity.AUTHOR_NAME, author.getName());
                detailIntent.putExtra(GuideDetailActivity.AUTHOR_NICKNAME, author.getUserName());
                detailIntent.putExtra(GuideDetailActivity.AUTHOR_IMAGE_URL, author.getUserIconURL().getPath());
                startActivity(detailIntent);
            }

        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_home_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_go_to_recommended_guides:
                startRecommendedGuidesActivity();
                break;
            case R.id.action_logout:
                doLogout();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void startRecommendedGuidesActivity() {
        final Intent recommendedGuidesIntent = new Intent(this, RecommendedGuidesActivity.class);
        startActivity(recommendedGuidesIntent);
    }

    private void doLogout() {
        InternalStorageManager.instance().writeFile("", "");

        //Remove user current in model
        getModel().setUser(null);

        // The recommended guides screen is started before this one finishes, so it is left in
        // front after logout. With no current user, that screen hides up navigation and shows its
        // overflow item.
        startRecommendedGuidesActivity();
        finish();
    }
}
