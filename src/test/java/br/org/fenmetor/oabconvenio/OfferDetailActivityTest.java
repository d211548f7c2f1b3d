/*
 * Tests the offer detail screen opened from a card intent or a portal deep link. open() places the
 * device with locateAt before building the activity, and loaded() waits until the offer is set and
 * loading has ended. Helpers read the WebView HTML, unit rows, the cover bitmap and the intents
 * started through choosers. The tests cover the nearest unit, the sorted other units with their
 * shared dialog and map, the favorite star, access counting, sharing, login redirection and
 * failing loads.
 */
package br.org.fenmetor.oabconvenio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import br.org.fenmetor.oabconvenio.services.CentralServiceHelper;
import br.org.fenmetor.oabconvenio.services.ConvenioService;
import br.org.fenmetor.oabconvenio.to.TOOfertaImagem;
import br.org.fenmetor.oabconvenio.to.UserInfoResult;

import com.google.android.gms.maps.SupportMapFragment;
import com.mikepenz.iconics.IconicsDrawable;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class OfferDetailActivityTest extends AppTestCase {

    /**
     * Device positions passed to locateAt; the distances in the unit texts below change with the
     * position chosen.
     */
    static final double[] SAO_PAULO = {-23.5505, -46.6333}, RIO = {-22.9068, -43.1729};

    OfferDetailActivity open(Intent intent, double... at) {
        locateAt(at[0], at[1]);
        return Robolectric.buildActivity(OfferDetailActivity_.class, intent).setup().get();
    }

    OfferDetailActivity loaded(Intent intent, double... at) {
        OfferDetailActivity a = open(intent, at);
        // _currentObj can be set while loading is still under way, so both conditions are needed
        // before the views are complete.
        waitFor(() -> a._currentObj != null && !a._loading);
        return a;
    }

    Intent card(int id) {
        return new Intent(app, OfferDetailActivity_.class).putExtra("IdenOfer", id);
    }

    /** The intent inside the chooser that the click started. */
    Intent chosen(View clicked, String action) {
        clicked.performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, target.getAction());
        return target;
    }

    static String html(WebView v) {
        // The WebViews are filled with loadDataWithBaseURL, so their content is read from the last
        // such call.
        return shadowOf(v).getLastLoadDataWithBaseURL().data;
    }

    static String text(View row) {
        return ((TextView) row.findViewById(R.id.lblUnitName)).getText().toString();
    }

    /** Waits for the cover (its image loader delivers on a clock that only moves when told) and compares it with the stand-in's image. */
    static void assertCover(OfferDetailActivity a, int idenOferImag) {
        waitFor(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return a.imgCover.getDrawable() != null;
        });
        assertTrue(((BitmapDrawable) a.imgCover.getDrawable()).getBitmap().sameAs(Helper.getBitmapFromURL(TOOfertaImagem.getImageUrl(idenOferImag))));
    }

    /** Whether the screen still holds back its enter transition, so that it stays unseen. */
    static boolean enterPostponed(Activity a) throws Exception {
        // The flag lives in private framework fields read by reflection; a framework without these
        // names throws NoSuchFieldException.
        Field state = Activity.class.getDeclaredField("mActivityTransitionState");
        state.setAccessible(true);
        Field postponed = state.getType().getDeclaredField("mIsEnterPostponed");
        postponed.setAccessible(true);
        return postponed.getBoolean(state.get(a));
    }

    @Test
    public void cardOpensOfferWithNearestUnitAndRecordsAccess() throws Exception {
        logIn();
        int before = servers.central.accessCount(102);
        // The Name and IdenOferImag extras give the title and cover straight from the intent.
        // Access is counted on the central server and compared with the count taken before
        // opening.
        OfferDetailActivity a = loaded(card(102).putExtra("IdenOferImag", 1102).putExtra("Name", "Saber"), SAO_PAULO);
        assertFalse(enterPostponed(a));

        assertEquals("Saber", a.collapsingToolbarLayout.getTitle().toString());
        assertCover(a, 1102);
        // Each body ends with an appended script; the observations body holds --, and the values
        // block places a Mais Informações link to the portal's render page between its two texts.
        assertTrue(html(a.wvDesc).contains("<body><p>Especialização para advogados.</p> <script>"));
        assertTrue(html(a.wvObse).contains("<body>-- <script>"));
        assertTrue(html(a.wvValores).contains("<body><p>30% nas mensalidades.</p><br/><br/><a "));
        assertTrue(html(a.wvValores).contains(" href=\"" + servers.portalUrl() + "/convenio/render?idenProd=502\">Mais Informações</a>"
                + "<br/><p>Isenção da taxa de matrícula.</p> <script>"));
        assertEquals(View.VISIBLE, a.btnGetOffer.getVisibility());
        assertEquals(Uri.parse("https://example.org/saber"), chosen(a.btnGetOffer, Intent.ACTION_VIEW).getData());

        assertEquals(View.VISIBLE, a.cardNearby.getVisibility());
        // The nearest unit reads as name • distance in km, then name, address and city on separate
        // lines.
        assertEquals("Sé • 0.6km\nSé\nPraça da Sé, 50\nSão Paulo", a.lblMaisProximo.getText().toString());
        assertEquals("(11) 3111-2222", a.lblPhone.getText().toString());
        assertEquals("geo:-23.5489,-46.6388?q=-23.5489,-46.6388", chosen(a.rowDirections, Intent.ACTION_VIEW).getDataString());
        // The displayed (11) 3111-2222 dials as tel:+551131112222: punctuation is removed and +55
        // is put in front.
        assertEquals("tel:+551131112222", chosen(a.rowCall, Intent.ACTION_CALL).getDataString());
        // The map centres on the nearest unit at zoom 14.
        assertEquals(-23.5489, a._map.getCameraPosition().target.latitude, 0);
        assertEquals(14f, a._map.getCameraPosition().zoom, 0);
        assertEquals(View.VISIBLE, a.cardUnits.getVisibility());
        assertEquals(1, a.lvOtherUnits.getAdapter().getCount());
        // The access record is sent in the background, so the count is polled until it rises by
        // one.
        waitFor(() -> servers.central.accessCount(102) == before + 1);

        shadowOf(a).clickMenuItem(R.id.action_share);
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(servers.portalUrl() + "/interna/102/pos-graduacao-em-direito-com-30-de-desconto", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Instituto Saber Jurídico - Pós-graduação em Direito com 30% de desconto", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void otherUnitsAreSortedAndEachRowFillsSharedDialogAndFocusesMap() {
        logIn();
        OfferDetailActivity a = loaded(card(105), RIO);
        // From Rio the nearest unit is 0.6km away. The two other units are listed by distance,
        // 340.1km before 360.7km, each with the distance after its city.
        assertEquals("Centro • 0.6km\nCentro\nRua do Ouvidor, 40\nRio de Janeiro", a.lblMaisProximo.getText().toString());
        OtherUnitAdapter units = (OtherUnitAdapter) a.lvOtherUnits.getAdapter();
        assertEquals(2, units.getCount());
        View far = units.getView(1, null, a.lvOtherUnits), nearer = units.getView(0, null, a.lvOtherUnits);
        assertEquals("Funcionários\nBelo Horizonte • 340.1km", text(nearer));
        assertEquals("Centro\nSão Paulo • 360.7km", text(far));

        nearer.performClick();
        assertTrue(units._dialog.isShowing());
        // Tapping a row fills the adapter's single shared dialog with that unit, opens its
        // marker's info window and moves the map there. The call row is hidden for this unit and
        // shown for the next, which has a phone.
        assertEquals("Funcionários • 340.1km\nFuncionários\nRua Ceará, 300\nBelo Horizonte", units.lblUnitNameDetail.getText().toString());
        assertEquals(View.GONE, units.rowCall.getVisibility());
        // Markers are keyed by latitude and longitude joined with a comma.
        assertTrue(units.markers.get("-19.92,-43.938").isInfoWindowShown());
        assertEquals(-19.92, units._map.getCameraPosition().target.latitude, 0);

        far.performClick();
        assertEquals(View.VISIBLE, units.rowCall.getVisibility());
        assertEquals("(11) 3232-4545", units.lblPhone.getText().toString());
        assertTrue(units.markers.get("-23.5431,-46.6291").isInfoWindowShown());
        assertEquals(-23.5431, units._map.getCameraPosition().target.latitude, 0);
        assertEquals(14f, units._map.getCameraPosition().zoom, 0);
        assertEquals("geo:-23.5431,-46.6291?q=-23.5431,-46.6291", chosen(units.rowDirections, Intent.ACTION_VIEW).getDataString());
        assertEquals("tel:+551132324545", chosen(units.rowCall, Intent.ACTION_CALL).getDataString());

        // A row tapped before its map is ready still opens the dialog.
        units._dialog.dismiss();
        // It shares the first adapter's list and dialog, so the dialog asserted as showing next is
        // the same one.
        OtherUnitAdapter unready = new OtherUnitAdapter(a, R.layout.other_unit, units.list, null, units._dialog, new SupportMapFragment());
        unready.getView(0, null, a.lvOtherUnits).performClick();
        assertTrue(units._dialog.isShowing());
    }

    @Test
    public void aFailedLoadShowsTheScreenWithNothingToShare() throws Exception {
        logIn();
        // Token requests sent to a path that does not answer make the load fail. The progress
        // dialog still closes and the enter transition is released, so the screen is not left
        // hidden.
        tokenRequestsTo(servers.portalUrl() + "/nowhere/");
        OfferDetailActivity a = open(card(102), SAO_PAULO);
        waitFor(() -> !a.progressDialog.isShowing());
        assertFalse(enterPostponed(a));

        shadowOf(a).clickMenuItem(R.id.action_share);
        // With no offer loaded, share starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withLocationOffUnitsComeUnsortedWithoutDistances() {
        logIn();
        // Location mode 0 turns location off: there is no nearest-unit card, the list title
        // becomes Unidades, and the units show no distances, Leblon first.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, 0);
        OfferDetailActivity a = loaded(card(111), SAO_PAULO);
        assertEquals(View.GONE, a.cardNearby.getVisibility());
        assertEquals("Unidades", a.lblOtherUnitsTitle.getText().toString());
        OtherUnitAdapter units = (OtherUnitAdapter) a.lvOtherUnits.getAdapter();
        assertEquals(2, units.getCount());
        assertEquals("Leblon\nRio de Janeiro", text(units.getView(0, null, a.lvOtherUnits)));
        assertEquals("Liberdade\nSão Paulo", text(units.getView(1, null, a.lvOtherUnits)));
    }

    @Test
    public void deepLinkOpensOfferWhenLoggedLoginWhenNotAndClosesOnBadId() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.PORTAL_URL + "/interna/116/cafes-especiais"));
        // Without a login the link finishes the screen at once and opens sign-in with CLEAR_TASK.
        assertTrue(Robolectric.buildActivity(OfferDetailActivity_.class, link).setup().get().isFinishing());
        Intent login = nextStarted();
        assertEquals(LoginActivity_.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        logIn();
        OfferDetailActivity a = loaded(link, SAO_PAULO);
        // The id comes from the path segment after /interna/. The cover 2116 comes from the loaded
        // offer, since the link carries no IdenOferImag extra.
        assertEquals(Integer.valueOf(116), a._currentObj.IdenOfer);
        assertEquals("Café Expresso Mineiro", a.collapsingToolbarLayout.getTitle().toString());
        assertCover(a, 2116);

        // A non-numeric id finishes the screen at once, while the unknown id 999 finishes only
        // after its load fails, hence the wait.
        assertTrue(open(new Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.PORTAL_URL + "/interna/abc/cafes")), SAO_PAULO).isFinishing());
        OfferDetailActivity unknown = open(card(999), SAO_PAULO);
        waitFor(unknown::isFinishing);
    }

    static int star(OfferDetailActivity a) {
        // The star colour is read from the IconicsDrawable on the fab; before any toggle the fab
        // holds another drawable type.
        return ((IconicsDrawable) a.fab.getDrawable()).getColor();
    }

    @Test
    public void starAddsAndRemovesFavouriteAndFlipsBackOnError() throws Exception {
        UserInfoResult user = logIn();
        ConvenioService service = CentralServiceHelper.createService(app, ConvenioService.class);
        OfferDetailActivity a = loaded(card(101), SAO_PAULO);
        assertFalse(a.fab.getDrawable() instanceof IconicsDrawable);
        a.fab.performClick();
        waitFor(a.fab::isEnabled);
        // Once added, the star is #ffab00 and the offer is in both the local favorites and the
        // server list for user 77.
        assertEquals(Color.parseColor("#ffab00"), star(a));
        assertTrue(UserInfoResult.get(app).Favorites.contains(101));
        assertTrue(service.listOfferIdsByUser(77).execute().body().contains(101));

        OfferDetailActivity again = loaded(card(101), SAO_PAULO);
        assertEquals(Color.parseColor("#ffab00"), star(again));
        again.fab.performClick();
        waitFor(again.fab::isEnabled);
        assertEquals(Color.WHITE, star(again));
        assertFalse(UserInfoResult.get(app).Favorites.contains(101));
        assertFalse(service.listOfferIdsByUser(77).execute().body().contains(101));

        // IdenUsur 999 makes the add fail: the star flips back to white and the offer stays out of
        // the favorites.
        user.IdenUsur = 999;
        again.fab.performClick();
        waitFor(again.fab::isEnabled);
        assertEquals(Color.WHITE, star(again));
        assertFalse(UserInfoResult.get(app).Favorites.contains(101));
    }
}
