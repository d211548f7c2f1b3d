/*
 * Drives the search results screen through Robolectric with ACTION_SEARCH intents. One test checks
 * the title, the card icons and the ids met while scrolling to the end of a multi-page list. The
 * others check that blank, short, unmatched or failing searches finish the activity with a toast.
 * waitFor, scrollToTheEnd, tokenRequestsTo and assertCardIconsShow are inherited from AppTestCase.
 */
package br.org.fenmetor.oabconvenio;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

public class SearchResultsActivityTest extends AppTestCase {

    /**
     * The text goes in unchanged, spaces included, so the activity sees exactly what each test
     * passes.
     */
    static Intent search(String text) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, text);
    }

    @Test
    public void pagesResultsWhilePagesComeBackFull() {
        // setup() runs the lifecycle through resume, so loading may already have begun before the
        // observer below is attached.
        SearchResultsActivity a = Robolectric.buildActivity(SearchResultsActivity_.class, search(" desconto ")).setup().get();
        List<Integer> removed = new ArrayList<>();
        a.recyclerView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removed.add(positionStart);
            }
        });
        // The title quotes the raw query with its surrounding spaces, so nothing is trimmed before
        // it is shown.
        assertEquals("Busca: \" desconto \"", a.getTitle().toString());
        // Results arrive asynchronously; the checks below need the first page in the adapter.
        waitFor(() -> !a.loading);
        assertCardIconsShow(a.recyclerView);
        // Thirteen ids in list order: reaching them all means further pages were requested as the
        // end was scrolled to.
        assertEquals(Arrays.asList(115, 102, 122, 113, 103, 117, 108, 105, 123, 119, 101, 104, 110), scrollToTheEnd(a.recyclerView));
        // The first page's loading row may have gone during setup, before the observer.
        assertEquals(Arrays.asList(6, 12), removed.subList(removed.size() - 2, removed.size()));
        // Once the end is reached, no load is left in progress.
        assertFalse(a.loading);
    }

    /**
     * Passes only if the activity finishes itself and the latest toast carries the given text.
     */
    void assertClosesWithToast(String text, String toast) {
        Activity a = Robolectric.buildActivity(SearchResultsActivity_.class, search(text)).setup().get();
        waitFor(a::isFinishing);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortEmptyOrUnmatchedTextCloses() {
        // " " gives the empty-text message rather than the short-text one, so the query is trimmed
        // before it is checked for emptiness.
        assertClosesWithToast(" ", "Informe um texto para a pesquisa!");
        assertClosesWithToast(" a ", "Texto muito curto, especifique melhor sua pesquisa!");
        assertClosesWithToast("zepelim", "Nenhum registro encontrado!");
    }

    @Test
    public void failingCallCloses() throws Exception {
        // A closed port, so a call without a stored token fails.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Port 0 lets the system pick a free port; closing it leaves a port where connections are
        // refused.
        closed.close();
        tokenRequestsTo("http://127.0.0.1:" + closed.getLocalPort() + "/");
        assertClosesWithToast("desconto", "Erro ao processar busca!");
    }
}
