/*
 * Lists the podcast category's radio stations in a two-column grid loaded as JSON, lets the user
 * filter them by title from a toolbar search box, and hands a tapped station to the hosting
 * HomeActivityNew for playback. CallApi runs from onActivityCreated, from the reload image and
 * from pull-to-refresh. Its success callback builds a fresh StationsListAdapter and wraps it in an
 * ad wrapper whose first ad index is 8, which is why the grid span lookup and the click handler
 * both treat index 8 specially. An interstitial is requested once the view is made, and again
 * after each close or show. On resume the player service is started after a short delay if it is
 * not already running.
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
import com.google.android.gms.ads.NativeExpressAdView;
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

public class Fragment_podcast extends Fragment implements SwipeRefreshLayout.OnRefreshListener {


    /**
     * Stations from the latest successful load, replaced by a new list on every success. The
     * adapter holds this same list object, so its filter also changes what the click handlers pass
     * to SetList.
     */
    List<CurrentPlayListBean> list_stations;
    RecyclerView recyclerView;
    StationsListAdapter adapter;
    RelativeLayout relative;
    ImageView iv_reload;
    AVLoadingIndicatorView avLoadingIndicatorView;
    SwipeRefreshLayout refreshLayout;
    FragmentActivity mactivity;
    InterstitialAd interstitialAd;
    AdRequest adRequest1;
    private boolean isTapSelected;
    AdmobExpressRecyclerAdapterWrapper adapterWrapper;
    /**
     * Counts taps on even grid positions; it is reset to 0 each time it reaches 2 and the
     * interstitial is shown.
     */
    private int adcount;

    private boolean isAdShown = true;
    /**
     * prevTime is when the interstitial last opened, in milliseconds since the epoch, and is also
     * stored through AdPreference so it outlives this fragment.
     */
    private long prevTime = 0, currentTime;
    private boolean isLoaded = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is cast to FragmentActivity and kept, because categoryId, Glide, the service
        // start and the click handlers all read mactivity. Hosting this fragment in anything else
        // fails here with a ClassCastException.
        mactivity = (FragmentActivity) context;

    }


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The views looked up below must exist before CallApi's callbacks run, since they touch
        // refreshLayout, relative and the spinner. onActivityCreated comes after this method, so
        // the first load is safe.
        View view = inflater.inflate(R.layout.fragment, container, false);
        setHasOptionsMenu(true);
        recyclerView = view.findViewById(R.id.recycler_pager);
        avLoadingIndicatorView = view.findViewById(R.id.avi);
        relative = view.findViewById(R.id.relative);
        iv_reload = view.findViewById(R.id.iv_reload);
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.md_deep_orange_600, R.color.md_green_600, R.color.md_red_600);
        refreshLayout.setOnRefreshListener(this);

        iv_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reload panel is hidden and the spinner shown while the request is in flight;
                // the success or failure callback hides the spinner again.
                relative.setVisibility(View.GONE);
                CallApi();
                avLoadingIndicatorView.setVisibility(View.VISIBLE);
            }
        });

        // Two columns, so each station takes one cell. Only the row returned as span 2 fills a
        // full width.
        GridLayoutManager llm = new GridLayoutManager(mactivity, 2);
        // The ad row at index 8 spans both columns
        llm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position == 8 ? 2 : 1;
            }
        });
        recyclerView.setLayoutManager(llm);

        // Needs getActivity() to be non-null, which holds here because onCreateView runs after
        // onAttach.
        LoadInterstitial();
        return view;
    }

    public void LoadInterstitial() {

        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ads));
        interstitialAd.setAdListener(new AdListener() {
            public void onAdClosed() {
                super.onAdClosed();
                // A fresh ad is requested as soon as one is dismissed, so the next show() has one
                // ready.
                requestNewInterstitial();
                isAdShown = false;
            }

            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                isLoaded = false;
            }

            public void onAdOpened() {
                super.onAdOpened();
                // The opening time is saved both in the field and in AdPreference; the row click
                // handler reads the saved copy to measure the gap since the last ad.
                prevTime = System.currentTimeMillis();
                AdPreference.getInstance(getActivity()).save_prev_time(prevTime);
            }

            public void onAdLoaded() {
                super.onAdLoaded();
                isLoaded = true;
            }
        });

        requestNewInterstitial();
    }

    public void requestNewInterstitial() {
        // Each call builds a new default request and starts loading into the same InterstitialAd
        // instance.
        adRequest1 = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest1);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The Handler is bound to the main thread's looper, so the service check runs on the UI
        // thread 500 ms after resume.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startAudioPlayService();
            }
        }, 500);

    }

    // Starts the player service if it isn't running yet
    private void startAudioPlayService() {

        if (!isMyServiceRunning()) {
            Logger.error("  MusicPlayer Service Start ...");
            mactivity.startService(new Intent(mactivity, BassService.class));
        }

    }

    // For Service Running Validation . . .
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) mactivity.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for every running service and compares class names. The first match returns true;
        // an empty list falls through to false.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BassService.class.getName().equals(service.service.getClassName())) {
                Logger.error("  MusicPlayer Service Is running...");
                return true;
            }
        }
        Logger.error("  MusicPlayer Service Is not running...");
        return false;
    }

    private void changeSearchViewTextColor(ViewGroup view) {
        // The SearchView's inner text field is reached through the support library's own view id,
        // so this relies on that layout.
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

        // The SearchView is built with the action bar's themed context so it matches the toolbar
        // style. This needs the host to be HomeActivityNew with a support action bar.
        SearchView sv = new SearchView(((HomeActivityNew) getActivity()).getSupportActionBar().getThemedContext());

        sv.setQueryHint("Search Genre");
        changeSearchViewTextColor(sv);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(item, sv);

        // This HTML hint replaces the plain hint set above, so only the grey resource string is
        // shown.
        sv.setQueryHint(Html.fromHtml("<font color = #757575>" + getResources().getString(R.string.action_search) + "</font>"));

        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                System.out.println("search query submit");
                // Returning false leaves submit handling to the SearchView itself; filtering
                // already happens on every keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                System.out.println("tap");
                // The adapter is null until the first successful load, so typing before then is
                // ignored.
                if (adapter != null) {
                    adapter.filter(newText);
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

    public void CallApi()

    {


        AsyncHttpClient client = new AsyncHttpClient();
        // The request URL is the genre-stations endpoint followed by the category id.
        client.get(Constant.Radio_GENRE_STATIONS_URL + categoryId(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // A new list is made on every success, so a reload never keeps stale stations.
                // clear() on the new list has nothing to remove.
                list_stations = new ArrayList<>();
                list_stations.clear();


                try {


                    // If jsonData is missing, the outer catch leaves the list empty and the reload
                    // panel is shown below.
                    JSONArray arr = response.getJSONArray("jsonData");

                    for (int i = 0; i < arr.length(); i++) {
                        // Each station is parsed in its own try, so one item with a missing field
                        // is skipped without dropping the rest. For example, if item 3 lacks
                        // radio_url, items 0 to 2 and 4 onward are still added.
                        try {
                            JSONObject obj = arr.getJSONObject(i);

                            // id and cat_id are read, which also makes a station without them fail
                            // the item, but they are not stored on the bean.
                            String id = obj.getString("id");
                            String radio_name = obj.getString("radio_name");
                            String cat_id = obj.getString("category_id");


                            String logo = obj.getString("radio_image");


                            String radio_url = obj.getString("radio_url");
                            CurrentPlayListBean model = new CurrentPlayListBean();

                            model.setImage(logo);
                            model.setLink(radio_url);
                            model.setTitle(radio_name);
                            list_stations.add(model);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }


                if (list_stations != null) {

                    // An empty result, from an empty array or from every item failing, is treated
                    // like a failure: the reload panel appears.
                    if (list_stations.isEmpty()) {
                        refreshLayout.setRefreshing(false);
                        relative.setVisibility(View.VISIBLE);
                        avLoadingIndicatorView.setVisibility(View.GONE);
                    } else {
                        refreshLayout.setRefreshing(false);
                        relative.setVisibility(View.GONE);
                        avLoadingIndicatorView.setVisibility(View.GONE);
                        // A new adapter and a new wrapper are made on each load and set on the
                        // RecyclerView, so any earlier filter state is discarded.
                        adapter = new StationsListAdapter(list_stations);
                        initRecyclerViewItems();
                        adapter.notifyDataSetChanged();
                    }

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Only the JSON-object failure overload is handled here; it stops the
                // pull-to-refresh spinner and offers the reload image.
                refreshLayout.setRefreshing(false);
                relative.setVisibility(View.VISIBLE);
                avLoadingIndicatorView.setVisibility(View.GONE);
            }
        });

    }

    // The category listed: podcasts here, a genre in Fragment_genre_stations
    String categoryId() {
        // Read through mactivity, so it requires the fragment to be attached.
        return mactivity.getResources().getString(R.string.podcast_cat_id);
    }

    @Override
    public void onRefresh() {
        // The spinner is turned on explicitly before reloading. It is turned off again when the
        // load answers.
        refreshLayout.setRefreshing(true);
        CallApi();
    }


    public class StationsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<CurrentPlayListBean> list;
        List<CurrentPlayListBean> temp;

        StationsListAdapter(List<CurrentPlayListBean> list_stations) {

            // list is the caller's list itself, not a copy, while temp is a full copy taken now.
            // temp keeps every station for filter to rebuild from.
            list = list_stations;
            temp = new ArrayList<>();
            temp.addAll(list);
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.radio_list_row, parent, false);
            return new StationViewHolder(view);


        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            StationViewHolder svh = (StationViewHolder) holder;
            // position here is the adapter's own index into the possibly filtered list.
            svh.tv_radio_name.setText(list.get(position).getTitle());
            Glide.with(mactivity).load(Constant.Radio_Image_URL + list.get(position).getImage()).placeholder(R.drawable.app_icon_grey).into(svh.iv_radio_image);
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

        public void filter(String charText) {
            // Both the query and each title are lowercased with the default locale, so matching is
            // a case-insensitive substring test. Example: "jazz" matches "Smooth Jazz FM".
            charText = charText.toLowerCase(Locale.getDefault());
            list.clear();
            // An empty query restores every station from temp; otherwise list is rebuilt from temp
            // in its original order.
            if (charText.length() == 0) {
                list.addAll(temp);
            } else {
                for (CurrentPlayListBean wp : temp) {
                    if (wp.getTitle().toLowerCase(Locale.getDefault()).contains(charText)) {
                        list.add(wp);
                    }
                }
            }
            // Redraws the grid with the rebuilt list.
            notifyDataSetChanged();
        }

        public class StationViewHolder extends RecyclerView.ViewHolder {
            TextView tv_radio_name, tv_category_name;
            ImageView iv_radio_image, iv_fav;
            CardView cardView;

            public StationViewHolder(View itemView) {
                super(itemView);

                tv_radio_name = itemView.findViewById(R.id.tv_station_name);
                iv_radio_image = itemView.findViewById(R.id.iv_station);
                iv_fav = itemView.findViewById(R.id.iv_fav);

                iv_fav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int pos = getAdapterPosition();
                        // Wrapper positions after the ad at 8 are one greater than the station
                        // index, so one is subtracted to reach the station.
                        if (pos > 8) {
                            pos = pos - 1;
                        }
                        CurrentPlayListBean bean = list_stations.get(pos);
                    }
                });
                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is taken in the wrapper's coordinates, which include
                        // the ad row. For example, tapping position 10 plays station 9, while
                        // position 5 plays station 5.
                        int position = getAdapterPosition();
                        currentTime = System.currentTimeMillis();
                        if ((currentTime - AdPreference.getInstance(getActivity()).get_prev_time()) >= (10 * 60 * 1000)) {

                        }
                        // Positions after the ad row at index 8 are shifted by one
                        if (position % 2 == 0) {
                            if (position > 8) {
                                ((HomeActivityNew) mactivity).SetList((ArrayList<CurrentPlayListBean>) list_stations, position - 1);
                                ((HomeActivityNew) mactivity).SetRecordVisible(true);
                                ((HomeActivityNew) mactivity).ShowSeekBar(false);
                                isTapSelected = true;
                            } else {
                                ((HomeActivityNew) mactivity).SetList((ArrayList<CurrentPlayListBean>) list_stations, position);
                                ((HomeActivityNew) mactivity).SetRecordVisible(true);
                                ((HomeActivityNew) mactivity).ShowSeekBar(false);
                                isTapSelected = true;
                            }

                            // Show an interstitial on every second such tap
                            adcount++;
                            // On the first even-position tap adcount becomes 1 and nothing is
                            // shown. On the second it becomes 2, the ad is shown and the count
                            // returns to 0.
                            if (adcount % 2 == 0) {
                                adcount = 0;
                                interstitialAd.show();
                                // A new ad is requested right after show(), so the next second tap
                                // has one loading.
                                requestNewInterstitial();
                                Log.d("MyAd", "show");
                            }
                        } else {
                            if (position > 8) {
                                ((HomeActivityNew) mactivity).SetList((ArrayList<CurrentPlayListBean>) list_stations, position - 1);
                                ((HomeActivityNew) mactivity).SetRecordVisible(true);
                                ((HomeActivityNew) mactivity).ShowSeekBar(false);
                                isTapSelected = true;
                            } else {
                                ((HomeActivityNew) mactivity).SetList((ArrayList<CurrentPlayListBean>) list_stations, position);
                                ((HomeActivityNew) mactivity).SetRecordVisible(true);
                                ((HomeActivityNew) mactivity).ShowSeekBar(false);
                                isTapSelected = true;
                            }
                        }
                    }
                });

            }
        }

        /**
         * Holds a NativeExpressAdView found by id.
         */
        public class AdsViewHolder extends RecyclerView.ViewHolder {
            NativeExpressAdView adView;

            public AdsViewHolder(View itemView) {
                super(itemView);
                adView = itemView.findViewById(R.id.adView);
            }
        }

    }

    private void initRecyclerViewItems() {

        // The ad wrapper receives these test device ids along with the emulator's id.
        String[] testDevicesIds = new String[]{"2681AF55E63F5B342BCDA6142D433626",
                AdRequest.DEVICE_ID_EMULATOR};
        adapterWrapper = new AdmobExpressRecyclerAdapterWrapper(mactivity, testDevicesIds) {
            @Override
            protected ViewGroup wrapAdView(final NativeExpressAdViewHolder adViewHolder, ViewGroup parent, int viewType) {
                // The ad view is returned as is, with no extra container around it.
                return adViewHolder.getAdView();
            }
        };

        adapterWrapper.setAdapter(adapter);
        // Must agree with the span lookup in onCreateView and the position shift in the click
        // handlers, which all assume the ad sits at index 8.
        adapterWrapper.setFirstAdIndex(8);
        recyclerView.setAdapter(adapterWrapper);
    }

}
