/*
 * Shows a grid of recently played radio stations, with a banner-style ad slot and occasional
 * full-screen ads. When the activity is created, on swipe-to-refresh and on the reload button,
 * CallApi fetches a JSON list. Each response replaces list_stations and builds a new
 * StationsListAdapter, which is wrapped in an ad adapter whose first ad sits at position 8.
 * Tapping a row hands the list and an index, shifted by one past that ad slot, to HomeActivityNew.
 * The search box filters the adapter in place. On resume the playback service is started if it is
 * not already running.
 */
package Fragments;

import Preferences.AdPreference;

import admobadapter.expressads.AdmobExpressRecyclerAdapterWrapper;
import admobadapter.expressads.NativeExpressAdViewHolder;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.wang.avi.AVLoadingIndicatorView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import notificationsfire.RegistrationIntentService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stw.bachataradio21.HomeActivityNew;

/**
 * Needs its host to be a HomeActivityNew, because the menu and row clicks cast the activity to it;
 * onAttach keeps the context as mactivity for later callbacks.
 */
public class Fragment_Recent extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    AVLoadingIndicatorView avLoadingIndicatorView;
    /**
     * Stations parsed from the most recent successful response; a new list is assigned on each
     * success and the same object is shared with the adapter and passed to the activity on tap.
     */
    List<CurrentPlayListBean> list_stations;
    RecyclerView recyclerView;
    FragmentActivity mactivity;
    RelativeLayout relative;
    ImageView iv_reload;
    /**
     * Null until the first non-empty response, so the search listener checks it before filtering.
     */
    StationsListAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Wraps adapter and is what the RecyclerView actually shows, so RecyclerView positions include
     * the ad slot.
     */
    AdmobExpressRecyclerAdapterWrapper adapterWrapper;
    public int AD_TYPE = 1;
    public int TYPE_ITEM = 0;
    /**
     * Only isAdShown has an initializer (true); isTapSelected starts false.
     */
    private boolean isTapSelected, isAdShown = true;
    InterstitialAd interstitialAd;
    /**
     * prevTime holds when an interstitial last opened and is also saved through AdPreference;
     * currentTime is the time of the latest row tap.
     */
    private long prevTime = 0, currentTime;
    /**
     * Set by the interstitial listener: true after a load, false after a failed load.
     */
    private boolean isLoaded = false;
    AdRequest adRequest1;
    /**
     * Counts taps on even positions; every second such tap shows the interstitial and resets it to
     * 0.
     */
    private int adcount;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mactivity = (FragmentActivity) context;
    }


    /**
     * Inflates the list layout, wires the refresh and reload controls, sets a two-column grid, and
     * starts loading the first interstitial; the station data itself is loaded later from
     * onActivityCreated.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment, container, false);
        setHasOptionsMenu(true);

        recyclerView = view.findViewById(R.id.recycler_pager);
        avLoadingIndicatorView = view.findViewById(R.id.avi);
        relative = view.findViewById(R.id.relative);
        iv_reload = view.findViewById(R.id.iv_reload);
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.md_deep_orange_600, R.color.md_green_600, R.color.md_red_600);
        refreshLayout.setOnRefreshListener(this);
        // The reload panel is shown only after a failed or empty load; tapping it hides the panel,
        // shows the spinner and retries the request.
        iv_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relative.setVisibility(View.GONE);
                CallApi();
                avLoadingIndicatorView.setVisibility(View.VISIBLE);
            }
        });


        // Two columns per row; with the span lookup below, adapter position 8 fills a full row,
        // matching setFirstAdIndex(8) in initRecyclerViewItems.
        GridLayoutManager llm = new GridLayoutManager(mactivity, 2);
        // The ad slot at position 8 spans both columns
        llm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (position == 8) ? 2 : 1;
            }
        });
        recyclerView.setLayoutManager(llm);
        // Built here because it needs getActivity() and resources, which exist once the view is
        // being created.
        LoadInterstitial();


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The 500 ms delay postpones the running-service check and start until just after resume.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startAudioPlayService();
            }
        }, 500);
    }

    /**
     * Creates the interstitial, attaches a listener that reloads it after each close and records
     * when it opens, then requests the first ad.
     */
    public void LoadInterstitial() {
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ads));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // A shown interstitial cannot be shown again, so a fresh one is requested as soon
                // as the user closes it.
                requestNewInterstitial();
                isAdShown = false;

            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                isLoaded = false;
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // The open time goes into AdPreference so it outlives this fragment; the row click
                // handler reads it back through get_prev_time().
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

    //Request new Interstitial
    public void requestNewInterstitial() {
        // Each call builds a new default request and starts loading into the same InterstitialAd
        // instance.
        adRequest1 = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest1);
    }


    /**
     * Starts BassService only when the running-services scan does not find it.
     */
    private void startAudioPlayService() {
        if (!isMyServiceRunning()) {
            Logger.error("  MusicPlayer Service Start ...");
            mactivity.startService(new Intent(mactivity, BassService.class));
        }
    }


    /**
     * Scans every running service (limit Integer.MAX_VALUE) and matches by fully qualified class
     * name, so the string must be kept in step if BassService is moved or renamed.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) mactivity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("app.radioservice.BassService".equals(service.service.getClassName())) {
                Logger.error("  MusicPlayer Service Is running...");
                return true;
            }
        }
        Logger.error("  MusicPlayer Service Is not running...");
        return false;
    }

    /**
     * Reaches into the SearchView's inner text field through the search_src_text id to make the
     * typed text and hint white at 16 sp.
     */
    private void changeSearchViewTextColor(ViewGroup view) {
        SearchView.SearchAutoComplete searchAutoComplete = view.findViewById(R.id.search_src_text);
        searchAutoComplete.setHintTextColor(getResources().getColor(android.R.color.white));
        searchAutoComplete.setTextSize(16);
        searchAutoComplete.setTextColor(Color.WHITE);
    }

    /**
     * Replaces the search menu item's action view with a SearchView built in code; every text
     * change is passed to adapter.filter, and both listener methods return false.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);

        // Uses the action bar's themed context so the SearchView picks up the toolbar theme; this
        // cast fails if the host is another activity.
        final SearchView sv = new SearchView(((HomeActivityNew) getActivity()).getSupportActionBar().getThemedContext());
        sv.setQueryHint("Search Genre");
        changeSearchViewTextColor(sv);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(item, sv);

        // This second setQueryHint replaces the plain hint set above with a grey HTML-styled one.
        sv.setQueryHint(Html.fromHtml("<font color = #757575>" + getResources().getString(R.string.action_search) + "</font>"));
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                System.out.println("search query submit");
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                System.out.println("tap");
                // Typing before the first successful load does nothing because adapter is still
                // null.
                if (adapter != null)
                    adapter.filter(newText);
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
        // First load happens here, after the views from onCreateView exist, since the response
        // handlers touch refreshLayout, relative and the spinner.
        CallApi();
    }

    /**
     * Sends an asynchronous GET and updates the UI in its callbacks. A success builds the station
     * list and adapter and may start push registration. A failure stops the refresh spinner and
     * shows the reload panel. Each call creates its own client.
     */
    public void CallApi() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get("http://radio-api.example/android/radio/api/get/radio/recent", new JsonHttpResponseHandler() {


            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // A new list on every success, so a refresh never appends to the previous
                // stations.
                list_stations = new ArrayList<>();
                list_stations.clear();
                JSONArray arr = null;
                try {
                    // If "jsonData" is missing or not an array, the outer catch leaves
                    // list_stations empty and the empty branch below shows the reload panel.
                    arr = response.getJSONArray("jsonData");
                    CurrentPlayListBean model;
                    for (int i = 0; i < arr.length(); i++) {
                        // Per-item try: an entry missing any of the five fields, including the
                        // unused id and category_id, is skipped while the rest still load; for
                        // example, an array of 10 entries with one lacking radio_url yields 9
                        // stations.
                        try {
                            JSONObject obj = arr.getJSONObject(i);
                            String id = obj.getString("id");
                            String radio_name = obj.getString("radio_name");
                            String category_id = obj.getString("category_id");
                            String logo = obj.getString("radio_image");
                            String radio_url = obj.getString("radio_url");
                            model = new CurrentPlayListBean();
                            model.setImage(logo);
                            model.setLink(radio_url);
                            model.setTitle(radio_name);
                            list_stations.add(model);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (list_stations != null) {
                    // An empty result is handled like a failure: spinner and refresh stop and the
                    // reload panel appears.
                    if (list_stations.isEmpty()) {
                        refreshLayout.setRefreshing(false);
                        relative.setVisibility(View.VISIBLE);
                        avLoadingIndicatorView.setVisibility(View.GONE);
                    } else {
                        refreshLayout.setRefreshing(false);
                        relative.setVisibility(View.GONE);
                        avLoadingIndicatorView.setVisibility(View.GONE);
                        adapter = new StationsListAdapter(list_stations);
                        initRecyclerViewItems();
                        // After every non-empty load, the "login" flag in the "logincheck"
                        // preferences is read, defaulting to "false"; unless it equals "true"
                        // ignoring case, the registration service is started when Play Services
                        // are available.
                        SharedPreferences loginCheck = mactivity.getSharedPreferences("logincheck", Context.MODE_PRIVATE);
                        final String login = loginCheck.getString("login", "false");
                        Log.d("checklogin", login);
                        if (login != null) {
                            if (login.equalsIgnoreCase("true")) {
                                Log.e("CHECK", "ALREADY REGISTERED");
                            } else {
                                Log.e("CHECK", "NEED TO BE REGISTERED");
                                if (checkPlayServices()) {
                                    Intent intent = new Intent(mactivity, RegistrationIntentService.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mactivity.startService(intent);
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            // Only the JSONObject failure overload is overridden here; it resets the refresh
            // indicator and shows the reload panel.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                refreshLayout.setRefreshing(false);
                relative.setVisibility(View.VISIBLE);
                avLoadingIndicatorView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Returns true only when Play Services report SUCCESS; for a resolvable error it also shows
     * the platform's fix-up dialog with request code PLAY_SERVICES_RESOLUTION_REQUEST, and for
     * other errors it just logs.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(mactivity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(mactivity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.i("GETCALL", "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * The swipe gesture already shows the spinner; it stays on until onSuccess or onFailure turns
     * it off.
     */
    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);
        CallApi();
    }

    boolean isOdd(int val) {
        return (val & 1) != 0;
    }

    /**
     * Called after each non-empty load, so a new wrapper around the new adapter replaces the
     * RecyclerView's adapter each time.
     */
    private void initRecyclerViewItems() {
        // Emulators are registered as test devices for the ad requests.
        String[] testDevicesIds = new String[]{AdRequest.DEVICE_ID_EMULATOR};
        adapterWrapper = new AdmobExpressRecyclerAdapterWrapper(mactivity, testDevicesIds) {
            @Override
            protected ViewGroup wrapAdView(NativeExpressAdViewHolder adViewHolder, ViewGroup visibleAdLayout, int indexInAdapter) {

                // Returns the ad view itself, so no extra container layout is added around it.
                return adViewHolder.getAdView();
            }


        };


        adapterWrapper.setAdapter(adapter);
        // Must match the span lookup (position 8 spans both columns) and the one-slot offset in
        // the click handlers.
        adapterWrapper.setFirstAdIndex(8);
        recyclerView.setAdapter(adapterWrapper);

    }

    /**
     * Binds station rows from list, while temp keeps the full set of stations copied at
     * construction so filtering can restore it.
     */
    public class StationsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<CurrentPlayListBean> list;
        /**
         * Unfiltered copy; an empty query refills list from it.
         */
        List<CurrentPlayListBean> temp;

        StationsListAdapter(List<CurrentPlayListBean> list_stations) {
            this.list = list_stations;
            this.temp = new ArrayList<>();
            // list is the fragment's list_stations object itself, not a copy, so filtering changes
            // the contents of list_stations too.
            this.temp.addAll(list);

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.radio_list_row, parent, false);
            return new StationViewHolder(view);

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            StationViewHolder svh = (StationViewHolder) holder;
            svh.tv_radio_name.setText(list.get(position).getTitle());
            // Image names from the response are appended to Constant.Radio_Image_URL; the grey app
            // icon shows while loading or if no image loads.
            Glide.with(mactivity).load(Constant.Radio_Image_URL + list.get(position).getImage()).placeholder(R.drawable.app_icon_grey).into(svh.iv_radio_image);

            final CurrentPlayListBean bean = list_stations.get(position);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        // Filters the list by station title
        public void filter(String charText) {
            // Lower-cases both query and titles with the default locale, so the match ignores
            // case; "SALSA" and "salsa" give the same result.
            charText = charText.toLowerCase(Locale.getDefault());
            // list is cleared and refilled in place, so the adapter and list_stations keep the
            // same object.
            list.clear();
            // An empty query restores every station from temp; otherwise only titles containing
            // the query remain, in their original order.
            if (charText.length() == 0) {
                list.addAll(temp);
            } else {
                for (CurrentPlayListBean wp : temp) {
                    if (wp.getTitle().toLowerCase(Locale.getDefault()).contains(charText)) {
                        list.add(wp);
                    }
                }
            }
            notifyDataSetChanged();
        }

        public class AdsViewHolder extends RecyclerView.ViewHolder {
            NativeExpressAdView adView;

            public AdsViewHolder(View itemView) {
                super(itemView);
                adView = itemView.findViewById(R.id.adView);
            }
        }


        /**
         * Each row holds the station name and image; a row tap hands the station list to
         * HomeActivityNew and may show an interstitial.
         */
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
                    public void onClick(View view) {
                        // Maps the RecyclerView position to a station index with the same one-slot
                        // offset used for row taps.
                        int pos = getAdapterPosition();
                        if (pos > 8) {
                            pos = pos - 1;
                        }
                        CurrentPlayListBean bean = list_stations.get(pos);
                    }
                });
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Position is in RecyclerView coordinates, which include the ad slot.
                        final int position = getAdapterPosition();
                        currentTime = System.currentTimeMillis();

                        if ((currentTime - AdPreference.getInstance(getActivity()).get_prev_time()) >= 600000L) {
                        }
                        // Positions after the ad slot at index 8 are shifted by one
                        if (position % 2 == 0) {
                            // Worked example: tapping position 10 passes index 9 to SetList, while
                            // position 6 passes 6 unchanged. Each branch also shows the record
                            // control, hides the seek bar and sets isTapSelected.
                            if (position > 8) {
                                ((HomeActivityNew) mactivity).SetList(((ArrayList<CurrentPlayListBean>) list_stations), position - 1);
                                ((HomeActivityNew) mactivity).SetRecordVisible(true);
                                ((HomeActivityNew) mactivity).ShowSeekBar(false);
                                isTapSelected = true;
                            } else {
                                ((HomeActivityNew) mactivity).SetList(((ArrayList<CurrentPlayListBean>) list_stations), position);
                                ((HomeActivityNew) mactivity).SetRecordVisible(true);
                                ((HomeActivityNew) mactivity).ShowSeekBar(false);
                                isTapSelected = true;
                            }
                            // Only even-position taps count here. With adcount at 1, the next even
                            // tap makes it 2, which resets it to 0, shows the interstitial and
                            // requests the next one.
                            adcount++;
                            if (adcount % 2 == 0) {
                                adcount=0;
                                interstitialAd.show();
                                requestNewInterstitial();
                                Log.d("MyAd", "show");
                            }
                        } else {
                            // Odd positions use the same index mapping and activity calls but
                            // never count toward or show an interstitial.
                            if (position > 8) {
                                ((HomeActivityNew) mactivity).SetList(((ArrayList<CurrentPlayListBean>) list_stations), position - 1);
                                ((HomeActivityNew) mactivity).SetRecordVisible(true);
                                ((HomeActivityNew) mactivity).ShowSeekBar(false);
                                isTapSelected = true;
                            } else {
                                ((HomeActivityNew) mactivity).SetList(((ArrayList<CurrentPlayListBean>) list_stations), position);
                                ((HomeActivityNew) mactivity).SetRecordVisible(true);
                                ((HomeActivityNew) mactivity).ShowSeekBar(false);
                                isTapSelected = true;
                            }
                        }
                    }
                });

            }
        }
    }
}
