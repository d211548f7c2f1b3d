/*
 * Shows the offers for the categories picked in the filter dialog, loaded page by page. onCreate
 * decodes the "categories" JSON extra, builds the title from the category names and asks for the
 * first page. loadData refuses overlapping or offline loads, adds a null placeholder row and hands
 * off to loadRemoteData. loadRemoteData requests TAKE_ITEMS offers after skip for the comma-joined
 * category ids. processCallback or onFailure then removes the placeholder and clears the loading
 * and wait flags, so the scroll listener can trigger the next page.
 */
package br.org.fenmetor.oabconvenio;

import android.content.Context;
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
import br.org.fenmetor.oabconvenio.to.TOCategoria;
import br.org.fenmetor.oabconvenio.to.TOOfferCard;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.iconics.context.IconicsContextWrapper;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EActivity
public class FilterResultsActivity  extends AppCompatActivity {

    RecyclerView recyclerView;
    LinearLayoutManager linearLayoutManager;
    EndlessRecyclerViewScrollListener endless;
    OfferRecylerViewAdapter adapter;
    List<TOCategoria> listFilter;

    @Extra("categories")
    String serializedList;

    /**
     * This is the page size, so each full page adds 6 items.
     */
    final Byte TAKE_ITEMS = 6;
    /**
     * loadData sets this flag together with the listener's wait flag, and both are cleared when a
     * reply arrives.
     */
    boolean loading = false;
    boolean firstLoad = true;

    String searchText;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(IconicsContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics factory is set before super.onCreate, where AppCompat would otherwise
        // install its own factory on the inflater.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        endless = new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // More items are loaded only when the count equals TAKE_ITEMS times page. For
                // example, page 2 with 12 items loads from skip 12, while a short page ending at
                // 10 items requests nothing.
                if (totalItemsCount == TAKE_ITEMS * page) {
                    loadData(totalItemsCount);
                }
            }
        };

        // The generated subclass injects serializedList from the "categories" extra before this
        // body runs.
        listFilter = new Gson().fromJson(serializedList, new TypeToken<ArrayList<TOCategoria>>() {}.getType());

        String title = "Filtro: ";
        for (TOCategoria cat : listFilter) {
            title += cat.NomeCate + ", ";
        }

        // Cuts the trailing ", " left after the last name, so a single category Food gives
        // "Filtro: Food".
        title = title.substring(0, title.length() - 2);

        setTitle(title);

        loadData(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // app icon in action bar clicked; goto parent activity.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    void loadData(int skip) {
        if (loading)
            return;

        // With no connection nothing is loaded and the loading flag stays false, so a later scroll
        // can try again.
        if (!Helper.hasInternetConnection(this, true))
            return;

        loading = true;

        endless.setWaitLoad(true);

        // The adapter is built on the first call only, and later pages are appended to it.
        if (adapter == null) {
            recyclerView.addOnScrollListener(endless);
            List<TOOfferCard> list = new ArrayList<>();
            adapter = new OfferRecylerViewAdapter(list, false);
            recyclerView.setAdapter(adapter);
        }

        // A null item is appended as the loading row; every reply path removes the last item to
        // take it out again.
        adapter.add(null);
        loadRemoteData(skip);
    }


    @Background
    void loadRemoteData(int skip) {

        String filter = "";
        for (TOCategoria cat : listFilter) {
            // Each id is followed by a comma, so ids 3 and 7 give "3,7,".
            filter += cat.IdenCate.toString() + ",";
        }

        ConvenioService service = CentralServiceHelper.createService(this, ConvenioService.class);
        Call<List<TOOfferCard>> call = service.listOffersByCategory(TAKE_ITEMS.byteValue(), skip, filter);
        call.enqueue(new Callback<List<TOOfferCard>>() {
            @Override
            public void onResponse(Call<List<TOOfferCard>> call, Response<List<TOOfferCard>> response) {
                processCallback(response);
            }

            @Override
            public void onFailure(Call<List<TOOfferCard>> call, Throwable t) {
                adapter.remove(adapter.getItemCount() -1);
                endless.setWaitLoad(false);
                loading = false;
                Toast.makeText(FilterResultsActivity.this, "Erro ao processar busca!", Toast.LENGTH_LONG).show();
                // Any failure closes the screen after the toast.
                finish();
            }
        });
    }

    void processCallback(Response<List<TOOfferCard>> response) {

        if (response.isSuccessful()) {
            final List<TOOfferCard> list = response.body();
            // The placeholder is still the last item, so it is removed before the new offers are
            // appended.
            adapter.remove(adapter.getItemCount() -1);
            adapter.addAll(list);
        }
        else {
            adapter.remove(adapter.getItemCount() -1);
        }

        endless.setWaitLoad(false);
        loading = false;
        firstLoad = false;
    }
}
