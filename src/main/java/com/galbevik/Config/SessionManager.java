/*
 * Stores the signed-in user's profile and app settings in the private SharedPreferences file
 * userData, and reads them back with fixed defaults. Each setter writes through the instance's
 * editor and commits synchronously, so the values are on disk before it returns. Getters read
 * through the static pref, which every constructor reopens on the same file, so all instances see
 * the same data. createLoginSession sets the flag that isLoggedIn checks, and logout wipes the
 * whole file and restarts at SplashActivity.
 */
package com.galbevik.Config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galbevik.SplashActivity;

public class SessionManager {

    /**
     * Static and assigned by the constructor, so a SessionManager must be constructed before any
     * getter is called.
     */
    private static SharedPreferences pref;
    public static final String HOF = "HOF";
    public static final String NOTHOF = "NOT_HOF";
    public static final String KEY_ID = "uid";
    public static final String KEY_BOOKING_ID = "ubookingId";
    public static final String KEY_USER_NAME = "uusername";
    public static final String KEY_FIRST_NAME = "ufirstName";
    public static final String KEY_LAST_NAME = "ulastName";
    public static final String KEY_GENDER = "ugender";
    public static final String KEY_PASSPORT = "upassport";
    public static final String KEY_AGE = "uage";
    public static final String KEY_MOBILE = "umobile";
    public static final String KEY_EMAIL = "uemail";
    public static final String KEY_PHOTO = "uphoto";
    public static final String KEY_USER_TYPE = "uusertype";
    public static final String KEY_RANGE_FAMILY = "urangefamily";
    public static final String KEY_RANGE_HOME = "urangehome";
    public static final String KEY_RANGE_LUGGAGE = "urangeluggage";
    public static final String KEY_RANGE_FAMILY_FIRST = "urangefamilyfirst";
    public static final String KEY_RANGE_HOME_FIRST = "urangehomefirst";
    public static final String KEY_RANGE_LUGGAGE_FIRST = "urangeluggagefirst";
    public static final String KEY_NOTI_FAMILY = "unotifamily";
    public static final String KEY_NOTI_WALK = "unotiwalk";
    public static final String KEY_NOTI_POST = "unotipost";
    public static final String KEY_NOTI_MESSAGE = "unotimessage";
    public static final String KEY_HOME_INTRO = "homeintro";
    public static final String KEY_HOME_GREETINGS = "homegreeting";
    public static final String KEY_HOME_Date = "homeDate";
    public static final String KEY_HOME_Namaz = "homeNamaz";
    public static final String KEY_HOME_City = "homeCity";
    public static final String KEY_Hijri_month = "hijriMonth";
    public static final String KEY_Hijri_year = "hijriYear";
    public static final String KEY_Home_Temp = "homeTemp";

    public static final String KEY_FOD_CITY_ID = "fodCityID";
    public static final String KEY_FOD_CITY_NAME = "fodCityName";
    public static final String KEY_FOD_CUISINE_ID = "fodCuisineID";
    public static final String KEY_FOD_FOODTYPE_ID = "fodfoofTypeID";

    public static final String KEY_FOD_DELIVERY_ID = "fodDeliveryID";
    public static final String KEY_FOD_RESTAURANT_ID = "fodRestaurantID";
    public static final String KEY_FOD_CART_ID = "fodCartID";

    public static final String  KEY_NAMAZ_METHOD= "namazMethod";


    private static final String PREF_NAME = "userData";
    private static final String IS_LOGIN = "isLogin";
    /**
     * Context.MODE_PRIVATE keeps the file readable only by this app.
     */
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    Context _context;
    /**
     * One editor per instance; staged changes are written only by commit, which every setter
     * calls.
     */
    SharedPreferences.Editor editor;

    public SessionManager(Context context) {

        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    /**
     * Sets the login flag and all profile fields in one commit, so isLoggedIn and the profile
     * values change together. Keys not passed here, such as the user type and the ranges, keep
     * their earlier values.
     */
    public void createLoginSession(String id, String bookingId, String userName, String firstName, String lastName,
                                   String gender,
                                   String passport,
                                   String age,
                                   String mobile,
                                   String email,
                                   String photo
    ) {

        editor.putBoolean(IS_LOGIN, true);

        editor.putString(KEY_ID, id);
        editor.putString(KEY_BOOKING_ID, bookingId);
        editor.putString(KEY_USER_NAME, userName);
        editor.putString(KEY_FIRST_NAME, firstName);
        editor.putString(KEY_LAST_NAME, lastName);
        editor.putString(KEY_GENDER, gender);

        editor.putString(KEY_PASSPORT, passport);
        editor.putString(KEY_AGE, age);
        editor.putString(KEY_MOBILE, mobile);
        editor.putString(KEY_EMAIL, email);
        editor.putString(KEY_PHOTO, photo);

        editor.commit();
    }

    public void setUserType(String utype) {

        editor.putString(KEY_USER_TYPE, utype);
        editor.commit();
    }

    /**
     * Ranges are stored as strings; their getters return "0" when nothing has been saved.
     */
    public void setRangeFamily(String rangeFamily) {

        editor.putString(KEY_RANGE_FAMILY, rangeFamily);
        editor.commit();

    }

    public void setRangeHome(String rangeHome) {

        editor.putString(KEY_RANGE_HOME, rangeHome);
        editor.commit();

    }

    public void setRangeLuggage(String rangeLuggage) {

        editor.putString(KEY_RANGE_LUGGAGE, rangeLuggage);
        editor.commit();
    }

    /**
     * The three *First flags read as true until false is stored, so a range counts as first-time
     * by default.
     */
    public void setRangeFamilyFirst(Boolean isFirst) {

        editor.putBoolean(KEY_RANGE_FAMILY_FIRST, isFirst);
        editor.commit();

    }

    public void setRangeHomeFirst(Boolean isFirst) {

        editor.putBoolean(KEY_RANGE_HOME_FIRST, isFirst);
        editor.commit();

    }

    public void setRangeLuggageFirst(Boolean isFirst) {

        editor.putBoolean(KEY_RANGE_LUGGAGE_FIRST, isFirst);
        editor.commit();

    }

    /**
     * The caller chooses the key, such as one of the KEY_NOTI_* names; any key never set reads as
     * true through getNotiSetting.
     */
    public void setNotiSetting(String key, boolean val) {

        editor.putBoolean(key, val);
        editor.commit();
    }


    public void setUserPhoto(String photo) {
        editor.putString(KEY_PHOTO, photo);
        editor.commit();
    }


    /**
     * clear drops every key in userData, not only the login data: ranges, notification and intro
     * flags, and food and prayer settings go too. NEW_TASK lets a non-Activity context start the
     * activity, and CLEAR_TASK removes the existing back stack so the user cannot go back to
     * earlier screens.
     */
    public void logout() {
        editor.clear();
        editor.commit();
        Intent i = new Intent(_context, SplashActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        _context.startActivity(i);
    }

    /**
     * False until createLoginSession has run, and false again after logout.
     */
    public boolean isLoggedIn() {
        return pref.getBoolean(IS_LOGIN, false);
    }

    public String getId() {
        return pref.getString(KEY_ID, null);
    }

    public String getUserName() {
        return pref.getString(KEY_USER_NAME, null);
    }

    public String getUserType() {
        return pref.getString(KEY_USER_TYPE, null);
    }

    /**
     * Reads the same key as getUserName, not the first or last name.
     */
    public String getName() {
        return pref.getString(KEY_USER_NAME, null);
    }

    public String getMobile() {
        return pref.getString(KEY_MOBILE, null);
    }

    public String getEmail() {
        return pref.getString(KEY_EMAIL, null);
    }

    public String getRangeFamily() {
        return pref.getString(KEY_RANGE_FAMILY, "0");
    }

    public String getRangeHome() {
        return pref.getString(KEY_RANGE_HOME, "0");
    }

    public String getRangeLuggage() {
        return pref.getString(KEY_RANGE_LUGGAGE, "0");
    }

    public Boolean getRangeFamilyFirst()
    {
        return pref.getBoolean(KEY_RANGE_FAMILY_FIRST, true);
    }

    public Boolean getRangeHomeFirst() {
        return pref.getBoolean(KEY_RANGE_HOME_FIRST, true);
    }

    public Boolean getRangeLuggageFirst() {
        return pref.getBoolean(KEY_RANGE_LUGGAGE_FIRST, true);
    }


    /**
     * Defaults to true, so a notification setting stays on until it is explicitly turned off.
     */
    public Boolean getNotiSetting(String key) {
        return pref.getBoolean(key, true);
    }

    public String getPhoto() {
        return pref.getString(KEY_PHOTO, "");
    }

    /**
     * The id is used directly as the preference key, so an id equal to one of the KEY_ constants
     * would overwrite that value. getItroStatus reads it back with a default of true.
     */
    public void setIntroStatus(String id, boolean intro_show) {

        editor.putBoolean(id, intro_show);
        editor.commit();


    }

    public Boolean getItroStatus(String id) {
        return pref.getBoolean(id, true);
    }

    public String getLastGreetingDate() {
        return pref.getString(KEY_HOME_GREETINGS, "");
    }


    public void setLastGreetingDate(String setLastGreetingDate) {
        editor.putString(KEY_HOME_GREETINGS, setLastGreetingDate);
        editor.commit();
    }

    //home Date
    public void setHomeToday(String homeDate, String namaz, String city) {

        // Date, prayer text and city go into one commit together.
        editor.putString(KEY_HOME_Date, homeDate);
        editor.putString(KEY_HOME_Namaz, namaz);
        editor.putString(KEY_HOME_City, city);
        editor.commit();
    }

    public String getHomeDate() {
        return pref.getString(KEY_HOME_Date, "");
    }

    public String getHomeNamaz() {
        // Shares KEY_HOME_Namaz with setNamaz and getNamaz; this getter falls back to "Namaz"
        // while getNamaz falls back to an empty string.
        return pref.getString(KEY_HOME_Namaz, "Namaz");
    }

    public String getHomeCity() {
        return pref.getString(KEY_HOME_City, "");
    }

    //hijri date
    public void setHijriData(String hijriMonth, String hijriYear) {

        editor.putString(KEY_Hijri_month, hijriMonth);
        editor.putString(KEY_Hijri_year, hijriYear);
        editor.commit();
    }

    public String getHijriMonth() {
        return pref.getString(KEY_Hijri_month, "");
    }

    public String getHijriYear() {
        return pref.getString(KEY_Hijri_year, "");
    }

    //home Temprature
    public void setTemprature(String temperature) {

        editor.putString(KEY_Home_Temp, temperature);
        editor.commit();
    }
    public String getTemprature() {
        return pref.getString(KEY_Home_Temp, "");
    }

    //food filter
    public void setFodCity(String cityId, String cityName) {

        // City id and name are committed together; getFodCityId returns "0" and getFodCityName
        // returns "" when nothing has been saved.
        editor.putString(KEY_FOD_CITY_ID, cityId);
        editor.putString(KEY_FOD_CITY_NAME, cityName);
        editor.commit();
    }

    public String getFodCityId() {
        return pref.getString(KEY_FOD_CITY_ID, "0");
    }

    public String getFodCityName() {
        return pref.getString(KEY_FOD_CITY_NAME, "");
    }

    /**
     * Parameters come as foodType then cuisine, and each goes to its own key in one commit; both
     * getters default to "all".
     */
    public void setFodFilter(String foodType, String cuisine) {

        editor.putString(KEY_FOD_CUISINE_ID, cuisine);
        editor.putString(KEY_FOD_FOODTYPE_ID, foodType);

        editor.commit();
    }

    public String getFodCuisne() {
        return pref.getString(KEY_FOD_CUISINE_ID, "all");
    }

    public String getFodFoodType() {
        return pref.getString(KEY_FOD_FOODTYPE_ID, "all");
    }


    //delivery
    public void setFodDeliveryID(String deliveryId, String restaurantId) {

        // Delivery and restaurant ids are saved together; their getters return an empty string
        // when unset.
        editor.putString(KEY_FOD_DELIVERY_ID, deliveryId);
        editor.putString(KEY_FOD_RESTAURANT_ID, restaurantId);

        editor.commit();
    }


    public void setFodCartId(String cartId) {

        editor.putString(KEY_FOD_CART_ID, cartId);
        editor.commit();
    }

    public String getFodDeliveryId() {
        return pref.getString(KEY_FOD_DELIVERY_ID, "");
    }
    public String getFodRestaurantIdId() {
        return pref.getString(KEY_FOD_RESTAURANT_ID, "");
    }


    public String getFodCartId() {
        return pref.getString(KEY_FOD_CART_ID,  "");
    }

    //Namaz
    public void setNamazMethod(String method) {

        // getNamazMethod returns "3" when no method has been saved.
        editor.putString(KEY_NAMAZ_METHOD, method);
        editor.commit();
    }

    public String getNamazMethod() {
        return pref.getString(KEY_NAMAZ_METHOD, "3");
    }

    /**
     * Writes the same key as the prayer text in setHomeToday, so whichever of the two runs last
     * decides the stored value.
     */
    public void setNamaz(String namaz) {

        editor.putString(KEY_HOME_Namaz, namaz);
        editor.commit();
    }
    public String getNamaz() {
        return pref.getString(KEY_HOME_Namaz, "");
    }
}
