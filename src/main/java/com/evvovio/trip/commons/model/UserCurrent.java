/*
 * Holds the signed-in user's data: the user, destinations, authors, trips and comments. The
 * constructor sorts the trip list in place, newest first, and getTrips returns that same list.
 */
package com.evvovio.trip.commons.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class UserCurrent {

   private User                   _activeUser;
   private ArrayList<Place>       _destinations;
   private ArrayList<AuthorComment>       _authors;
   private ArrayList<Trip>        _trips;
   private ArrayList<Publication> _comments;

   public UserCurrent(final User activeUser,
                      final ArrayList<Place> destinations,
                      final ArrayList<AuthorComment> authors,
                      final ArrayList<Trip> trips,
                      final ArrayList<Publication> comments) {
      // These empty lists are replaced straight away by the arguments, so each field ends up as
      // the caller's own list, or null.
      _destinations = new ArrayList<Place>();
      _authors = new ArrayList<AuthorComment>();
      _trips = new ArrayList<Trip>();
      _comments = new ArrayList<Publication>();
      _activeUser = activeUser;
      _destinations = destinations;
      _authors = authors;
      _trips = trips;
      _comments = comments;

      // Sorts the caller's list in place; a null trips argument makes Collections.sort throw.
      sortTrips(_trips);
   }


public final void sortTrips(ArrayList<Trip> trips){
   // Newest trips first
   Collections.sort(trips, new Comparator<Trip>() {
         @Override
         public int compare(final Trip i, final Trip j) {
             final int timeCreatedI = i.getTimeCreated();
             final int timeCreatedJ = j.getTimeCreated();

             // Orders by getTimeCreated descending: times 100 and 200 give 1, so 200 sorts first.
             // Ties keep their order because Collections.sort is stable.
             return (timeCreatedI < timeCreatedJ) ? 1 : ((timeCreatedI > timeCreatedJ) ? -1 : 0);
         }
     });
}


   public final ArrayList<Trip> getTrips() {
      return _trips;
   }

   public final User getUser() {
      return _activeUser;
   }
}
