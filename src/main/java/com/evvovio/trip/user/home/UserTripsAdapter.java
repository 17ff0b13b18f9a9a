/*
 * Binds the current user's trips to list rows showing a title and sample image, together with the
 * owner's name and avatar. Every row shares the one User passed in, so the name and avatar are set
 * only when a row is inflated, and recycled rows keep them. The per-item work in getView is
 * limited to the title and the trip's image download.
 */
package com.evvovio.trip.user.home;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evvovio.trip.R;
import com.evvovio.trip.commons.model.Trip;
import com.evvovio.trip.commons.model.User;
import com.evvovio.trip.util.ImageDownloaderUtil;
import com.evvovio.trip.view.UrlImageView;

import java.util.List;

public class UserTripsAdapter extends ArrayAdapter<Trip> {
    private final LayoutInflater _inflater;
    private final int _resource;
    /**
     * The single owner shown on every row.
     */
    private final User _user;

    public UserTripsAdapter(Context context, int resource, User user, List<Trip> objects) {
        super(context, resource, objects);
        _inflater = LayoutInflater.from(context);
        _resource = resource;
        _user = user;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        final ViewHolder viewHolder;
        if (rowView == null) {
            rowView = _inflater.inflate(_resource, parent, false);
            viewHolder = new ViewHolder();
            viewHolder._title = (TextView) rowView.findViewById(R.id.guide_title);
            viewHolder._image = (UrlImageView) rowView.findViewById(R.id.guide_image);
            ((TextView) rowView.findViewById(R.id.user_name)).setText(_user.getName());
            // The avatar download and the name set just above run once per inflated row. Recycled
            // rows keep them, which holds only because all rows show the same user.
            UrlImageView user_avatar = ((UrlImageView) rowView.findViewById(R.id.user_avatar));
            final Handler avatarHandler = user_avatar.getUiHandler();
            ImageDownloaderUtil.downloadImage(_user.getUserIconURL(), avatarHandler);


            rowView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        final Trip trip = getItem(position);

        final Handler imageHandler = viewHolder._image.getUiHandler();
        // A recycled row still shows the previous trip's image until this marks the view as
        // downloading.
        imageHandler.sendEmptyMessage(ImageDownloaderUtil.DownloadImageListener.DOWNLOADING);
        ImageDownloaderUtil.downloadImage(trip.getSampleImage(), imageHandler);

        viewHolder._title.setText(trip.getTitle());

        return rowView;
    }

    static class ViewHolder {
        TextView _title;
        UrlImageView _image;
    }
}
