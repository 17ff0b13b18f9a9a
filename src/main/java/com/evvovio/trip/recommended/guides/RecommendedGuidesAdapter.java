/*
 * Binds RelatedTrip items to list rows that show a title, duration, location count, sample image
 * and the owner's name and avatar. The constructor turns the owners list into a map keyed by id.
 * Each row, and the activity's click handler through getAuthorById, can then find a trip's author
 * from its owner user id. Rows are recycled with a ViewHolder kept in the view tag, and each bind
 * starts fresh image downloads into the row's UrlImageView handlers.
 */
package com.evvovio.trip.recommended.guides;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evvovio.trip.R;
import com.evvovio.trip.commons.model.AuthorComment;
import com.evvovio.trip.commons.model.RelatedTrip;
import com.evvovio.trip.util.ImageDownloaderUtil;
import com.evvovio.trip.view.UrlImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecommendedGuidesAdapter extends ArrayAdapter<RelatedTrip> {
    private final LayoutInflater _inflater;
    private final int _resource;
    /**
     * Maps owner id to author. If two owners share an id, the later one in the list wins, because
     * put replaces the earlier entry.
     */
    private final Map<Integer, AuthorComment> _owners;

    public RecommendedGuidesAdapter(Context context, int resource, List<AuthorComment> owners, List<RelatedTrip> objects) {
        super(context, resource, objects);
        _inflater = LayoutInflater.from(context);
        _resource = resource;
        _owners = new HashMap<Integer, AuthorComment>();
        // The owners list must be non-null. An empty list gives an empty map, so every lookup then
        // returns null.
        final int ownersCount = owners.size();
        for (int i = 0; i < ownersCount; i++) {
            final AuthorComment owner = owners.get(i);
            _owners.put(owner.getId(), owner);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        final ViewHolder viewHolder;
        // Only a freshly inflated row needs its child views looked up; a recycled row already
        // carries its holder in the tag set below.
        if (rowView == null) {
            rowView = _inflater.inflate(_resource, parent, false);
            viewHolder = new ViewHolder();
            viewHolder._title = (TextView) rowView.findViewById(R.id.guide_title);
            viewHolder._daysCount = (TextView) rowView.findViewById(R.id.days_count);
            viewHolder._poisCount = (TextView) rowView.findViewById(R.id.pois_count);
            viewHolder._image = (UrlImageView) rowView.findViewById(R.id.guide_image);
            viewHolder._userName = (TextView) rowView.findViewById(R.id.user_name);
            viewHolder._userAvatar = (UrlImageView) rowView.findViewById(R.id.user_avatar);
            rowView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        final RelatedTrip trip = getItem(position);
        // This is null when the trip's owner id was not in the owners list given to the
        // constructor.
        final AuthorComment user = getAuthorById(trip.getOwnerUserId());

        final Handler imageHandler = viewHolder._image.getUiHandler();
        // Both image views get DOWNLOADING before their new download starts. This happens on every
        // bind, because a recycled row still holds the previous item's views.
        imageHandler.sendEmptyMessage(ImageDownloaderUtil.DownloadImageListener.DOWNLOADING);
        ImageDownloaderUtil.downloadImage(trip.getSampleImage(), imageHandler);

        final Handler avatarHandler = viewHolder._userAvatar.getUiHandler();
        avatarHandler.sendEmptyMessage(ImageDownloaderUtil.DownloadImageListener.DOWNLOADING);
        ImageDownloaderUtil.downloadImage(user.getUserIconURL(), avatarHandler);

        viewHolder._title.setText(trip.getTitle());
        // Duration and location count are shown as plain numbers with fixed English suffixes, so a
        // duration of 3 becomes "3 days".
        viewHolder._daysCount.setText(trip.getDuration() + " days");
        viewHolder._poisCount.setText(trip.getLocations() + " pois");
        viewHolder._userName.setText(user.getName());

        return rowView;
    }

    /**
     * RecommendedGuidesActivity's click handler casts the list's adapter to this class to reach
     * this lookup.
     */
    public final AuthorComment getAuthorById(int id) {
        return _owners.get(id);
    }

    static class ViewHolder {
        TextView _title;
        TextView _daysCount;
        TextView _poisCount;
        UrlImageView _image;
        TextView _userName;
        UrlImageView _userAvatar;
    }
}
