/*
 * Shows the stored user's name and photo, asks LocationHelper for a location, and only when it
 * answers fetches the UFs with offers and builds the UF spinner and the four-tab pager. The tabs
 * read ufList and currentUfPosition, and a spinner change reaches them as a local UF_CHANGED
 * broadcast carrying the new position. Apart from that, init sends the device's push token to the
 * service on a background thread. The options menu opens the search results, the category filter
 * dialog, settings and about, and runs the logout.
 */
package br.org.fenmetor.oabconvenio;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import br.org.fenmetor.oabconvenio.services.CentralServiceHelper;
import br.org.fenmetor.oabconvenio.services.ConvenioService;
import br.org.fenmetor.oabconvenio.services.GCMService;
import br.org.fenmetor.oabconvenio.services.LoginHelper;
import br.org.fenmetor.oabconvenio.services.LoginListener;
import br.org.fenmetor.oabconvenio.to.TOFoto;
import br.org.fenmetor.oabconvenio.to.TOUf;
import br.org.fenmetor.oabconvenio.to.UserInfoResult;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mikepenz.iconics.context.IconicsContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The four offer tabs under a toolbar with the user and the UF filter. The tabs are built once the
 * location and the UFs with offers are known, so they start filtered by the user's UF.
 */
@EActivity(R.layout.activity_main)
public class MainActivity extends AppCompatActivity {

    @ViewById
    Toolbar toolbar;

    @ViewById
    TabLayout tabs;

    @ViewById
    ViewPager pager;

    @ViewById(R.id.ufs_spinner)
    Spinner ufsSpinner;

    @ViewById
    TextView lblName;

    @ViewById
    ImageView imgPhoto;

    /**
     * Read by the tabs. Spinner position 0 is every UF, so position p is ufList item p - 1.
     */
    public List<TOUf> ufList;

    /**
     * Kept in a field because the permission answer arrives later, in onRequestPermissionsResult,
     * which then either asks it again for a fix or gives it a null location.
     */
    LocationHelper locHelper;
    /**
     * Spinner position of the chosen UF, 0 being every UF. setupTabs sets it to the user's UF and
     * the spinner listener to each later choice, so it always matches what the tabs were last
     * told.
     */
    int currentUfPosition = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Iconics library turn icon names in this activity's
        // inflated views into icon-font glyphs.
        super.attachBaseContext(IconicsContextWrapper.wrap(newBase));
    }

    @AfterViews
    public void init() {
        setSupportActionBar(toolbar);
        // The toolbar already carries the user's name, photo and UF spinner, so the action bar
        // title is hidden.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Both come from the user data stored at sign-in, so nothing is fetched before the screen
        // shows.
        lblName.setText(UserInfoResult.get(this).Nome);
        imgPhoto.setImageBitmap(TOFoto.get(this).getBitmap());

        locHelper = new LocationHelper(this, new LocationHelper.LocationHelperListener() {
            @Override
            public void locationReady(Location loc) {
                // The stored Uf is up to date here, with or without a fix.
                loadUfs();
            }
        });
        // This may first ask for the location permission; either way locationReady is what
        // eventually starts loadUfs.
        locHelper.checkLocation();

        // Runs in parallel with the location and tab setup and does not depend on them.
        sendDeviceToken();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Without the permission the tabs still load, only with no UF of the user and no Nearby
        // list.
        if (requestCode == LocationHelper.REQUEST_CODE) {
            // An empty grantResults means the request was interrupted, and it is treated like a
            // refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                locHelper.checkLocation();
            else
                locHelper.setLocation(null);
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Runs off the main thread. The callbacks come back on it, where the tabs are built; a failed
     * call still builds them, with no UF to choose.
     */
    @Background
    void loadUfs() {
        ConvenioService service = CentralServiceHelper.createService(this, ConvenioService.class);
        Call<List<TOUf>> call = service.listUfsWithOffer();
        call.enqueue(new Callback<List<TOUf>>() {
            @Override
            public void onResponse(Call<List<TOUf>> call, Response<List<TOUf>> response) {
                if (response.isSuccessful() && response.body() != null)
                    setupTabs(response.body());
                else
                    setupTabs(new ArrayList<TOUf>());
            }

            @Override
            public void onFailure(Call<List<TOUf>> call, Throwable t) {
                setupTabs(new ArrayList<TOUf>());
            }
        });
    }

    /**
     * Needs a non-null list whose SiglUF values are all non-null, because equalsIgnoreCase is
     * called on each of them.
     */
    void setupTabs(List<TOUf> ufs) {
        // A second location answer (after the permission is granted) finds the tabs built.
        if (pager.getAdapter() != null)
            return;

        // Assigned before the pager is built, because the tabs read ufList from the activity.
        ufList = ufs;

        List<String> names = new ArrayList<>();
        names.add("Todos");
        String userUf = UserInfoResult.get(this).Uf;
        for (int i = 0; i < ufList.size(); i++) {
            names.add(ufList.get(i).NomeUF);
            if (ufList.get(i).SiglUF.equalsIgnoreCase(userUf))
                currentUfPosition = i + 1;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ufsSpinner.setAdapter(adapter);
        ufsSpinner.setSelection(currentUfPosition);
        ufsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first call only repeats the starting position, which the tabs already have.
                if (position != currentUfPosition) {
                    currentUfPosition = position;

                    // The broadcast carries only the spinner position, and the tabs turn it into a
                    // UF through ufList.
                    Intent intent = new Intent(Constants.UF_CHANGED);
                    intent.putExtra("position", position);
                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Same order as ViewPagerAdapter.getItem.
        CharSequence titles[] = {"Novidades", "Destaques", "Próximos", "Favoritos"};
        // Handing over the starting position makes the tabs load already filtered. The adapter
        // being set here is also what the guard at the top of this method checks.
        pager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), titles, titles.length, ufList, currentUfPosition));
        // The tab labels come from the pager adapter's titles.
        tabs.setupWithViewPager(pager);
    }

    /**
     * Once per install: the device's push token goes to the service, and only a success marks it
     * sent.
     */
    @Background
    void sendDeviceToken() {
        // The flag lives in the preferences file named after the app, so it lasts until the app's
        // data is cleared.
        final SharedPreferences prefs = getSharedPreferences(Helper.getAppName(this), Context.MODE_PRIVATE);
        if (prefs.getBoolean(Constants.SENT_TOKEN_TO_SERVER, false))
            return;

        final UserInfoResult user = UserInfoResult.get(this);
        // register blocks until it gets a token, which is why this method runs off the main
        // thread.
        final String token = GoogleCloudMessaging.getInstance(this).register(getString(R.string.gcm_defaultSenderId));

        GCMService service = CentralServiceHelper.createService(this, GCMService.class);
        // The user id is sent as text, or null when the stored user has none.
        Call<Void> call = service.addDevice(Helper.getPackageName(), Constants.OS_NAME, token,
                user.IdenUsur != null ? user.IdenUsur.toString() : null, null);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // A failed reply, like onFailure, leaves the flag unset, so the next init tries
                // again.
                if (response.isSuccessful()) {
                    user.DeviceToken = token;
                    user.save(MainActivity.this);
                    prefs.edit().putBoolean(Constants.SENT_TOKEN_TO_SERVER, true).apply();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Submitting a query starts SearchResultsActivity with ACTION_SEARCH and the text in
        // SearchManager.QUERY, the standard search extras.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Intent intent = new Intent(MainActivity.this, SearchResultsActivity_.class);
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, query);
                startActivity(intent);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to the SearchView, so nothing is searched
                // while the user types.
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_filter: {
                // The underscore classes are the subclasses AndroidAnnotations generates, and they
                // are the ones that must be built or started for the injected views and background
                // methods to work.
                final CategoriesFilterDialog dialog = CategoriesFilterDialog_.builder().build();
                // Called once the results screen has started.
                dialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show(getSupportFragmentManager(), "categories");
                return true;
            }
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity_.class));
                return true;
            case R.id.action_about:
                startActivity(new Intent(this, AboutActivity_.class));
                return true;
            case R.id.action_logout:
                logout();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The session on the login server ends first; whatever it answers, the stored data goes and
     * the login screen opens in a new task.
     */
    void logout() {
        LoginHelper.logoutUser(SessionHelper.getAuthToken(this), new LoginListener() {
            @Override
            public void oauthCallback(String url, String json) {
                // The stored session is cleared before the login screen opens, so that screen
                // finds nobody logged in.
                SessionHelper.clear(MainActivity.this);

                Intent intent = new Intent(MainActivity.this, LoginActivity_.class);
                // CLEAR_TASK together with NEW_TASK empties the back stack, so Back cannot return
                // to the offers of a user who has logged out.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }
}
