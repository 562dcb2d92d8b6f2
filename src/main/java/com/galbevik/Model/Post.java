package com.galbevik.Model;

/**
 * One feed post with its author, optional media and optional location. Every field is a String,
 * including the is_media and is_location flags and the coordinates, so callers must parse them
 * before doing arithmetic or boolean tests.
 */
public class Post {
    private String id,user_id,user_name,user_gender,user_photo,post_title,post_desc,is_media,post_media_id,post_media_type,post_media_url,post_media_thumbnail,is_location,post_location_id,post_location_name,post_location_address,post_location_lat, post_location_lng,created;

    /**
     * Leaves every field null; callers then fill it through the setters.
     */
    public Post() {
    }

    /**
     * Nineteen String parameters in a fixed order. Any two can be swapped without a compile error,
     * so callers must match this order exactly, e.g. lat before lng and created last. The media
     * fields are meaningful only when is_media says so, and the location fields only when
     * is_location does.
     */
    public Post(String id, String user_id, String user_name, String user_gender, String user_photo, String post_title, String post_desc, String is_media, String post_media_id, String post_media_type,
                String post_media_url, String post_media_thumbnail, String is_location, String post_location_id, String post_location_name, String post_location_address, String post_location_lat, String post_location_lng, String created) {
        this.id = id;
        this.user_id = user_id;
        this.user_name = user_name;
        this.user_gender = user_gender;
        this.user_photo = user_photo;
        this.post_title = post_title;
        this.post_desc = post_desc;
        this.is_media = is_media;
        this.post_media_id = post_media_id;
        this.post_media_type = post_media_type;
        this.post_media_url = post_media_url;
        this.post_media_thumbnail = post_media_thumbnail;
        this.is_location = is_location;
        this.post_location_id = post_location_id;
        this.post_location_name = post_location_name;
        this.post_location_address = post_location_address;
        this.post_location_lat = post_location_lat;
        this.post_location_lng = post_location_lng;
        this.created = created;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getPost_title() {
        return post_title;
    }

    public void setPost_title(String post_title) {
        this.post_title = post_title;
    }

    public String getPost_desc() {
        return post_desc;
    }

    public void setPost_desc(String post_desc) {
        this.post_desc = post_desc;
    }

    public String getIs_media() {
        return is_media;
    }

    public void setIs_media(String is_media) {
        this.is_media = is_media;
    }

    public String getPost_media_id() {
        return post_media_id;
    }

    public void setPost_media_id(String post_media_id) {
        this.post_media_id = post_media_id;
    }

    public String getPost_media_type() {
        return post_media_type;
    }

    public void setPost_media_type(String post_media_type) {
        this.post_media_type = post_media_type;
    }

    public String getPost_media_url() {
        return post_media_url;
    }

    public void setPost_media_url(String post_media_url) {
        this.post_media_url = post_media_url;
    }

    public String getPost_media_thumbnail() {
        return post_media_thumbnail;
    }

    public void setPost_media_thumbnail(String post_media_thumbnail) {
        this.post_media_thumbnail = post_media_thumbnail;
    }

    public String getIs_location() {
        return is_location;
    }

    public void setIs_location(String is_location) {
        this.is_location = is_location;
    }

    public String getPost_location_id() {
        return post_location_id;
    }

    public void setPost_location_id(String post_location_id) {
        this.post_location_id = post_location_id;
    }

    public String getPost_location_name() {
        return post_location_name;
    }

    public void setPost_location_name(String post_location_name) {
        this.post_location_name = post_location_name;
    }

    public String getPost_location_address() {
        return post_location_address;
    }

    public void setPost_location_address(String post_location_address) {
        this.post_location_address = post_location_address;
    }

    public String getPost_location_lat() {
        return post_location_lat;
    }

    public void setPost_location_lat(String post_location_lat) {
        this.post_location_lat = post_location_lat;
    }

    public String getPost_location_lng() {
        return post_location_lng;
    }

    public void setPost_location_lng(String post_location_lng) {
        this.post_location_lng = post_location_lng;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getUser_gender() {
        return user_gender;
    }

    public void setUser_gender(String user_gender) {
        this.user_gender = user_gender;
    }

    public String getUser_photo() {
        return user_photo;
    }

    public void setUser_photo(String user_photo) {
        this.user_photo = user_photo;
    }
}
