/*
 * Coordinates returned by the geocode endpoint; both start at 0.0.
 */
package store.dpos.com.v2.model.googlemap

class GoogleLatLng(var lat: Double = 0.0, var lng: Double = 0.0)
