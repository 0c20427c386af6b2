package Fragments;

import app.constant.Constant;

import com.codec.radio.R;

/**
 * The stations of the genre that Fragment_genre opened (Constant.GENRE_ID), titled with its name.
 */
public class Fragment_genre_stations extends Fragment_podcast {

    @Override
    String categoryId() {
        return Constant.GENRE_ID;
    }

    @Override
    public void onResume() {
        super.onResume();
        mactivity.setTitle(Constant.STATION_LIST_TITLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        mactivity.setTitle(R.string.app_name);
    }
}
