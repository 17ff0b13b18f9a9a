/*
 * Feeds the guide's expandable list: each Group is a day name with its list of TripElement
 * children. Group rows show the name. Child rows show either a place, with its first picture,
 * title and marker icon, or a memento, with its note text and the memento marker. Place data is
 * looked up in the application model's current complete trip, so that trip must be set before rows
 * are drawn. Child rows are reused through a ChildViewHolder kept in the view's tag, so each call
 * must refill every field it shows.
 */
package com.evvovio.trip.guide.detail;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvovio.trip.R;
import com.evvovio.trip.base.EvvovioApplication;
import com.evvovio.trip.commons.model.Image;
import com.evvovio.trip.commons.model.ImageSize;
import com.evvovio.trip.commons.model.Place;
import com.evvovio.trip.commons.model.TripElement;
import com.evvovio.trip.util.ImageDownloaderUtil;
import com.evvovio.trip.util.EvvovioUtils;
import com.evvovio.trip.view.UrlImageView;

import java.util.ArrayList;
import java.util.List;

public class GuideDetailAdapter extends BaseExpandableListAdapter {

  /**
   * Stored as given, so getChild, getChildrenCount and getChildView read the caller's lists
   * directly.
   */
  private final List<Group>   _groups;
  private final LayoutInflater _inflater;
  private final ImageSize _imageSize;

  public GuideDetailAdapter(final Context context, final List<Group> groups) {
    _groups = groups;
    _inflater = LayoutInflater.from(context);
    // The picture size is chosen once per adapter from the screen density and used for every place
    // row.
    _imageSize=EvvovioUtils.getImageSizeForCurrentDPI();
  }

  @Override
  public Object getChild(final int groupPosition, final int childPosition) {
    return _groups.get(groupPosition).getChildren().get(childPosition);
  }

  @Override
  public long getChildId(final int groupPosition, final int childPosition) {
    // Every child id is 0, which matches hasStableIds returning false.
    return 0;
  }

  @Override
  public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View view, final ViewGroup viewGroup) {
    ChildViewHolder holder;

    // A new row is inflated only when there is no view to reuse; the holder saves the findViewById
    // lookups on later reuse.
    if (view == null) {
      view = _inflater.inflate(R.layout.row_place_guide, viewGroup, false);
      holder = new ChildViewHolder();

      holder._placeImage = (UrlImageView) view.findViewById(R.id.place_image);
      holder._placeName = ((TextView) view.findViewById(R.id.place_name));
      holder._placeType = (ImageView) view.findViewById(R.id.place_type);
      view.setTag(holder);
    }
    else {
      holder = (ChildViewHolder) view.getTag();
    }

    final TripElement tripElement = _groups.get(groupPosition).getChildren().get(childPosition);
    // A null element leaves a reused row showing its previous contents.
    if (tripElement != null) {
      final Handler placeImageHandler = holder._placeImage.getUiHandler();
      switch (tripElement.getTripElementType()) {
        case TYPE_PLACE: {
          final Place place = EvvovioApplication.instance().getModel().getCurrentCompleteTrip().getPlaceForElement(tripElement);
          // The handler gets DOWNLOADING before any fetch, then either the download result or
          // NOT_DOWNLOADED.
          placeImageHandler.sendEmptyMessage(ImageDownloaderUtil.DownloadImageListener.DOWNLOADING);
          
          final ArrayList<Image> pictures=place.getPictures();                
          // Only the first picture is shown, at the size chosen for the screen density. With no
          // pictures or a null URL, the handler gets NOT_DOWNLOADED, the same as for mementos.
          if (!pictures.isEmpty() && !pictures.get(0).getImgUrl().isNull()) {
            ImageDownloaderUtil.downloadImage(pictures.get(0).getImgUrl(_imageSize), placeImageHandler);
          }
          else {
            placeImageHandler.sendEmptyMessage(ImageDownloaderUtil.DownloadImageListener.NOT_DOWNLOADED);
          }

          holder._placeName.setText(place.getTitle());
          // An element with parent id 0 gets the city marker; any other place gets the icon for
          // its place type.
          holder._placeType.setImageDrawable(tripElement.getParentTripElementId()==0?EvvovioUtils.getDrawable(R.drawable.marker_city):
                                             EvvovioUtils.getDrawablePlaceType(place.getPlaceType()));
          break;
        }
        case TYPE_MEMENTO: {
          // sin imagen, mostramos el default
          placeImageHandler.sendEmptyMessage(ImageDownloaderUtil.DownloadImageListener.NOT_DOWNLOADED);
          holder._placeName.setText(tripElement.getNoteText());
          holder._placeType.setImageDrawable(EvvovioUtils.getDrawable(R.drawable.marker_memento));

          break;
        }
        // Other element types leave the row's fields as they are.
        default:
          break;
      }
    }

    return view;
  }

  @Override
  public int getChildrenCount(final int groupPosition) {
    return _groups.get(groupPosition).getChildren().size();
  }

  @Override
  public Object getGroup(final int groupPosition) {
    return _groups.get(groupPosition);
  }

  @Override
  public int getGroupCount() {
    return _groups.size();
  }

  @Override
  public long getGroupId(final int groupPosition) {
    return 0;
  }

  @Override
  public View getGroupView(final int groupPosition, final boolean isExpanded, View view, final ViewGroup viewGroup) {
    if (view == null) {
      // The group row layout's root must be a TextView, because getGroupView casts it to one.
      view = _inflater.inflate(R.layout.row_day_guide, viewGroup, false);
    }

    final Group group = (Group) getGroup(groupPosition);
    ((TextView) view).setText(group.getName());
    return view;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public boolean isChildSelectable(final int groupPosition, final int childPosition) {
    return true;
  }

  /**
   * An immutable pair of day label and element list; the list is kept as given.
   */
  public static class Group {
    private final String      _name;
    private final List<TripElement> _children;

    public Group(final String name, final List<TripElement> children) {
      this._name = name;
      this._children = children;
    }

    public String getName() {
      return _name;
    }

    public List<TripElement> getChildren() {
      return _children;
    }
  }

  /**
   * Caches the three child-row views in the row's tag so reused rows skip the lookups.
   */
  static class ChildViewHolder {
    UrlImageView _placeImage;
    TextView   _placeName;
    ImageView  _placeType;
  }
}
