/*
 * Shows paged search results for the query in a search intent, fetching pages from ConvenioService
 * into a RecyclerView. handleIntent checks the query and calls loadData. loadData adds a null
 * placeholder row and starts the request in loadRemoteData, and the callbacks replace that row
 * with the page or close the screen. The loading flag, firstLoad and the scroll listener's wait
 * flag keep requests from overlapping. The listener asks for the next page only while every page
 * so far came back full.
 */
package br.org.fenmetor.oabconvenio;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.Toast;

import br.org.fenmetor.oabconvenio.services.CentralServiceHelper;
import br.org.fenmetor.oabconvenio.services.ConvenioService;
import br.org.fenmetor.oabconvenio.to.TOOfferCard;

import com.mikepenz.iconics.context.IconicsContextWrapper;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EActivity
public class SearchResultsActivity extends AppCompatActivity {

    /**
     * Page size sent as the take argument, and also the full-page size tested in onLoadMore; the
     * Byte unboxes, so TAKE_ITEMS * page is plain int arithmetic.
     */
    final Byte TAKE_ITEMS = 6;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(IconicsContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics inflater factory has to be installed before super.onCreate, since AppCompat
        // sets its own factory there and a second factory cannot be set afterwards.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        linearLayoutManager = new LinearLayoutManager(this);

        recyclerView = (RecyclerView) this.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Built here but added to the RecyclerView only when loadData first creates the adapter.
        // Example: page 1 holding 6 items gives 6 == 6 * 1, so loadData(6) skips those six; a last
        // page of 4 leaves 10 != 12, and paging stops.
        endless = new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // only request more when every page so far came back full
                if(totalItemsCount == (TAKE_ITEMS * page))
                    loadData(totalItemsCount);
            }
        };

        handleIntent(getIntent());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles a search intent delivered to an instance that is already running, through the
        // same path as the launch intent.
        handleIntent(intent);
    }

    OfferRecylerViewAdapter adapter;
    EndlessRecyclerViewScrollListener endless;
    LinearLayoutManager linearLayoutManager;
    RecyclerView recyclerView;

    /**
     * Only ACTION_SEARCH intents are handled, and any other action leaves the list empty. The
     * query is trimmed first, so " a " becomes "a" with length 1 and is rejected as too short. A
     * null or blank query also shows a toast and closes the screen.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            searchText = query != null ? query.trim() : null;
            if (searchText != null && searchText.length() != 0) {

                if (searchText.length() < 2) {
                    Toast.makeText(this,"Texto muito curto, especifique melhor sua pesquisa!",Toast.LENGTH_SHORT).show();
                    finish();
                }
                else {
                    // The title shows the query as received, while the request uses the trimmed
                    // searchText.
                    setTitle(String.format("Busca: \"%s\"", query));
                    loadData(0);
                }
            } else {
                Toast.makeText(this,"Informe um texto para a pesquisa!",Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    String searchText;
    boolean loading = false;
    boolean firstLoad = true;

    void loadData(int skip) {
        // Returns while a request is in flight or when Helper reports no connection, so a scroll
        // during a load never starts a second request for the same skip.
        if(loading || !Helper.hasInternetConnection(this, true))
            return;

        loading = true;
        endless.setWaitLoad(true);

        // The adapter and scroll listener are set up lazily on the first load, so paging cannot
        // fire before the first page has been requested.
        if(adapter == null) {
            recyclerView.addOnScrollListener(endless);

            List<TOOfferCard> offers = new ArrayList<TOOfferCard>();
            adapter = new OfferRecylerViewAdapter(offers, false);

            recyclerView.setAdapter(adapter);
        }

        // null entry acts as the loading row until the response arrives
        adapter.add(null);
        // The placeholder has to exist before the request, because both callbacks remove the last
        // item on the assumption that it is this row.
        loadRemoteData(skip);
    }

    @Background
    void loadRemoteData(int skip) {
        ConvenioService service = CentralServiceHelper.createService(this, ConvenioService.class);
        // skip is the number of items already shown, so each request continues where the list
        // ends.
        Call<List<TOOfferCard>> call = service.searchOffer(TAKE_ITEMS, skip, searchText);
        // Retrofit delivers enqueue callbacks on the Android main thread by default, so the
        // adapter is changed on that thread even though this method runs in the background.
        call.enqueue(new Callback<List<TOOfferCard>>() {
            @Override
            public void onResponse(Call<List<TOOfferCard>> call, Response<List<TOOfferCard>> response) {
                processCallback(response);
            }

            @Override
            public void onFailure(Call<List<TOOfferCard>> call, Throwable t) {
                // Any network failure, on the first page or a later one, removes the placeholder,
                // resets both flags and closes the screen.
                adapter.remove(adapter.getItemCount() - 1);
                endless.setWaitLoad(false);

                loading = false;
                Toast.makeText(SearchResultsActivity.this, "Erro ao processar busca!", Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    void processCallback(Response<List<TOOfferCard>> response) {
        if (response.isSuccessful()) {
            List<TOOfferCard> loadedData = response.body();
            adapter.remove(adapter.getItemCount() - 1);
            adapter.addAll(loadedData);

            // This runs after addAll, so an empty first page closes the screen, while an empty
            // later page keeps the rows already shown.
            if(loadedData.size() == 0 && firstLoad) {
                Toast.makeText(this, "Nenhum registro encontrado!", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }
        else {
            adapter.remove(adapter.getItemCount() - 1);

            // A failed first page leaves nothing to scroll, so it closes like a failed call.
            if (firstLoad) {
                Toast.makeText(this, "Erro ao processar busca!", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }

        // Reached on unsuccessful later pages too, so the next scroll can retry.
        endless.setWaitLoad(false);
        loading = false;
        // firstLoad only turns false once a page has finished without closing the screen, so only
        // the very first response can end the search for lack of results.
        firstLoad = false;
    }

}
