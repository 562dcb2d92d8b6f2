/*
 * Holds one notification as ten String fields, set once in the constructor and read through
 * getters. There are no setters, so an instance never changes after it is built.
 */
package com.galbevik.Model;

/**
 * One row of notification_list.php, as the notification tabs read it; every field a String.
 */
public class Notification {
    /**
     * is_read and created keep the text as sent; they are not parsed into a boolean or a date
     * here.
     */
    private String id, user_id, noti_type, title, desc, open_type, created, media_type, location_id, is_read;

    /**
     * Every parameter is a String, so swapping two arguments still compiles; callers must pass
     * them in exactly this order.
     */
    public Notification(String id, String user_id, String noti_type, String title, String desc, String open_type,
                        String created, String media_type, String location_id, String is_read) {
        this.id = id;
        this.user_id = user_id;
        this.noti_type = noti_type;
        this.title = title;
        this.desc = desc;
        this.open_type = open_type;
        this.created = created;
        this.media_type = media_type;
        this.location_id = location_id;
        this.is_read = is_read;
    }

    public String getId() {
        return id;
    }

    public String getNoti_type() {
        return noti_type;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getOpen_type() {
        return open_type;
    }

    public String getCreated() {
        return created;
    }

    public String getMedia_type() {
        return media_type;
    }

    public String getLocation_id() {
        return location_id;
    }

    public String getIs_read() {
        return is_read;
    }
}
