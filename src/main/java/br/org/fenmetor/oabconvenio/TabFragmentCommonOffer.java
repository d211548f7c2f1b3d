/*
 * Shows one tab of offer cards in a RecyclerView, with the kind of offers set by the tabType
 * argument, and fills it from ConvenioService calls built in getCall. Loading runs from
 * loadAdapter, which appends a null entry, to loadData or loadMoreItems, which enqueue a call. It
 * ends in processCallback or onFailure, which drop that last entry, add any results and clear the
 * loading and setWaitLoad flags. Local broadcasts for favorites, maximum distance and the selected
 * state either reload a visible tab at once or set refreshPending, which setUserVisibleHint acts
 * on when the tab is shown. The instance is retained, so adapter and its cards outlive each view.
 */
package br.org.fenmetor.oabconvenio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.Toast;

import br.org.fenmetor.oabconvenio.services.CentralServiceHelper;
import br.org.fenmetor.oabconvenio.services.ConvenioService;
import br.org.fenmetor.oabconvenio.to.TOOfferCard;
import br.org.fenmetor.oabconvenio.to.TOUf;
import br.org.fenmetor.oabconvenio.to.UserInfoResult;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EFragment
public class TabFragmentCommonOffer extends Fragment {

    Spinner ufs_spinner;
    List<TOUf> ufList;
    RecyclerView recyclerView;

    OfferRecylerViewAdapter adapter;
    EndlessRecyclerViewScrollListener endless;
    LinearLayoutManager linearLayoutManager;

    protected Handler handler;

    TabType tabType;
    /**
     * Page size sent with every paged request, and used in onLoadMore to tell a full page from the
     * last one.
     */
    final Byte TAKE_ITEMS = 6;

    BroadcastReceiver favoritesChanged;
    BroadcastReceiver maxDistanceChanged;
    BroadcastReceiver ufChanged;

    /**
     * Set when a broadcast arrives while the tab is hidden but already loaded; refresh clears it.
     */
    Boolean refreshPending = false;
    /**
     * Zero means no state filter; a value n above zero selects ufList entry n - 1 in getCall.
     * Nearby and Favorites tabs get no cityIndex argument, so they start at 0.
     */
    Integer currentUfPosition = 0;
    /**
     * True from the start of a request until its response or failure is handled; ufChanged ignores
     * broadcasts while it is set.
     */
    Boolean loading = false;

    FloatingActionButton btnGoToTop;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance, and with it adapter and its cards, when the activity is recreated;
        // onCreateView relies on this to reuse adapter.
        setRetainInstance(true);

        tabType = TabType.fromValue(getArguments().getInt("tabType"));

        currentUfPosition = getArguments().getInt("cityIndex");

        if (tabType == TabType.Favorites) {

            favoritesChanged = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Boolean added = intent.getBooleanExtra("Added", false);
                    // A missing IdenOfer extra reads as 0, and the broadcast is then ignored.
                    Integer idenOfer = intent.getIntExtra("IdenOfer", 0);

                    if (idenOfer > 0) {
                        UserInfoResult user = UserInfoResult.get(getContext());

                        boolean listChanged = false;

                        // Favorites is changed and saved only when it differs, so a repeated add
                        // or remove of the same id writes nothing.
                        if (added && !user.Favorites.contains(idenOfer)) {
                            user.Favorites.add(idenOfer);
                            listChanged = true;
                        } else if (!added && user.Favorites.contains(idenOfer)) {
                            user.Favorites.remove(idenOfer);
                            listChanged = true;
                        }

                        if (listChanged) {
                            user.save(getContext());
                        }

                        // A hidden tab that has never loaded does nothing here; it does its full
                        // first load when shown.
                        if (!getUserVisibleHint() && adapter != null) {
                            refreshPending = true;
                        }
                        else if (getUserVisibleHint()) {
                            refresh();
                        }
                    }
                }
            };

            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(favoritesChanged, new IntentFilter(Constants.NOTIFICATION_FAVORITES));
        }

        if (tabType == TabType.Nearby) {

            maxDistanceChanged = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // Without a known location the broadcast is ignored, because the Nearby call
                    // needs latitude and longitude.
                    if (UserInfoResult.getLocation(getActivity()) != null) {
                        if (!getUserVisibleHint() && adapter != null) {
                            refreshPending = true;
                        } else if (getUserVisibleHint()) {
                            refresh();
                        }
                    }
                }
            };

            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(maxDistanceChanged, new IntentFilter(Constants.NOTIFICATION_MAX_DISTANCE));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_tab_common_offer, container, false);

        handler = new Handler();

        btnGoToTop = (FloatingActionButton) v.findViewById(R.id.btnGoToTop);

        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());


        // The spinner belongs to the activity layout, not this view, so it is looked up through
        // getActivity.
        ufs_spinner = (Spinner) getActivity().findViewById(R.id.ufs_spinner);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The button appears once the offset passes 400 and hides below 400; exactly 400
                // leaves it as it is.
                Integer posY = recyclerView.computeVerticalScrollOffset();

                if (posY > 400 && !btnGoToTop.isShown()) {
                    btnGoToTop.setVisibility(View.VISIBLE);
                } else if (posY < 400 && btnGoToTop.isShown()) {
                    btnGoToTop.setVisibility(View.GONE);
                }
            }
        });


        endless = new EndlessRecyclerViewScrollListener(linearLayoutManager) {

            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // More items are requested only when the count equals whole pages, so a short page
                // ends paging: page 2 with 12 cards loads from skip 12, while page 2 with 10 cards
                // does not. Favorites is never paged because its call takes no skip.
                if (totalItemsCount == TAKE_ITEMS.byteValue() * page && tabType != TabType.Favorites) {
                    loadMoreItems(totalItemsCount);
                }
            }
        };

        // A retained instance (the activity was recreated) shows the cards it kept in the new view.
        // Otherwise only the visible tab loads here. Hidden tabs load when setUserVisibleHint
        // reports them visible.
        if (adapter != null) {
            // The new RecyclerView gets this view's new endless listener together with the kept
            // adapter and its cards.
            recyclerView.addOnScrollListener(endless);
            recyclerView.setAdapter(adapter);
        } else if (getUserVisibleHint()) {
            if (tabType == TabType.Nearby) {
                if (UserInfoResult.getLocation(getActivity()) != null) {
                    loadAdapter();
                } else {
                    Toast.makeText(getContext(), "Não foi possível definir sua localização atual!", Toast.LENGTH_SHORT).show();
                }
            } else {
                loadAdapter();
            }
        }

        ufChanged = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing position extra gives -1.
                currentUfPosition = intent.getIntExtra("position", -1);

                // Only a tab that has loaded and is idle reacts. Nearby is left out because its
                // call does not use the state. A visible tab reloads now, and a hidden one sets
                // refreshPending.
                if (adapter != null && tabType != TabType.Nearby && !loading) {
                    if (getUserVisibleHint()) {
                        refresh();
                    } else if (adapter != null) {
                        refreshPending = true;
                    } else {
                        refresh();
                    }
                }
            }
        };

        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(ufChanged, new IntentFilter(Constants.UF_CHANGED));

        return v;
    }

    /**
     * Each view registers its own ufChanged receiver, so it goes with the view.
     */
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(ufChanged);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The favorites and distance receivers are registered once in onCreate, so they are
        // removed only when the retained instance itself is destroyed.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(favoritesChanged);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(maxDistanceChanged);
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        //quando esta tab ficar visivel
        if (isVisibleToUser && adapter == null && recyclerView != null) {

            if (tabType == TabType.Nearby) {
                if (UserInfoResult.getLocation(getActivity()) != null) {
                    loadAdapter();
                } else {
                    Toast.makeText(getContext(), "Não foi possível definir sua localização atual!", Toast.LENGTH_SHORT).show();
                }
            } else {
                loadAdapter();
            }
        }
        //quando esta tab ficar visivel e o adapter ja foi carregado e exite uma atualização "em pauta"
        else if (isVisibleToUser && refreshPending) {
            refresh();
        }

        // Nearby and Favorites do not filter by state, so the shared spinner is hidden while
        // either is visible. Any other call shows it again, including this tab becoming hidden.
        if (ufs_spinner != null) {
            if (isVisibleToUser && (tabType == TabType.Nearby || tabType == TabType.Favorites)) {
                ufs_spinner.setVisibility(View.INVISIBLE);
            } else {
                ufs_spinner.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears the cards, if any, and reloads from skip 0.
     */
    void refresh() {
        if (adapter != null)
            adapter.removeAll();
        loadAdapter();
        refreshPending = false;
    }

    void loadAdapter() {
        // With no connection, nothing is queued and no null entry is added.
        if (Helper.hasInternetConnection(getContext(), true)) {
            // Set true here and back to false in every response and failure path.
            endless.setWaitLoad(true);

            if (adapter == null) {
                recyclerView.addOnScrollListener(endless);

                List<TOOfferCard> list = new ArrayList<>();

                // The second argument is true only for the Favorites tab.
                adapter = new OfferRecylerViewAdapter(list, tabType.equals(TabType.Favorites));

                recyclerView.setAdapter(adapter);
            }

            // A null entry goes at the end of the list. Each response or failure path removes the
            // last item, which is this entry, before adding results.
            adapter.add(null);

            loadData();
        }
    }

    Call<List<TOOfferCard>> getCall(int skip) {
        ConvenioService convenioService = CentralServiceHelper.createService(getActivity(), ConvenioService.class);
        // The position is read once, so a ufChanged broadcast during the request does not change
        // this call.
        final int index = currentUfPosition;

        // ufList is refreshed from MainActivity on each call while attached; when detached, the
        // last copy is kept.
        if (getActivity() != null)
            ufList = ((MainActivity) getActivity()).ufList;

        Call<List<TOOfferCard>> call = null;

        switch (tabType) {
            case News : {
                // Position 0 lists all states; position 3, for example, uses ufList.get(2).SiglUF.
                if (index == 0) {
                    call = convenioService.listNewOffers(TAKE_ITEMS.byteValue(), skip);
                } else {
                    TOUf uf = this.ufList.get(index - 1);

                    call = convenioService.listNewOffersByCity(TAKE_ITEMS.byteValue(), skip, uf.SiglUF);
                }
                break;
            }
            case Featured: {
                if (index == 0) {
                    call = convenioService.listFeaturedOffers(TAKE_ITEMS.byteValue(), skip);
                } else {
                    TOUf uf = this.ufList.get(index - 1);

                    call = convenioService.listFeaturedOffersByCity(TAKE_ITEMS.byteValue(), skip, uf.SiglUF);
                }
                break;
            }
            case Nearby: {
                // The product of getMaxDistance and 1000 is cast to short, so it passes unchanged
                // only up to 32767.
                short maxDistance = (short) (SessionHelper.getMaxDistance(getContext()) * 1000);

                // This service takes a 1-based page number rather than an offset. Skip 0 gives 1
                // and skip 6 gives 2, using integer division.
                byte skip_pages = 1;

                if (skip > 0) {
                    skip_pages = (byte) (skip / TAKE_ITEMS.byteValue() + 1);
                }

                // This tab starts loading only once a location is known, as checked in
                // onCreateView, setUserVisibleHint and maxDistanceChanged.
                Location location = UserInfoResult.getLocation(getActivity());

                call = convenioService.listOffersByDistance(
                        TAKE_ITEMS,
                        skip_pages,
                        location.getLatitude(),
                        location.getLongitude(),
                        maxDistance);
                break;
            }
            case Favorites: {
                UserInfoResult user = UserInfoResult.get(getContext());
                // The user's whole favorites list comes in one call; skip is not used.
                call = convenioService.listOffersByUser(user.IdenUsur);
                break;
            }
        }

        return call;
    }

    @Background
    void loadData() {
        loading = true;
        // Always skip 0, since a first load or refresh starts from an empty list.
        Call<List<TOOfferCard>> call = this.getCall(0);

        call.enqueue(new Callback<List<TOOfferCard>>() {

            @Override
            public void onResponse(Call<List<TOOfferCard>> call, Response<List<TOOfferCard>> response) {
                processCallback(response);
            }

            @Override
            public void onFailure(Call<List<TOOfferCard>> call, Throwable t) {
                // On failure the null entry is dropped and the flags are cleared, the same as
                // after a response.
                adapter.remove(adapter.getItemCount() - 1);
                endless.setWaitLoad(false);
                loading = false;
            }
        });
    }

    void loadMoreItems(final int skip) {
        loading = true;
        endless.setWaitLoad(true);
        // The null entry is added at once. The request is posted to handler with a 1 ms delay, so
        // it runs after onLoadMore returns.
        adapter.add(null);

        handler.postDelayed(new Runnable() {
            public void run() {

                Call<List<TOOfferCard>> call = getCall(skip);

                call.enqueue(new Callback<List<TOOfferCard>>() {

                    @Override
                    public void onResponse(Call<List<TOOfferCard>> call, Response<List<TOOfferCard>> response) {
                        processCallback(response);
                    }

                    @Override
                    public void onFailure(Call<List<TOOfferCard>> call, Throwable t) {
                        adapter.remove(adapter.getItemCount() - 1);
                        endless.setWaitLoad(false);
                        loading = false;
                    }
                });
            }
        }, 1);
    }

    void processCallback(Response<List<TOOfferCard>> response) {
        // An unsuccessful response only removes the null entry, leaving the cards as they were
        // before the request.
        if (response.isSuccessful()) {
            List<TOOfferCard> list = response.body();

            adapter.remove(adapter.getItemCount() - 1);
            adapter.addAll(list);
        } else {
            adapter.remove(adapter.getItemCount() - 1);
        }

        endless.setWaitLoad(false);
        loading = false;
    }

    @Click(R.id.btnGoToTop)
    void btnGoToTop_Click() {
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * The int value is what ViewPagerAdapter passes in the tabType argument, and fromValue turns
     * it back into a constant.
     */
    public enum TabType {
        News(1),
        Featured(2),
        Nearby(3),
        Favorites(4);

        private final int value;

        private TabType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Values 1 to 3 map to News, Featured and Nearby. Any other value gives Favorites,
         * including the 0 read from a missing argument.
         */
        public static TabType fromValue(int value) {
            switch (value) {
                case 1 : {
                    return News;
                }
                case 2 : {
                    return Featured;
                }
                case 3 : {
                    return Nearby;
                }
                default: {
                    return Favorites;
                }
            }
        }
    }
}
