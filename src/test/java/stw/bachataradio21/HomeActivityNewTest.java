/*
 * Drives HomeActivityNew through Robolectric against the RadioApi server's sample data. The
 * helpers wait for the RecyclerView to fill, read each row's title, and click rows by adapter
 * position; a row without a station-name view counts as the ad row. The tests cover the order each
 * tab lists, the ad row at position 8, search, the reload panel, pull-to-refresh, rating, the
 * interstitial on every second tap, genre navigation with back, and favourite taps past the ad.
 * The service tests reuse the static helpers.
 */
package stw.bachataradio21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static radioapi.RadioApi.idleUntil;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import Fragments.Fragment_Popular;
import Fragments.Fragment_Recent;
import Preferences.AdPreference;
import app.radioservice.BassService;

import com.codec.radio.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import radioapi.RadioApi;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityNewTest {

    @Rule
    public RadioApi api = new RadioApi();

    /** The rows on screen, in order: each row's title, "Ad" for the ad row. */
    public static List<String> shown(HomeActivityNew activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_pager);
        List<String> titles = new ArrayList<>();
        // A list with no adapter set counts as empty.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            TextView title = row.itemView.findViewById(R.id.tv_station_name);
            // The ad row's view has no tv_station_name, which is how this helper tells it apart
            // from station rows.
            titles.add(title == null ? "Ad" : title.getText().toString());
        }
        return titles;
    }

    /** Waits for the list on screen to fill, and gives its rows. */
    public static List<String> load(final HomeActivityNew activity) throws InterruptedException {
        // The container view can be absent until a fragment is attached, so it is checked before
        // the rows are read.
        idleUntil(() -> activity.findViewById(R.id.recycler_pager) != null && !shown(activity).isEmpty());
        return shown(activity);
    }

    /** Opens the tab and gives its rows once they are there. */
    static List<String> select(HomeActivityNew activity, int tab) throws InterruptedException {
        activity.tabs[tab].performClick();
        // Runs the fragment transaction that SelectTab committed before waiting on the new list.
        shadowOf(Looper.getMainLooper()).idle();
        return load(activity);
    }

    public static void tap(HomeActivityNew activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_pager);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Runs the work the click posted, such as the service start and the now-playing title.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Popular sorts by views, highest first: Station 10 (12 views) down to Station 1 (3), then
     * Podcast B (2) and Podcast A (1). The ad row sits at index 8, which pushes Station 2 to index
     * 9, for 13 rows in all.
     */
    static List<String> popular() {
        return Arrays.asList("Station 10", "Station 9", "Station 8", "Station 7", "Station 6", "Station 5",
                "Station 4", "Station 3", "Ad", "Station 2", "Station 1", "Podcast B", "Podcast A");
    }

    @Test
    public void startShowsToolbarTabsAndPopularStations() throws Exception {
        HomeActivityNew activity = Robolectric.setupActivity(HomeActivityNew.class);

        assertEquals("Radio", activity.getSupportActionBar().getTitle());
        for (int i = 0; i < 4; i++) {
            assertEquals(Arrays.asList("Popular", "Recent", "Genre", "Podcast").get(i), activity.tabs[i].getText());
        }
        List<String> rows = load(activity);
        System.out.println("Popular: " + rows);
        assertEquals(popular(), rows);
        RecyclerView list = activity.findViewById(R.id.recycler_pager);
        // The ad row spans the full width while each station row takes half, so the grid has two
        // columns and the ad row spans both.
        assertEquals(list.getWidth(), list.findViewHolderForAdapterPosition(8).itemView.getWidth());
        assertEquals(list.getWidth() / 2, list.findViewHolderForAdapterPosition(9).itemView.getWidth());
    }

    @Test
    public void eachTabListsTheServersRowsInItsOrderUnderOneSearchField() throws Exception {
        HomeActivityNew activity = Robolectric.setupActivity(HomeActivityNew.class);
        load(activity);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // Recent lists by date added, newest first. Station i is added on day 20 - i, so Station 1
        // (day 19) leads and Station 10 (day 10) trails, followed by the older podcasts, B before
        // A.
        assertEquals(Arrays.asList("Station 1", "Station 2", "Station 3", "Station 4", "Station 5", "Station 6",
                "Station 7", "Station 8", "Ad", "Station 9", "Station 10", "Podcast B", "Podcast A"), select(activity, 1));
        // Genres come in id order, with no ad row.
        assertEquals(Arrays.asList("Bachata", "Salsa", "Podcasts"), select(activity, 2));
        // Podcast A comes first here, the reverse of its place in Popular and Recent.
        assertEquals(Arrays.asList("Podcast A", "Podcast B"), select(activity, 3));
        assertTrue(activity.tabs[3].isSelected());
        assertFalse(activity.tabs[0].isSelected());
        // After four tab switches the toolbar must still hold a single menu item, the search
        // field, rather than one per visited fragment.
        assertEquals(1, toolbar.getMenu().size());
        assertEquals(popular(), select(activity, 0));
    }

    @Test
    public void searchFiltersTheListOnScreenIgnoringCase() throws Exception {
        HomeActivityNew activity = Robolectric.setupActivity(HomeActivityNew.class);
        load(activity);
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();

        // STATION 1 matches Station 1 and Station 10 whatever their case; the ad row drops out
        // while a filter is applied.
        search.setQuery("STATION 1", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Station 10", "Station 1"), shown(activity));

        // An empty query restores the full list, ad row included.
        search.setQuery("", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(popular(), shown(activity));
    }

    @Test
    public void emptyAnswerShowsReloadPanelAndReloadAndPullDownLoadAgain() throws Exception {
        // An empty data file makes the server answer with no rows.
        api.write(Collections.<String>emptyList());
        final HomeActivityNew activity = Robolectric.setupActivity(HomeActivityNew.class);
        final View relative = activity.findViewById(R.id.relative);
        idleUntil(() -> relative.getVisibility() == View.VISIBLE);
        // The avi progress view must be hidden once the reload panel is showing.
        assertEquals(View.GONE, activity.findViewById(R.id.avi).getVisibility());

        api.write(RadioApi.sample());
        // The reload button fetches again and must hide the panel once rows arrive.
        activity.findViewById(R.id.iv_reload).performClick();
        assertEquals(popular(), load(activity));
        assertEquals(View.GONE, relative.getVisibility());

        List<String> more = RadioApi.sample();
        // Station 13 has 99 views, the most of any row, so it must lead Popular after the
        // pull-down.
        more.add("station|13|Station 13|1|s13.png|http://stream.test/13|99|2026-02-01");
        api.write(more);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        // The refresh indicator must be on while the request is out and off once Station 13 shows.
        assertTrue(swipe.isRefreshing());
        idleUntil(() -> shown(activity).get(0).equals("Station 13"));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void sendRatingMovesTheStationUpInPopular() throws Exception {
        final HomeActivityNew activity = Robolectric.setupActivity(HomeActivityNew.class);
        load(activity);
        Fragment_Popular popular = (Fragment_Popular) activity.getSupportFragmentManager().findFragmentById(R.id.container);

        // Each SendRating posts one view for station 1; two lines under tag response confirm that
        // both were answered.
        popular.SendRating("1");
        popular.SendRating("1");
        idleUntil(() -> ShadowLog.getLogsForTag("response").size() == 2);
        popular.onRefresh();
        idleUntil(() -> !shown(activity).equals(popular()));
        // Station 1 now has 5 views, ahead of Station 2 (4) and beside Station 3 (5)
        assertEquals(Arrays.asList("Station 10", "Station 9", "Station 8", "Station 7", "Station 6", "Station 5",
                "Station 4", "Station 1", "Ad", "Station 3", "Station 2", "Podcast B", "Podcast A"), shown(activity));
    }

    @Test
    public void everySecondCountedTapShowsTheInterstitial() throws Exception {
        HomeActivityNew activity = Robolectric.setupActivity(HomeActivityNew.class);
        load(activity);

        // The first tap opens no interstitial, which leaves prev_time at 0; the second tap (row 2,
        // Station 8) stamps it with the current time.
        tap(activity, 0);
        assertEquals(0, AdPreference.getInstance(activity).get_prev_time());
        long before = System.currentTimeMillis();
        tap(activity, 2);
        long opened = AdPreference.getInstance(activity).get_prev_time();
        assertTrue(opened >= before && opened <= System.currentTimeMillis());
    }

    @Test
    public void genreTapListsThatGenresStationsUnderItsNameAndBackReturns() throws Exception {
        HomeActivityNew activity = Robolectric.setupActivity(HomeActivityNew.class);
        load(activity);
        select(activity, 2);

        // Row 1 is Salsa, category 2, which holds Stations 9 and 10.
        tap(activity, 1);
        assertEquals(Arrays.asList("Station 9", "Station 10"), load(activity));
        assertEquals("Salsa", activity.getSupportActionBar().getTitle());
        // Row 1 of Salsa's list is Station 10.
        tap(activity, 1);
        assertEquals("http://stream.test/10", shadowOf(activity).getNextStartedService().getStringExtra(BassService.EXTRA_LINK));
        assertEquals("Station 10", ((TextView) activity.findViewById(R.id.tv_now_playing)).getText().toString());

        // Back pops the genre's stations and restores the genre list and the app title, which
        // Fragment_genre_stations resets in onPause.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Bachata", "Salsa", "Podcasts"), load(activity));
        assertEquals("Radio", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void serverErrorShowsTheReloadPanelOnEveryTabAndEndsThePullDown() throws Exception {
        // With the data file gone the server has no rows to give. Each tab, from Podcast back to
        // Popular, must then show the reload panel and hide the progress view.
        Files.delete(api.data);
        HomeActivityNew activity = Robolectric.setupActivity(HomeActivityNew.class);
        for (int tab = 3; tab >= 0; tab--) {
            activity.tabs[tab].performClick();
            shadowOf(Looper.getMainLooper()).idle();
            final View relative = activity.findViewById(R.id.relative);
            idleUntil(() -> relative.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, activity.findViewById(R.id.avi).getVisibility());
        }

        final SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        // A failed refresh must still end the pull-down indicator.
        idleUntil(() -> !swipe.isRefreshing());
    }

    @Test
    public void favouriteTapOnTheLastRowPastTheAdRow() throws Exception {
        HomeActivityNew activity = Robolectric.setupActivity(HomeActivityNew.class);
        for (int tab = 0; tab < 2; tab++) {
            // Popular and Recent each list 13 rows: 12 stations plus the ad row.
            assertEquals(13, (tab == 0 ? load(activity) : select(activity, tab)).size());
            RecyclerView list = activity.findViewById(R.id.recycler_pager);
            // Position 12 is the last row, past the ad row, so the wrapped adapter gets index 11;
            // clicking the favourite icon there must not throw.
            list.findViewHolderForAdapterPosition(12).itemView.findViewById(R.id.iv_fav).performClick();
        }
    }

    @Test
    public void recentsAnswerAfterTheUserLeftItIsTakenWithoutItsScreen() throws Exception {
        HomeActivityNew activity = Robolectric.setupActivity(HomeActivityNew.class);
        load(activity);
        select(activity, 1);
        Fragment_Recent recent = (Fragment_Recent) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        ShadowLog.clear();

        // Starts a Recent request, then leaves the tab before it is answered.
        recent.onRefresh();
        activity.tabs[0].performClick();
        // The CHECK line shows that Recent still handled its answer after its screen was gone, and
        // Popular must still load normally.
        idleUntil(() -> !ShadowLog.getLogsForTag("CHECK").isEmpty());
        assertEquals(popular(), load(activity));
    }
}
