/*
 * A holder for one person on the map. It is built either empty and filled through setters, or in
 * one step through the five-argument constructor.
 */
package com.galbevik.Model;

/**
 * A person on the map: the user's own position, or one row of family_member_location_list.php
 * (member_loc or virtual_loc). lat and lng stay null while the position is unknown.
 */
public class User {
    private String uid, type, userName, photo, onlineStatus;
    /**
     * Boxed Doubles let null stand for an unknown position; the setters and the constructor take
     * primitive doubles, so once set, these cannot be put back to null here.
     */
    private Double lat, lng;

    public User() {
    }

    /**
     * Objects built this way always have a non-null lat and lng, while type and onlineStatus stay
     * null until set.
     */
    public User(String uid, String userName, double lat, double lng, String photo) {
        this.uid = uid;
        this.userName = userName;
        this.lat = lat;
        this.lng = lng;
        this.photo = photo;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(String onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
