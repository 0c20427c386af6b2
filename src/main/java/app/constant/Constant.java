package app.constant;

public class Constant {

    // The radio API, on the host and path that Fragment_Recent names
    public static final String BASE_URL = "http://radio-api.example/android/radio/";
    public static final String POPULAR_STATIONS_URL = BASE_URL + "api/get/radio/popular";
    public static final String POPULAR_INCREMENT_API = BASE_URL + "api/post/radio/view/";
    public static final String Radio_GENRE_URL = BASE_URL + "api/get/category";
    public static final String Radio_GENRE_STATIONS_URL = BASE_URL + "api/get/category/radio/";
    public static final String REGISTER_TOKEN_URL = BASE_URL + "api/post/token";
    public static final String Radio_Image_URL = BASE_URL + "upload/radio/";
    public static final String Radio_GENRE_IMAGE_URL = BASE_URL + "upload/category/";

    // The genre that Fragment_genre opens in Fragment_genre_stations
    public static String GENRE_ID;
    public static String STATION_LIST_TITLE;
}
