/*
 * Shows a two-column grid of popular radio stations fetched as JSON, with a native express ad row
 * at grid position 8 and an interstitial ad that is shown on every second tap of an even grid
 * position. onActivityCreated calls CallApi; its success handler builds list_stations, wraps a new
 * StationsListAdapter in the ad wrapper and installs it, while failure or an empty result shows
 * the reload panel instead. The options-menu SearchView filters that adapter in place by title,
 * and because the adapter shares list_stations, row taps see the filtered list. Tapping a row
 * passes list_stations and an ad-adjusted index to HomeActivityNew. onResume starts BassService
 * after a short delay if it is not already running.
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
import com.loopj.android.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stw.bachataradio21.HomeActivityNew;

public class Fragment_Popular extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    RecyclerView recyclerView;
    AVLoadingIndicatorView avLoadingIndicatorView;
    RelativeLayout relative;
    ImageView iv_reload;
    List<CurrentPlayListBean> list_stations;
    SwipeRefreshLayout refreshLayout;
    StationsListAdapter adapter;
private boolean isAdShown=true;

    FragmentActivity mactivity;
    AdRequest adRequest1;
    AdmobExpressRecyclerAdapterWrapper adapterWrapper;
    InterstitialAd interstitialAd;
    /**
     * Counts taps on even grid positions only; it is reset to 0 when it reaches an even value, so
     * it alternates between 1 and 0 across such taps.
     */
    private int adcount;
    private boolean isTapSelected;
/**
 * Time in milliseconds at which an interstitial last opened; it is also persisted through
 * AdPreference so the row tap handler can read it back.
 */
private long prevTime=0;
    /**
     * Set true by onAdLoaded and false by onAdFailedToLoad.
     */
    private boolean isLoaded=false;
    /**
     * Millisecond timestamp of the latest row tap, compared with the persisted open time against
     * 600000 ms, which is ten minutes.
     */
    private long currentTime;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be a FragmentActivity or this cast throws ClassCastException; mactivity is
        // later used for the layout manager, the service, Glide and the HomeActivityNew casts.
        mactivity = (FragmentActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment, container, false);
        // Without this call onCreateOptionsMenu is never invoked, so no search field would appear.
        setHasOptionsMenu(true);

        recyclerView = view.findViewById(R.id.recycler_pager);
        avLoadingIndicatorView = view.findViewById(R.id.avi);
        relative = view.findViewById(R.id.relative);
        iv_reload = view.findViewById(R.id.iv_reload);
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.md_deep_orange_600,
                R.color.md_green_600, R.color.md_red_600);
        // A swipe calls onRefresh, which fetches the list again.
        refreshLayout.setOnRefreshListener(this);


        iv_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // CallApi is asynchronous, so the spinner becomes visible before any response
                // arrives and is hidden again by either handler.
                relative.setVisibility(View.GONE);
                CallApi();
                avLoadingIndicatorView.setVisibility(View.VISIBLE);
            }
        });
        // For example, positions 0 to 7 fill four rows of two, the ad at 8 fills the fifth row
        // alone, and position 9 starts the sixth row.
        GridLayoutManager llm = new GridLayoutManager(mactivity, 2);
        // the ad row at position 8 spans both columns
        llm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (position == 8 ? 2 : 1);
            }
        });
        recyclerView.setLayoutManager(llm);
        // Needs the fragment attached, since it uses getActivity and getResources; that holds
        // inside onCreateView.
        LoadInterstitial();
        return view;
    }

    /**
     * Creates the interstitial, registers a listener that records open time and load state and
     * requests a fresh ad after each close, then starts the first load.
     */
    public void LoadInterstitial() {
        //create an instance
        interstitialAd = new InterstitialAd(getActivity());
        //define the interstitial ad unit inside our strings
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ads));


        //add ad listener
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();

                // A closed interstitial cannot be shown again, so the next one is requested here,
                // leaving an ad ready for the next qualifying tap.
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
                // Stored in preferences as well as in the field, so the value outlives this
                // fragment instance.
                prevTime = System.currentTimeMillis();
                AdPreference.getInstance(getActivity()).save_prev_time(prevTime);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                isLoaded = true;

            }
        });

        //request for the interstitial
        requestNewInterstitial();
    }

    /**
     * Builds a default request each time; interstitialAd must already exist, which
     * LoadInterstitial guarantees by creating it first.
     */
    public void requestNewInterstitial() {
        adRequest1 = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest1);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The Handler is created on the main thread, so the service start runs there 500 ms after
        // resume.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startAudioPlayService();
            }
        }, 500);
    }

    private void startAudioPlayService() {
        if (!isMyServiceRunning()) {
            Logger.error("  MusicPlayer Service Start ...");
            //initialize service here
            mactivity.startService(new Intent(mactivity, BassService.class));
        }
    }

    /**
     * Matches running services by the literal class name string, so renaming or moving BassService
     * requires updating this string or the service would be started on every resume.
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


    private void changeSearchViewTextColor(ViewGroup view) {
        // search_src_text is the id of the text field inside the appcompat SearchView. This
        // assumes that view is present.
        SearchView.SearchAutoComplete textView = view.findViewById(R.id.search_src_text);

        // The hint colour set here is later overridden by the grey HTML hint set in
        // onCreateOptionsMenu.
        textView.setHintTextColor(getResources().getColor(android.R.color.white));
        textView.setTextSize(16);
        textView.setTextColor(Color.WHITE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // Uses the support action bar's themed context so the field matches the toolbar theme; the
        // host must be HomeActivityNew or the cast throws.
        SearchView sv = new SearchView(((HomeActivityNew) getActivity()).getSupportActionBar().getThemedContext());
        sv.setQueryHint("Search Genre");
        changeSearchViewTextColor(sv);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(item, sv);
        // Replaces the earlier "Search Genre" hint with the string resource wrapped in a grey font
        // tag, which Html.fromHtml turns into styled text.
        sv.setQueryHint(Html.fromHtml("<font color = #757575>" + getResources().getString(R.string.action_search) + "</font>"));
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                System.out.println("search query submit");
                // Returning false leaves the default SearchView handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                System.out.println("tap");

                // adapter stays null until the first fetch returns at least one station, so typing
                // before then filters nothing.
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

    public void CallApi() {
        AsyncHttpClient client = new AsyncHttpClient();

        client.get(Constant.POPULAR_STATIONS_URL, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // A fresh list is made on every successful response, so earlier results are
                // discarded rather than appended to.
                list_stations = new ArrayList<>();
                list_stations.clear();

                try {


                    // If "jsonData" is missing or is not an array, the outer catch leaves the list
                    // empty and the reload panel is shown below.
                    JSONArray arr = response.getJSONArray("jsonData");
                    for (int i = 0; i < arr.length(); i++) {

                        // Each entry is parsed in its own try, so one malformed entry is skipped
                        // while the rest are still added.
                        try {
                            JSONObject obj = arr.getJSONObject(i);

                            // All five keys, including category_id even though it is not stored,
                            // must be present; getString throws on a missing key and that entry is
                            // dropped.
                            String radio_id = obj.getString("id");
                            String radio_name = obj.getString("radio_name");
                            String category_id = obj.getString("category_id");
                            String logo = obj.getString("radio_image");
                            String radio_url = obj.getString("radio_url");
                            CurrentPlayListBean model = new CurrentPlayListBean();
                            model.setImage(logo);
                            model.setLink(radio_url);
                            model.setTitle(radio_name);
                            model.setTrack_id(radio_id);
                            list_stations.add(model);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                if (list_stations != null) {
                    if (list_stations.isEmpty()) {
                        refreshLayout.setRefreshing(false);
                        relative.setVisibility(View.VISIBLE);
                        avLoadingIndicatorView.setVisibility(View.GONE);
                    } else {
                        refreshLayout.setRefreshing(false);
                        relative.setVisibility(View.GONE);
                        avLoadingIndicatorView.setVisibility(View.GONE);
                        // The adapter keeps a reference to list_stations rather than a copy, so
                        // later filtering changes list_stations too; a new adapter also clears any
                        // previous search filter.
                        adapter = new StationsListAdapter(list_stations);
                        // A new ad wrapper is built around the new adapter and set on the
                        // RecyclerView each time.
                        initRecyclerViewItems();

                        adapter.notifyDataSetChanged();
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // The refresh indicator, spinner and reload panel are reset the same way as for an
                // empty result, leaving only the reload icon.
                refreshLayout.setRefreshing(false);
                relative.setVisibility(View.VISIBLE);
                avLoadingIndicatorView.setVisibility(View.GONE);
            }

        });
    }

    /**
     * Posts to POPULAR_INCREMENT_API with the id appended, so id "42" produces that base URL
     * followed by 42; only a JSON object reply is logged.
     */
    public void SendRating(String id) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("view", 1);
        params.put("id", id);
        String url = Constant.POPULAR_INCREMENT_API + id;
        client.post(url, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.d("response", response.toString());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    @Override
    public void onRefresh() {
        // CallApi clears the refresh indicator in both its success and failure paths.
        refreshLayout.setRefreshing(true);
        CallApi();
    }


    /**
     * Wraps the station adapter in an ad adapter that inserts native express ads, with the listed
     * test device ids and the emulator receiving test ads.
     */
    private void initRecyclerViewItems() {

        String[] testDevicesIds = new String[]{"2681AF55E63F5B342BCDA6142D433626", AdRequest.DEVICE_ID_EMULATOR};
        adapterWrapper = new AdmobExpressRecyclerAdapterWrapper(mactivity, testDevicesIds) {
            @Override
            protected ViewGroup wrapAdView(NativeExpressAdViewHolder adViewHolder, ViewGroup parent, int viewType) {
                // Returns the ad view itself as the row, with no extra container around it.
                return adViewHolder.getAdView();
            }
        };
        adapterWrapper.setAdapter(adapter);
        // Index 8 must match the full-width span at position 8 and the minus-one shifts in the tap
        // handlers.
        adapterWrapper.setFirstAdIndex(8);
        recyclerView.setAdapter(adapterWrapper);


    }


    public class StationsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<CurrentPlayListBean> list;
        List<CurrentPlayListBean> temp;

        /**
         * list is the shared list_stations and gets mutated by filter; temp is a separate copy
         * that keeps the full unfiltered set.
         */
        StationsListAdapter(List<CurrentPlayListBean> list_stations) {
            this.list = list_stations;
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
            final StationViewHolder svh = (StationViewHolder) holder;
            svh.tv_radio_name.setText(list.get(position).getTitle());
            // The image URL is Constant.Radio_Image_URL followed by the stored image value; the
            // grey icon shows until Glide finishes loading.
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

        /**
         * Rebuilds list from temp: empty text restores every station, otherwise only titles
         * containing the text survive, compared case-insensitively in the default locale, e.g.
         * "salsa" keeps "Radio SALSA Mix".
         */
        public void filter(String charText) {
            charText = charText.toLowerCase(Locale.getDefault());
            list.clear();
            if (charText.length() == 0) {
                list.addAll(temp);
            } else {
                for (CurrentPlayListBean wp : temp) {
                    if (wp.getTitle().toLowerCase(Locale.getDefault()).contains(charText)) {
                        list.add(wp);
                    }
                }
            }
            // Notifies this inner adapter, which the ad wrapper it is set in relies on to redraw
            // the grid.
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

                        // getAdapterPosition counts the ad row, so positions past 8 are reduced by
                        // one to index list_stations, e.g. 10 becomes 9.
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
                        int position = getAdapterPosition();
                        currentTime = System.currentTimeMillis();
                        if (currentTime- AdPreference.getInstance(getActivity()).get_prev_time()>=600000)
                        {

                        }
                        // positions after the ad row at index 8 are shifted by one
                        if (position % 2 == 0) {
                            // Parity is checked on the wrapper position before the shift; for
                            // example, a tap at 12 passes index 11.
                            if (position > 8) {
                                position = position - 1;
                                ((HomeActivityNew) mactivity).SetList((ArrayList<CurrentPlayListBean>) list_stations, position);
                                ((HomeActivityNew) mactivity).SetRecordVisible(true);
                                ((HomeActivityNew) mactivity).ShowSeekBar(false);
                                isTapSelected = true;
                            } else {
                                ((HomeActivityNew) mactivity).SetList((ArrayList<CurrentPlayListBean>) list_stations, position);
                                ((HomeActivityNew) mactivity).SetRecordVisible(true);
                                ((HomeActivityNew) mactivity).ShowSeekBar(false);

                                isTapSelected = true;
                            }
                            // For example, even-position taps at 0, 3 and 2 give adcount 1,
                            // unchanged, then 2, so the third tap shows the interstitial and
                            // resets the count.
                            adcount = adcount + 1;
                            if (adcount % 2 == 0) {
                                Log.d("MyAd", "show");
                                adcount = 0;
                                interstitialAd.show();
                            }
                        } else {
                            if (position > 8) {
                                position = position - 1;
                                ((HomeActivityNew) mactivity).SetList((ArrayList<CurrentPlayListBean>) list_stations, position);
                                ((HomeActivityNew) mactivity).SetRecordVisible(true);
                                ((HomeActivityNew) mactivity).ShowSeekBar(false);
                                isTapSelected = true;
                            } else {
                                ((HomeActivityNew) mactivity).SetList((ArrayList<CurrentPlayListBean>) list_stations, position);
                                ((HomeActivityNew) mactivity).SetRecordVisible(true);
                                ((HomeActivityNew) mactivity).ShowSeekBar(false);
                                isTapSelected = true;
                            }

                            isTapSelected = true;


                        }
                    }
                });

            }
        }

        public class AdsViewHolder extends RecyclerView.ViewHolder {
            NativeExpressAdView adView;

            public AdsViewHolder(View itemView) {
                super(itemView);
                // Looks up the NativeExpressAdView by R.id.adView in the item view it is given.
                adView = itemView.findViewById(R.id.adView);

            }
        }
    }
}
