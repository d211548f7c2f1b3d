package br.org.fenmetor.oabconvenio;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import br.org.fenmetor.oabconvenio.to.TOOfferCard;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

public class SearchResultsActivityTest extends AppTestCase {

    static List<Integer> ids(RecyclerView.Adapter adapter) {
        List<Integer> ids = new ArrayList<>();
        try {
            Field f = OfferRecylerViewAdapter.class.getDeclaredField("list");
            f.setAccessible(true);
            for (TOOfferCard c : (List<TOOfferCard>) f.get(adapter))
                ids.add(c == null ? null : c.IdenOfer);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return ids;
    }

    /** Scrolls to the last row until the list stops growing. */
    static List<Integer> scrollToEnd(RecyclerView rv) {
        int count;
        do {
            count = rv.getAdapter().getItemCount();
            rv.scrollToPosition(count - 1);
            shadowOf(getMainLooper()).idle();
            waitFor(() -> !ids(rv.getAdapter()).contains(null));
        } while (rv.getAdapter().getItemCount() != count);
        return ids(rv.getAdapter());
    }

    static Intent search(String text) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, text);
    }

    @Test
    public void pagesResultsWhilePagesComeBackFull() {
        SearchResultsActivity a = Robolectric.buildActivity(SearchResultsActivity_.class, search(" desconto ")).setup().get();
        assertEquals("Busca: \" desconto \"", a.getTitle().toString());
        waitFor(() -> !a.loading);
        assertEquals(Arrays.asList(115, 102, 122, 113, 103, 117, 108, 105, 123, 119, 101, 104, 110), scrollToEnd(a.recyclerView));
        assertFalse(a.loading);
    }

    void assertClosesWithToast(String text, String toast) {
        Activity a = Robolectric.buildActivity(SearchResultsActivity_.class, search(text)).setup().get();
        waitFor(a::isFinishing);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortEmptyOrUnmatchedTextCloses() {
        assertClosesWithToast(" ", "Informe um texto para a pesquisa!");
        assertClosesWithToast(" a ", "Texto muito curto, especifique melhor sua pesquisa!");
        assertClosesWithToast("zepelim", "Nenhum registro encontrado!");
    }

    @Test
    public void failingCallCloses() throws Exception {
        failTokenRequests();
        try {
            assertClosesWithToast("desconto", "Erro ao processar busca!");
        } finally {
            dropStatic("br.org.fenmetor.oabconvenio.services.CentralServiceHelper", "_tokenService");
        }
    }

    /** Points the app's token client at a closed port, so a call without a stored token fails. */
    static void failTokenRequests() throws Exception {
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        closed.close();
        Field f = Class.forName("br.org.fenmetor.oabconvenio.services.CentralServiceHelper").getDeclaredField("_tokenService");
        f.setAccessible(true);
        f.set(null, new retrofit2.Retrofit.Builder().baseUrl("http://127.0.0.1:" + closed.getLocalPort() + "/")
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).build()
                .create(br.org.fenmetor.oabconvenio.services.TokenService.class));
    }
}
