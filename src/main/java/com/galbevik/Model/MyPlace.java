package com.galbevik.Model;

/**
 * A place on the map: one of the backend's places (place_list.php), a nearby place from the
 * Places search, or one of the user's homes. lat and lng stay null while the position is unknown.
 */
public class MyPlace {
    private String placeId, placeName, placeDescription;
    private Double placeLat, placeLng;

    public MyPlace() {
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public String getPlaceDescription() {
        return placeDescription;
    }

    public void setPlaceDescription(String placeDescription) {
        this.placeDescription = placeDescription;
    }

    public Double getPlaceLat() {
        return placeLat;
    }

    public void setPlaceLat(double placeLat) {
        this.placeLat = placeLat;
    }

    public Double getPlaceLng() {
        return placeLng;
    }

    public void setPlaceLng(double placeLng) {
        this.placeLng = placeLng;
    }
}
