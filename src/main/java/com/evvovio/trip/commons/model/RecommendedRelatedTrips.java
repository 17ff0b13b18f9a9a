/*
 * Groups a list of author entries with a list of related trips and lets callers look up either by
 * id. Both lookups scan their list in order and return the first element whose getId matches, or
 * null when none does or the list is empty.
 */
package com.evvovio.trip.commons.model;

public class RecommendedRelatedTrips
{

  private java.util.ArrayList<AuthorComment> _owners = new java.util.ArrayList<AuthorComment>();

  private java.util.ArrayList<RelatedTrip> _relatedTrips = new java.util.ArrayList<RelatedTrip>();


  public RecommendedRelatedTrips(
                                 final java.util.ArrayList<AuthorComment> owners,
                                 final java.util.ArrayList<RelatedTrip> relatedTrips
                                 ) {
    // Stores the given list references directly, replacing the empty defaults, so both arguments
    // must be non-null for the lookups and getters to work.
    _owners = owners;
    _relatedTrips = relatedTrips;
  }


  public final RelatedTrip getRelatedById(final int id) {
    RelatedTrip result = null;
    int size = _relatedTrips.size();
    for (int i = 0; i < size; i++) {
      result = _relatedTrips.get(i);
      if (result.getId() == id)
        return result;

      result = null;
    }
    return null;
  }

  public final AuthorComment getAuthorById(final int id) {
    AuthorComment result = null;
    int size = _owners.size();
    for (int i = 0; i < size; i++) {
      result = _owners.get(i);
      if (result.getId() == id)
        return result;

      result = null;
    }
    return null;
  }

  public final java.util.ArrayList<RelatedTrip> getRelatedTrips() {
    return _relatedTrips;
  }


  public final java.util.ArrayList<AuthorComment> getOwners() {
    return _owners;
  }

}
