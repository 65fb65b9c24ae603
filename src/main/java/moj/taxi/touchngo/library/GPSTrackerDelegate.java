/*
 * Callback contract for delivering each updated latitude and longitude pair.
 */
package moj.taxi.touchngo.library;

public interface GPSTrackerDelegate {
    void locationUpdatedWithCoordinates(double lat, double lng);
}
