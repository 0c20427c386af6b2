/*
 * Shows a two-column grid of genres fetched as JSON from a remote endpoint, with a native ad at
 * adapter position 8, a search box that filters genres by title, and an interstitial shown on some
 * taps. The lifecycle drives the flow: onCreateView builds the views and starts loading the
 * interstitial, and onActivityCreated triggers the first fetch. Each successful fetch builds a
 * fresh StationsListAdapter and wraps it in the ad adapter. Tapping a genre stores its id and
 * title in static fields of Constant and asks HomeActivityNew to open a Fragment_genre_stations.
 * onResume starts BassService after a short delay if it is not already running.
 */
package Fragments;

import Preferences.AdPreference;

import admobadapter.expressads.AdmobExpressRecyclerAdapterWrapper;
import admobadapter.expressads.NativeExpressAdViewHolder;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.bean.CurrentPlayListBean;
import app.constant.Constant;
import app.radioservice.BassService;
import app.util.Logger;

import com.bumptech.glide.Glide;
import com.codec.radio.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.wang.avi.AVLoadingIndicatorView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stw.bachataradio21.HomeActivityNew;

public class Fragment_genre extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holds the parsed genres and is replaced by a new list on each successful fetch. It is the
     * same list object the adapter filters, so after a search it contains only the matching
     * genres.
     */
    List<CurrentPlayListBean> list_stations;
    StationsListAdapter adapter;
    FragmentActivity mactivity;
    RecyclerView recyclerView;
    AdmobExpressRecyclerAdapterWrapper adapterWrapper;
    SwipeRefreshLayout refreshLayout;
    AVLoadingIndicatorView avLoadingIndicatorView;
    ImageView iv_reload;
    RelativeLayout relative;
    /**
     * Counts taps on even adapter positions; every second such tap shows the interstitial and
     * resets the count to zero.
     */
    private int adcount;
    InterstitialAd interstitialAd;
    AdRequest adRequest1;
    private boolean isAdShown = true;
    private boolean isTapSelected;
    /**
     * Time the last interstitial opened, also saved through AdPreference so the click handler can
     * read it back.
     */
    private long prevTime = 0;
    private long currentTime;
    /**
     * Set by the ad listener to whether the last interstitial request finished loading.
     */
    private boolean isLoaded = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the host as a FragmentActivity for starting the service, building the layout
        // manager and loading images with Glide; a host of another type throws ClassCastException
        // here.
        mactivity = (FragmentActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment, container, false);
        // Needed so that onCreateOptionsMenu is called and the search item is added.
        setHasOptionsMenu(true);

        recyclerView = view.findViewById(R.id.recycler_pager);
        avLoadingIndicatorView = view.findViewById(R.id.avi);
        relative = view.findViewById(R.id.relative);
        iv_reload = view.findViewById(R.id.iv_reload);

        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.md_deep_orange_600, R.color.md_green_600, R.color.md_red_600);
        refreshLayout.setOnRefreshListener(this);

        // The reload icon sits in the relative panel, which is shown after a failed or empty
        // fetch. Tapping it hides the panel, fetches again and shows the spinner until the
        // response arrives.
        iv_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relative.setVisibility(View.GONE);
                CallApi();
                avLoadingIndicatorView.setVisibility(View.VISIBLE);

            }
        });

        // Two columns; with setFirstAdIndex(8), the ad at adapter position 8 takes a whole row
        // while each genre cell takes one column.
        GridLayoutManager llm = new GridLayoutManager(mactivity, 2);
        llm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The ad row at index 8 spans the full width
                return (position == 8 ? 2 : 1);
            }
        });

        recyclerView.setLayoutManager(llm);
        // Starts loading the first interstitial so it can be ready by the time a tap asks to show
        // it.
        LoadInterstitial();

        return view;
    }

    /**
     * Creates the interstitial with the unit id from resources and attaches a listener that
     * requests a fresh ad after each close, so a shown ad is replaced before the next show.
     */
    public void LoadInterstitial() {
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ads));

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                requestNewInterstitial();
                isAdShown = false;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                isLoaded = false;

            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // Records when the ad opened, both in memory and in AdPreference, so the time
                // outlives this fragment instance.
                prevTime = System.currentTimeMillis();
                AdPreference.getInstance(getActivity()).save_prev_time(prevTime);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                isLoaded = true;
            }

        });
        requestNewInterstitial();
    }

    /**
     * Builds a default request and starts an asynchronous load; the listener's onAdLoaded or
     * onAdFailedToLoad reports the outcome.
     */
    public void requestNewInterstitial() {
        adRequest1 = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest1);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The Handler is created on the main thread here, so the service check runs on that thread
        // half a second after resume.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startAudioPlayService();
            }
        }, 500);
    }

    /**
     * Starts BassService only when the running-service scan does not find it.
     */
    private void startAudioPlayService() {
        if (!isMyServiceRunning()) {
            Logger.error("  MusicPlayer Service Start ...");
            mactivity.startService(new Intent(mactivity, BassService.class));

        }

    }

    /**
     * Scans the services reported by ActivityManager and matches BassService by its fully
     * qualified class name as a string, so this string has to match that class's package and name.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) mactivity
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {

            if ("app.radioservice.BassService".equals(service.service
                    .getClassName())) {
                Logger.error("  MusicPlayer Service Is running...");
                return true;
            }

        }
        Logger.error("  MusicPlayer Service Is not running...");
        return false;
    }

    /**
     * Finds the SearchView's internal text field by the support library id, then sets white text
     * and hint at 16 sp so they show on the toolbar.
     */
    private void changeSearchViewTextColor(ViewGroup view) {
        SearchView.SearchAutoComplete searchAutoComplete = view.findViewById(R.id.search_src_text);
        searchAutoComplete.setHintTextColor(getResources().getColor(android.R.color.white));
        searchAutoComplete.setTextSize(16);
        searchAutoComplete.setTextColor(Color.WHITE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // The SearchView takes the action bar's themed context, so this cast needs the host to be
        // HomeActivityNew.
        SearchView sv = new SearchView(((HomeActivityNew) getActivity()).getSupportActionBar().getThemedContext());
        sv.setQueryHint("Search Genre");
        changeSearchViewTextColor(sv);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(item, sv);
        // This second hint replaces "Search Genre" and colours the resource string grey through an
        // HTML font tag.
        sv.setQueryHint(Html.fromHtml("<font color = #757575>" + getResources().getString(R.string.action_search) + "</font>"));
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                System.out.println("search query submit");
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                System.out.println("tap");
                if (adapter != null) {
                    adapter.filter(s);
                }
                return false;
            }
        });


    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CallApi();
    }

    /**
     * Fetches the genre list from Constant.Radio_GENRE_URL with a new client on each call. On
     * success the list and adapter are rebuilt; on failure the reload panel is shown.
     */
    public void CallApi() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(Constant.Radio_GENRE_URL, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                list_stations = new ArrayList<CurrentPlayListBean>();
                list_stations.clear();
                String genre_name, genre_image, genre_id;
                try {
                    // Expects an object whose jsonData array holds entries with category_name,
                    // category_image and cid. If the array is missing, the list stays empty and
                    // the reload panel is shown below.
                    JSONArray arr = response.getJSONArray("jsonData");
                    for (int i = 0; i < arr.length(); i++) {
                        // A malformed entry is skipped on its own, so one bad element does not
                        // drop the rest; for example, three entries where the second lacks cid
                        // yield two genres.
                        try {
                            JSONObject obj = arr.getJSONObject(i);
                            genre_name = (obj.getString("category_name"));
                            genre_image = (obj.getString("category_image"));
                            genre_id = obj.getString("cid");
                            CurrentPlayListBean model = new CurrentPlayListBean();
                            model.setImage(genre_image);
                            model.setTitle(genre_name);
                            model.setGenre_id(genre_id);
                            list_stations.add(model);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                }
                if (list_stations != null) {
                    // An empty result is treated like a failure: the refresh spinner stops, the
                    // loader hides and the reload panel appears.
                    if (list_stations.isEmpty()) {
                        refreshLayout.setRefreshing(false);
                        relative.setVisibility(View.VISIBLE);
                        avLoadingIndicatorView.setVisibility(View.GONE);
                    } else {
                        refreshLayout.setRefreshing(false);
                        relative.setVisibility(View.GONE);
                        avLoadingIndicatorView.setVisibility(View.GONE);
                        // Each success builds a new adapter and ad wrapper rather than updating
                        // the old ones. This also resets the filter's full copy to the new data.
                        adapter = new StationsListAdapter(list_stations);
                        initRecyclerViewItems();
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                refreshLayout.setRefreshing(false);
                relative.setVisibility(View.VISIBLE);
                avLoadingIndicatorView.setVisibility(View.GONE);
            }
        });

    }

    @Override
    public void onRefresh() {
        // The refreshing indicator is cleared when the fetch answers.
        refreshLayout.setRefreshing(true);
        CallApi();
    }


    /**
     * Wraps the genre adapter in the ad wrapper, which places a native express ad at position 8
     * and requests test ads for the listed device ids. wrapAdView returns the ad view itself, with
     * no extra container.
     */
    private void initRecyclerViewItems() {
        String[] testDevicesIds = new String[]{"2681AF55E63F5B342BCDA6142D433626", AdRequest.DEVICE_ID_EMULATOR};

        adapterWrapper = new AdmobExpressRecyclerAdapterWrapper(mactivity, testDevicesIds) {
            @Override
            protected ViewGroup wrapAdView(NativeExpressAdViewHolder adViewHolder, ViewGroup parent,
                                           int viewType) {

                return adViewHolder.getAdView();
            }
        };
        adapterWrapper.setAdapter(adapter);
        adapterWrapper.setFirstAdIndex(8);
        recyclerView.setAdapter(adapterWrapper);

    }

    /**
     * Binds genres into grid cells and filters them by title. list is the same object as the
     * fragment's list_stations. temp is a separate copy of all genres, taken at construction and
     * used to search or restore the full set.
     */
    public class StationsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        List<CurrentPlayListBean> list;
        List<CurrentPlayListBean> temp;

        StationsListAdapter(List<CurrentPlayListBean> list_stations) {
            this.list = list_stations;
            temp = new ArrayList<>();
            temp.addAll(this.list);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.radio_list_row, parent, false);
            return new StationViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final StationViewHolder holder1 = (StationViewHolder) holder;
            holder1.tv_radio_name.setText(list.get(position).getTitle());
            // Glide builds the image address by appending the stored file name to the base image
            // URL, and shows the grey app icon until the image loads or if loading fails.
            Glide.with(mactivity).load(Constant.Radio_GENRE_IMAGE_URL + list.get(position).getImage()).placeholder(R.drawable.app_icon_grey).into(holder1.iv_radio_image);
            CurrentPlayListBean bean = list_stations.get(position);
        }

        @Override
        public int getItemCount() {
            return list.size();

        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        /**
         * Lowercases the query with the default locale and empties list. It then refills list with
         * every temp entry whose lowercased title contains the query, and an empty query restores
         * all entries. For example, "ROCK" matches "Classic Rock" and "Rockabilly". Because list
         * is list_stations, the click handler reads from the filtered list.
         */
        public void filter(String charText) {
            charText = charText.toLowerCase(Locale.getDefault());
            list.clear();
            if (charText.length() == 0) {
                list.addAll(temp);
            } else {
                for (CurrentPlayListBean wp : temp) {
                    if (wp.getTitle().toLowerCase(Locale.getDefault())
                            .contains(charText)) {
                        list.add(wp);
                    }
                }
            }
            notifyDataSetChanged();

        }

        public class StationViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            TextView tv_radio_name, tv_category_name;
            ImageView iv_radio_image, iv_fav;

            public StationViewHolder(View itemView) {
                super(itemView);
                tv_radio_name = itemView.findViewById(R.id.tv_station_name);
                iv_radio_image = itemView.findViewById(R.id.iv_station);
                iv_fav = itemView.findViewById(R.id.iv_fav);
                // Genre cells reuse the station row layout, so the favourite icon is hidden.
                iv_fav.setVisibility(View.GONE);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This is the position in the wrapped adapter, which counts the ad row at
                        // 8, not an index into the genre list.
                        int position = StationViewHolder.this.getAdapterPosition();
                        currentTime = System.currentTimeMillis();

                        if (currentTime - AdPreference.getInstance(getActivity()).get_prev_time() >= 1000 * 60 * 10) {
                        }

                        // Only taps on even adapter positions count toward the interstitial;
                        // otherwise both branches open the genre the same way.
                        if (position % 2 == 0) {

                            // Items after the ad row at index 8 are shifted by one
                            if (position > 8) {
                                // For example, a tap at position 11 reads genre 10, while taps at
                                // 0 to 7 read the genre at the same index.
                                position = position - 1;
                                // The chosen genre reaches Fragment_genre_stations only through
                                // static fields on Constant, so they must be set before
                                // CreateFragment is called.
                                Constant.GENRE_ID = (list_stations.get(position).getGenre_id());
                                Constant.STATION_LIST_TITLE = list_stations.get(position).getTitle();
                                ((HomeActivityNew) mactivity).CreateFragment(new Fragment_genre_stations());
                                isTapSelected = true;

                            } else {
                                position = StationViewHolder.this.getAdapterPosition();
                                Constant.GENRE_ID = (list_stations.get(position).getGenre_id());
                                Constant.STATION_LIST_TITLE = list_stations.get(position).getTitle();
                                ((HomeActivityNew) mactivity).CreateFragment(new Fragment_genre_stations());
                                isTapSelected = true;
                            }
                            // Example: taps at positions 2 and then 6 raise adcount to 1 and then
                            // 2, so the second tap shows the interstitial and resets the count to
                            // 0.
                            adcount = adcount + 1;
                            if (adcount % 2 == 0) {
                                adcount = 0;
                                interstitialAd.show();
                                Log.d("MyAd", "show");
                            }
                        } else {
                            // Odd positions open the genre with the same index mapping but never
                            // advance adcount.
                            if (position > 8) {
                                position = position - 1;
                                Constant.GENRE_ID = (list_stations.get(position).getGenre_id());
                                Constant.STATION_LIST_TITLE = list_stations.get(position).getTitle();
                                ((HomeActivityNew) mactivity).CreateFragment(new Fragment_genre_stations());
                                isTapSelected = true;

                            } else {
                                position = StationViewHolder.this.getAdapterPosition();
                                Constant.GENRE_ID = (list_stations.get(position).getGenre_id());
                                Constant.STATION_LIST_TITLE = list_stations.get(position).getTitle();
                                ((HomeActivityNew) mactivity).CreateFragment(new Fragment_genre_stations());
                                isTapSelected = true;

                            }
                        }
                    }

                });

            }

        }

    }
}
