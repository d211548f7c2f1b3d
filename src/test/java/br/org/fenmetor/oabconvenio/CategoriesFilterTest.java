/*
 * Drives the category filter dialog against the test servers. It checks the listed category names,
 * the toast for an empty choice, and that chosen categories open paged filter results. It also
 * checks that the category list is cached and read from the cache on later openings, and that a
 * reply arriving after the dialog closed is cached but never shown.
 */
package br.org.fenmetor.oabconvenio;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.Switch;
import android.widget.TextView;

import br.org.fenmetor.oabconvenio.to.TOCategoria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

public class CategoriesFilterTest extends AppTestCase {

    /**
     * Returns only once the adapter exists, which is when the categories have arrived and the rows
     * can be read.
     */
    CategoriesFilterDialog show(FragmentActivity host) {
        CategoriesFilterDialog d = CategoriesFilterDialog_.builder().build();
        d.show(host.getSupportFragmentManager(), "filter");
        waitFor(() -> d.adapter != null);
        return d;
    }

    List<String> names(CategoriesFilterDialog d) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < d.adapter.getCount(); i++)
            names.add(((TextView) d.adapter.getView(i, null, d.lvCategories).findViewById(R.id.lblCategory)).getText().toString());
        return names;
    }

    /**
     * The row's switch is checked just as a user would check it, so the choice goes through the
     * dialog's own listener.
     */
    void choose(CategoriesFilterDialog d, int row) {
        ((Switch) d.adapter.getView(row, null, d.lvCategories).findViewById(R.id.swInclude)).setChecked(true);
    }

    @Test
    public void chosenCategoriesOpenPagedFilterResults() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CategoriesFilterDialog d = show(host);
        assertEquals(Arrays.asList("Educação", "Gastronomia", "Livraria e Papelaria", "Saúde", "Viagem e Lazer"), names(d));

        // With nothing chosen, the dialog shows a toast and stays open instead of starting an
        // activity.
        d.getDialog().findViewById(R.id.btnMakeFilter).performClick();
        assertEquals("Nenhuma categoria selecionada!", ShadowToast.getTextOfLatestToast());
        assertTrue(d.getDialog().isShowing());

        choose(d, 3);
        choose(d, 0);
        d.getDialog().findViewById(R.id.btnMakeFilter).performClick();
        Intent next = nextStarted();
        assertEquals(FilterResultsActivity_.class.getName(), next.getComponent().getClassName());

        FilterResultsActivity r = Robolectric.buildActivity(FilterResultsActivity_.class, next).setup().get();
        assertEquals("Filtro: Saúde, Educação", r.getTitle().toString());
        // The first page has to arrive before the card icons can be checked and the scrolling
        // starts.
        waitFor(() -> !r.loading);
        assertCardIconsShow(r.recyclerView);
        // Every offer in the two chosen categories, gathered across all pages in the order the
        // server lists them.
        assertEquals(Arrays.asList(106, 115, 102, 117, 109, 118, 114, 107, 124, 101, 110), scrollToTheEnd(r.recyclerView));
    }

    @Test
    public void categoriesAreCachedForLaterOpenings() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        show(host).dismiss();
        List<TOCategoria> cached = CacheHelper.getCategoriesList(app);
        assertEquals(5, cached.size());

        // Saving a shorter list and seeing exactly those four names on the next opening shows that
        // the dialog reads the cache instead of asking the server again.
        cached.remove(0);
        CacheHelper.saveCategoriesList(app, cached);
        assertEquals(Arrays.asList("Gastronomia", "Livraria e Papelaria", "Saúde", "Viagem e Lazer"), names(show(host)));
    }

    @Test
    public void aReplyAfterTheDialogClosedIsCachedAndShowsNothing() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A new token grant for the "convenio" scope is the sign that the dialog's request has
        // left.
        int grants = servers.central.grantCount("convenio");
        CategoriesFilterDialog d = CategoriesFilterDialog_.builder().build();
        d.show(host.getSupportFragmentManager(), "filter");
        host.getSupportFragmentManager().executePendingTransactions();
        // The request is on its way; its reply waits for the main looper.
        for (int i = 0; i < 1000 && servers.central.grantCount("convenio") == grants; i++)
            Thread.sleep(10);
        // The dialog is dismissed while its reply is still pending.
        d.dismiss();
        host.getSupportFragmentManager().executePendingTransactions();

        waitFor(() -> CacheHelper.getCategoriesList(app) != null);
        // Idling delivers anything still queued for the main looper. The adapter staying null
        // proves the late reply drew nothing.
        shadowOf(getMainLooper()).idle();
        assertNull(d.adapter);
    }
}
