/*
 * Robolectric tests for the main screen: its UF spinner, four offer tabs in a ViewPager,
 * favorites, sharing, settings, device registration, menu and logout. startMain() logs in, places
 * the device in São Paulo through a shadowed geocoder and waits for the pager adapter. tab() then
 * selects a tab and polls the fragment manager until that tab's list has loaded. Expected card ids
 * come from calling the central service directly with the same page size and offset, and UF and
 * favorite changes reach the tabs as local broadcasts that tests send or listen for.
 */
package br.org.fenmetor.oabconvenio;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.widget.SpinnerAdapter;

import br.org.fenmetor.oabconvenio.services.CentralServiceHelper;
import br.org.fenmetor.oabconvenio.services.ConvenioService;
import br.org.fenmetor.oabconvenio.services.LoginHelper;
import br.org.fenmetor.oabconvenio.to.TOOfferCard;
import br.org.fenmetor.oabconvenio.to.UserInfoResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@Config(shadows = ShadowGeocoderInSaoPaulo.class)
public class MainActivityTest extends AppTestCase {

    /**
     * Shared by startMain and the tests; controller is kept so a test can recreate or destroy this
     * same activity.
     */
    MainActivity_ activity;
    ActivityController<MainActivity_> controller;

    void startMain() {
        logIn();
        locateAt(-23.5505, -46.6333);
        controller = Robolectric.buildActivity(MainActivity_.class).setup();
        activity = controller.get();
        // The pager adapter is set only after start-up work completes, so tests wait for it before
        // touching tabs.
        waitFor(() -> activity.pager.getAdapter() != null);
    }

    TabFragmentCommonOffer tab(TabFragmentCommonOffer.TabType type) {
        // TabType values start one above pager positions, hence the minus one.
        activity.pager.setCurrentItem(type.getValue() - 1);
        final TabFragmentCommonOffer[] found = new TabFragmentCommonOffer[1];
        // The fragment may not exist right after the page change, so the scan over attached
        // fragments repeats until one of the wanted type has finished loading.
        waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (((TabFragmentCommonOffer) f).tabType == type)
                    found[0] = (TabFragmentCommonOffer) f;
            }
            return found[0] != null && loaded(found[0]);
        });
        return found[0];
    }

    /**
     * A tab counts as loaded when it is not fetching, holds at least one card and its last entry
     * is not null; a null last entry keeps it counted as unfinished.
     */
    static boolean loaded(TabFragmentCommonOffer tab) {
        List<TOOfferCard> cards = cards(tab.adapter);
        return !tab.loading && cards.size() > 0 && cards.get(cards.size() - 1) != null;
    }

    ConvenioService service() {
        return CentralServiceHelper.createService(app, ConvenioService.class);
    }

    @Test
    public void showsTheUserAndTheTabsFilteredByTheUsersUf() throws Exception {
        startMain();

        assertEquals("SP", UserInfoResult.get(app).Uf);
        SpinnerAdapter ufs = activity.ufsSpinner.getAdapter();
        assertEquals("Todos", ufs.getItem(0));
        assertEquals(activity.ufList.size() + 1, ufs.getCount());
        assertEquals("SP", activity.ufList.get(activity.ufsSpinner.getSelectedItemPosition() - 1).SiglUF);
        assertEquals("Ana Souza", activity.lblName.getText().toString());
        assertEquals("Novidades", activity.tabs.getTabAt(0).getText());
        assertEquals("Favoritos", activity.tabs.getTabAt(3).getText());

        TabFragmentCommonOffer news = tab(TabFragmentCommonOffer.TabType.News);
        // The first page of News is six cards from offset 0, the same as listNewOffersByCity(6, 0,
        // "SP").
        assertEquals(ids(service().listNewOffersByCity(6, 0, "SP").execute().body()), ids(cards(news.adapter)).subList(0, 6));
        for (TabFragmentCommonOffer.TabType type : TabFragmentCommonOffer.TabType.values())
            assertCardIconsShow(tab(type).recyclerView);
    }

    @Test
    public void pagesWhileEachPageIsFullAndReloadsOnAUfChange() throws Exception {
        startMain();
        TabFragmentCommonOffer news = tab(TabFragmentCommonOffer.TabType.News);
        // Scrolling to the end must yield exactly what one request for 100 SP cards returns, in
        // the same order. This shows that paging collected the whole filtered list without repeats
        // or gaps.
        assertEquals(ids(service().listNewOffersByCity(100, 0, "SP").execute().body()), scrollToTheEnd(news.recyclerView));

        List<Integer> positions = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                positions.add(intent.getIntExtra("position", -1));
            }
        }, new IntentFilter(Constants.UF_CHANGED));
        activity.ufsSpinner.setSelection(0);
        waitFor(() -> positions.size() == 1 && loaded(news) && cards(news.adapter).size() >= 6);
        assertEquals(Integer.valueOf(0), positions.get(0));
        // After the change the News list is unfiltered, matching listNewOffers(6, 0) rather than
        // the SP query.
        assertEquals(ids(service().listNewOffers(6, 0).execute().body()), ids(cards(news.adapter)).subList(0, 6));
    }

    @Test
    public void pagesNearbyOffersByPageNumber() throws Exception {
        startMain();
        TabFragmentCommonOffer nearby = tab(TabFragmentCommonOffer.TabType.Nearby);
        List<Integer> expected = new ArrayList<>();
        // Nearby pages by page number starting at 1 instead of by offset: pages 1 and 2 of six
        // cards make up the whole scrolled list. The radius 10000 matches the 10km default shown
        // in settings.
        expected.addAll(ids(service().listOffersByDistance((byte) 6, (byte) 1, -23.5505, -46.6333, (short) 10000).execute().body()));
        expected.addAll(ids(service().listOffersByDistance((byte) 6, (byte) 2, -23.5505, -46.6333, (short) 10000).execute().body()));
        assertEquals(expected, scrollToTheEnd(nearby.recyclerView));
    }

    @Test
    public void refreshesAHiddenTabWhenItComesBackAfterAUfChange() throws Exception {
        startMain();
        tab(TabFragmentCommonOffer.TabType.Featured);
        TabFragmentCommonOffer featured = tab(TabFragmentCommonOffer.TabType.Featured);
        assertEquals(ids(service().listFeaturedOffersByCity(6, 0, "SP").execute().body()), ids(cards(featured.adapter)));
        tab(TabFragmentCommonOffer.TabType.News);

        activity.ufsSpinner.setSelection(0);
        // Featured is off screen when the UF changes, so the test waits for it to flag
        // refreshPending; returning to it must show the unfiltered featured list.
        waitFor(() -> featured.refreshPending);
        assertEquals(ids(service().listFeaturedOffers(6, 0).execute().body()), ids(cards(tab(TabFragmentCommonOffer.TabType.Featured).adapter)));
    }

    OfferRecylerViewAdapter.OfferViewHolder card(TabFragmentCommonOffer tab, int position) {
        // A view holder for a position exists only once the RecyclerView has laid it out, hence
        // the wait.
        waitFor(() -> tab.recyclerView.findViewHolderForAdapterPosition(position) != null);
        return (OfferRecylerViewAdapter.OfferViewHolder) tab.recyclerView.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void starsAnOfferAndRestoresTheStarWhenRefused() throws Exception {
        startMain();
        OfferRecylerViewAdapter.OfferViewHolder card = card(tab(TabFragmentCommonOffer.TabType.News), 0);
        Integer offer = card.currentItem.IdenOfer;
        int off = card.btnFavorite.getCurrentTextColor();

        card.btnFavorite.performClick();
        // The star is disabled while its request runs and enabled again once the outcome is
        // applied.
        waitFor(() -> card.btnFavorite.isEnabled());
        assertTrue(service().listOfferIdsByUser(77).execute().body().contains(offer));
        assertTrue(UserInfoResult.get(app).Favorites.contains(offer));
        int on = card.btnFavorite.getCurrentTextColor();

        // With IdenUsur set to 1 the service refuses the change. The star turns off at once, then
        // goes back on when the refusal arrives, and the local favorites keep the offer.
        UserInfoResult.get(app).IdenUsur = 1;
        card.btnFavorite.performClick();
        assertEquals(off, card.btnFavorite.getCurrentTextColor());
        waitFor(() -> card.btnFavorite.isEnabled());
        assertEquals(on, card.btnFavorite.getCurrentTextColor());
        assertTrue(UserInfoResult.get(app).Favorites.contains(offer));

        UserInfoResult.get(app).IdenUsur = 77;
        card.btnFavorite.performClick();
        waitFor(() -> card.btnFavorite.isEnabled());
        assertEquals(off, card.btnFavorite.getCurrentTextColor());
        assertFalse(service().listOfferIdsByUser(77).execute().body().contains(offer));
    }

    /**
     * Builds the favorites notification with the extras Added and IdenOfer, the same keys the push
     * listener broadcasts inside the app.
     */
    static Intent favoriteChanged(boolean added, int idenOfer) {
        return new Intent(Constants.NOTIFICATION_FAVORITES).putExtra("Added", added).putExtra("IdenOfer", idenOfer);
    }

    @Test
    public void favoritesTabFollowsTheFavoritesNotification() throws Exception {
        startMain();
        TabFragmentCommonOffer favorites = tab(TabFragmentCommonOffer.TabType.Favorites);
        assertEquals(service().listOfferIdsByUser(77).execute().body(), ids(cards(favorites.adapter)));

        service().addUserOffer(101, 77, "12345678909", app.getPackageName()).execute();
        // The offer is first added on the server for user 77 so the reload caused by the
        // notification finds it; the local favorites pick it up too.
        LocalBroadcastManager.getInstance(app).sendBroadcast(favoriteChanged(true, 101));
        waitFor(() -> loaded(favorites) && ids(cards(favorites.adapter)).contains(101));
        assertTrue(UserInfoResult.get(app).Favorites.contains(101));
    }

    @Test
    public void favoritesTabLeftEmptyOfflineLoadsOnTheNextNotification() throws Exception {
        startMain();
        // Opening Favorites (position 3) while offline and idling the looper makes its first load
        // happen without a connection. The notification sent after coming back online is what the
        // test relies on to fill the tab.
        setOnline(false);
        activity.pager.setCurrentItem(3);
        shadowOf(getMainLooper()).idle();
        setOnline(true);

        LocalBroadcastManager.getInstance(app).sendBroadcast(favoriteChanged(false, 103));
        TabFragmentCommonOffer favorites = tab(TabFragmentCommonOffer.TabType.Favorites);
        assertEquals(service().listOfferIdsByUser(77).execute().body(), ids(cards(favorites.adapter)));
    }

    @Test
    public void aRecreatedScreenShowsTheKeptCardsOnceAndAClosedOneHearsNoMoreNotifications() {
        startMain();
        tab(TabFragmentCommonOffer.TabType.Favorites);
        TabFragmentCommonOffer news = tab(TabFragmentCommonOffer.TabType.News);
        // Recreation keeps the News fragment and its adapter. The wait requires the recycler to
        // get that same adapter back and show rows, and the set check proves no card appears
        // twice.
        controller.recreate();
        waitFor(() -> news.recyclerView.getAdapter() == news.adapter && loaded(news) && news.recyclerView.getChildCount() > 0);
        List<Integer> shown = ids(cards(news.adapter));
        assertEquals(shown.size(), new HashSet<>(shown).size());

        // After destroy, neither a favorites nor a UF broadcast may reach the closed screen.
        // Idling the looper delivers anything still registered, so 101 must stay out of the
        // favorites.
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcast(favoriteChanged(true, 101));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Constants.UF_CHANGED).putExtra("position", 1));
        shadowOf(getMainLooper()).idle();
        assertFalse(UserInfoResult.get(app).Favorites.contains(101));
    }

    @Test
    public void sharesAnOfferLink() {
        startMain();
        OfferRecylerViewAdapter.OfferViewHolder card = card(tab(TabFragmentCommonOffer.TabType.News), 0);
        card.btnShare.performClick();

        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        TOOfferCard offer = card.currentItem;
        // The shared text is the portal URL, /interna/, the offer id, a slash and
        // DescBrevFriendly; the subject joins NomeParc and DescBrev with " - ".
        assertEquals(BuildConfig.PORTAL_URL + "/interna/" + offer.IdenOfer + "/" + offer.DescBrevFriendly, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(offer.NomeParc + " - " + offer.DescBrev, send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void nearbyTabReloadsWithTheDistanceSavedInSettings() throws Exception {
        startMain();
        TabFragmentCommonOffer nearby = tab(TabFragmentCommonOffer.TabType.Nearby);
        assertEquals(6, cards(nearby.adapter).size());

        SettingsActivity_ settings = Robolectric.buildActivity(SettingsActivity_.class).setup().get();
        // The slider is shown in km: the default reads 10km, and progress 1 reads 1km. onPause
        // saves the value, and Nearby then reloads with radius 1000, the km value times 1000,
        // returning fewer than six cards.
        assertEquals("10km", settings.lblMaxDistanceValue.getText().toString());
        settings.sliderDistance.setProgress(1);
        assertEquals("1km", settings.lblMaxDistanceValue.getText().toString());
        settings.onPause();

        assertEquals(Integer.valueOf(1), SessionHelper.getMaxDistance(app));
        waitFor(() -> loaded(nearby) && cards(nearby.adapter).size() < 6);
        assertEquals(ids(service().listOffersByDistance((byte) 6, (byte) 1, -23.5505, -46.6333, (short) 1000).execute().body()), ids(cards(nearby.adapter)));
    }

    @Test
    public void registersTheDeviceOnce() {
        startMain();
        // Registration counts as done once SENT_TOKEN_TO_SERVER is true in the preferences named
        // after the app.
        waitFor(() -> app.getSharedPreferences(Helper.getAppName(app), Context.MODE_PRIVATE).getBoolean(Constants.SENT_TOKEN_TO_SERVER, false));
        int devices = servers.central.devices().size();

        Map<String, String> device = servers.central.devices().get(devices - 1);
        assertEquals(app.getPackageName(), device.get("BundApli"));
        assertEquals(Constants.OS_NAME, device.get("SiOpBund"));
        assertEquals(UserInfoResult.get(app).DeviceToken, device.get("ToknDisp"));
        // PropDisp carries the logged user's IdenUsur, 77, as text, and no CanaDisp is sent.
        assertEquals("77", device.get("PropDisp"));
        assertNull(device.get("CanaDisp"));

        MainActivity_ again = Robolectric.buildActivity(MainActivity_.class).setup().get();
        waitFor(() -> again.pager.getAdapter() != null);
        // A second main screen, started with the flag already set, must not add another device
        // record.
        assertEquals(devices, servers.central.devices().size());
    }

    @Test
    public void menuOpensSearchFilterSettingsAndAbout() {
        startMain();
        SearchView search = (SearchView) activity.toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Submitting the query starts the search screen with ACTION_SEARCH and the query text as
        // SearchManager.QUERY.
        search.setQuery("desconto", true);
        Intent searching = nextStarted();
        assertEquals(SearchResultsActivity_.class.getName(), searching.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, searching.getAction());
        assertEquals("desconto", searching.getStringExtra(SearchManager.QUERY));

        shadowOf(activity).clickMenuItem(R.id.action_filter);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("categories") != null);
        CategoriesFilterDialog filter = (CategoriesFilterDialog) activity.getSupportFragmentManager().findFragmentByTag("categories");
        // Calling the dialog's listener directly, with a null view, must dismiss the categories
        // dialog.
        filter.listener.onClick(null);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("categories") == null);

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity_.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity_.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void logsOutOnTheLoginServerAndClearsTheSession() throws Exception {
        String redirect = authorize(LoginHelper.buildAuthUrl("s", "n"));
        String token = Uri.parse(redirect.replace("#", "?")).getQueryParameter("access_token");
        startMain();
        // The session token is replaced with one the login server knows, so the test can check
        // that logout ends it there.
        SessionHelper.setAuthToken(app, token);

        shadowOf(activity).clickMenuItem(R.id.action_logout);
        Intent login = nextStarted();
        assertEquals(LoginActivity_.class.getName(), login.getComponent().getClassName());
        // Logout opens sign-in with CLEAR_TASK, ends the token on the server, clears the logged
        // flag and token, and removes the saved user. The cached static is dropped so the last
        // check reads storage.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(servers.login.isActive(token));
        assertFalse(SessionHelper.isLogged(app));
        assertEquals("", SessionHelper.getAuthToken(app));
        dropStatic("br.org.fenmetor.oabconvenio.to.UserInfoResult", "_userInfo");
        assertNull(UserInfoResult.get(app).IdenUsur);
    }

    @Test
    public void aboutShowsTheAboutText() {
        AboutActivity_ about = Robolectric.buildActivity(AboutActivity_.class).setup().get();
        // The label must hold the HTML string resource as rendered text, compared through the same
        // Html.fromHtml conversion.
        assertEquals(Html.fromHtml(app.getString(R.string.about_text)).toString(), about.lblTextAbout.getText().toString());
    }
}
