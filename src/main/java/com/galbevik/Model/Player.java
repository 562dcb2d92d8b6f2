package com.galbevik.Model;

/**
 * One row of PlayerAdapter: the day's name and the URL of its video.
 */
public class Player {
    private String day_name, video_url;

    public Player(String day_name, String video_url) {
        this.day_name = day_name;
        this.video_url = video_url;
    }

    public String getDay_name() {
        return day_name;
    }

    public String getVideo_url() {
        return video_url;
    }
}
