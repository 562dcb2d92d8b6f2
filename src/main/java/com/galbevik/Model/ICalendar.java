package com.galbevik.Model;

/**
 * One calendar entry pairing a Hijri day with its English day and month, plus an optional Hijri
 * holiday label. All values are kept as plain strings.
 */
public class ICalendar {
    private String hijri_day;
    private String english_day;
    private String english_month;
    private String hijri_holiday;

    /**
     * Argument order matters because all four parameters are Strings: swapping two still compiles
     * and stores values in the wrong fields.
     */
    public ICalendar(String hijri_day,String english_day,String english_month,String hijri_holiday ) {

        this.hijri_day = hijri_day;
        this.english_day = english_day;
        this.english_month=english_month;
        this.hijri_holiday = hijri_holiday;
    }

    public String getHijri_day() {
        return hijri_day;
    }

    public void setHijri_day(String hijri_day) {
        this.hijri_day = hijri_day;
    }

    public String getEnglish_day() {
        return english_day;
    }

    public void setEnglish_day(String english_day) {
        this.english_day = english_day;
    }

    public String getEnglish_month() {
        return english_month;
    }

    public void setEnglish_month(String english_month) {
        this.english_month = english_month;
    }

    public String getHijri_holiday() {
        return hijri_holiday;
    }

    public void setHijri_holiday(String hijri_holiday) {
        this.hijri_holiday = hijri_holiday;
    }
}
