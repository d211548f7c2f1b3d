package br.org.fenmetor.oabconvenio;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.SpinnerAdapter;

import br.org.fenmetor.oabconvenio.services.CentralServiceHelper;
import br.org.fenmetor.oabconvenio.services.ConvenioService;
import br.org.fenmetor.oabconvenio.to.TOOfferCard;
import br.org.fenmetor.oabconvenio.to.UserInfoResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = ShadowGeocoderInSaoPaulo.class)
public class MainActivityTest extends AppTestCase {

    MainActivity_ activity;

    void locateInSaoPaulo() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-23.5505);
        location.setLongitude(-46.6333);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    void startMain() {
        logIn();
        locateInSaoPaulo();
        activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        waitFor(() -> activity.pager.getAdapter() != null);
    }

    TabFragmentCommonOffer tab(TabFragmentCommonOffer.TabType type) {
        activity.pager.setCurrentItem(type.getValue() - 1);
        final TabFragmentCommonOffer[] found = new TabFragmentCommonOffer[1];
        waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (((TabFragmentCommonOffer) f).tabType == type)
                    found[0] = (TabFragmentCommonOffer) f;
            }
            return found[0] != null && loaded(found[0]);
        });
        return found[0];
    }

    static boolean loaded(TabFragmentCommonOffer tab) {
        List<TOOfferCard> cards = cards(tab);
        return !tab.loading && cards.size() > 0 && cards.get(cards.size() - 1) != null;
    }

    @SuppressWarnings("unchecked")
    static List<TOOfferCard> cards(TabFragmentCommonOffer tab) {
        if (tab.adapter == null)
            return new ArrayList<>();
        try {
            Field list = OfferRecylerViewAdapter.class.getDeclaredField("list");
            list.setAccessible(true);
            return (List<TOOfferCard>) list.get(tab.adapter);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static List<Integer> ids(List<TOOfferCard> cards) {
        List<Integer> ids = new ArrayList<>();
        for (TOOfferCard card : cards) {
            ids.add(card.IdenOfer);
        }
        return ids;
    }

    /**
     * Scrolls to the end until no more pages come.
     */
    static List<Integer> scrollToTheEnd(TabFragmentCommonOffer tab) {
        int count;
        do {
            count = cards(tab).size();
            tab.recyclerView.scrollToPosition(count - 1);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            waitFor(() -> loaded(tab));
        } while (cards(tab).size() > count);
        return ids(cards(tab));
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
        assertEquals(ids(service().listNewOffersByCity(6, 0, "SP").execute().body()), ids(cards(news)).subList(0, 6));
    }

    @Test
    public void pagesWhileEachPageIsFullAndReloadsOnAUfChange() throws Exception {
        startMain();
        TabFragmentCommonOffer news = tab(TabFragmentCommonOffer.TabType.News);
        assertEquals(ids(service().listNewOffersByCity(100, 0, "SP").execute().body()), scrollToTheEnd(news));

        List<Integer> positions = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                positions.add(intent.getIntExtra("position", -1));
            }
        }, new IntentFilter(Constants.UF_CHANGED));
        activity.ufsSpinner.setSelection(0);
        waitFor(() -> positions.size() == 1 && loaded(news) && cards(news).size() >= 6);
        assertEquals(Integer.valueOf(0), positions.get(0));
        assertEquals(ids(service().listNewOffers(6, 0).execute().body()), ids(cards(news)).subList(0, 6));
    }

    @Test
    public void pagesNearbyOffersByPageNumber() throws Exception {
        startMain();
        TabFragmentCommonOffer nearby = tab(TabFragmentCommonOffer.TabType.Nearby);
        List<Integer> expected = new ArrayList<>();
        expected.addAll(ids(service().listOffersByDistance((byte) 6, (byte) 1, -23.5505, -46.6333, (short) 10000).execute().body()));
        expected.addAll(ids(service().listOffersByDistance((byte) 6, (byte) 2, -23.5505, -46.6333, (short) 10000).execute().body()));
        assertEquals(expected, scrollToTheEnd(nearby));
    }
}
