/*
 * Shows the detail of one discount offer. The offer id comes from intent extras or from a deep
 * link. The screen then waits for the device location, or goes on without one, fetches the offer,
 * and fills in the description, notes, benefit values, the nearest-unit card, map markers and a
 * list of the other units. The star button adds or removes the offer in the user's favourites on
 * the server and in the stored user info: the star changes at once and is switched back if the
 * call does not succeed. onCreate starts the location check, and either LocationHelper's callback
 * or the location-off branch calls loadData, whose _loading flag stops a second request while one
 * is running. The map arrives separately through onMapReady, so markers are drawn only if it is
 * ready before the offer response.
 */
package br.org.fenmetor.oabconvenio;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.transition.Slide;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.org.fenmetor.oabconvenio.customViews.AutoHeightWebView;
import br.org.fenmetor.oabconvenio.services.CentralServiceHelper;
import br.org.fenmetor.oabconvenio.services.ConvenioService;
import br.org.fenmetor.oabconvenio.to.TOLocalizacao;
import br.org.fenmetor.oabconvenio.to.TOOferta;
import br.org.fenmetor.oabconvenio.to.TOOfertaImagem;
import br.org.fenmetor.oabconvenio.to.TOProduto;
import br.org.fenmetor.oabconvenio.to.UserInfoResult;

import com.elmargomez.typer.Typer;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsContextWrapper;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.math.NumberUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EActivity
public class OfferDetailActivity extends AppCompatActivity implements OnMapReadyCallback {

    FragmentManager fragmentManager;
    /**
     * Null until onMapReady runs. loadData checks it before adding any marker, so a map that
     * becomes ready after the response shows no markers.
     */
    GoogleMap _map;
    CollapsingToolbarLayout collapsingToolbarLayout;
    AppBarLayout appBarLayout;
    ImageView imgCover;
    ProgressDialog progressDialog;
    LocationHelper locHelper;
    FloatingActionButton fab;
    /**
     * Device location, or null when location mode is off or the permission request was cancelled.
     * When it is null, units get no distances and all of them go to the list.
     */
    Location _location;

    /**
     * Last offer returned by the server. The share menu action does nothing while this is null.
     */
    TOOferta _currentObj;

    /**
     * Toolbar title passed by the caller. When it is null or empty, it is replaced by the
     * partner's name from the response.
     */
    @Extra("Name")
    String name;

    /**
     * Cover image id. When it is null or 0, the cover is taken from the offer's
     * IdenOferImagInternalCover after loading.
     */
    @Extra("IdenOferImag")
    Integer idenOferImag;

    /**
     * Offer to show. For a VIEW deep link it is overwritten by the id parsed from the URI.
     */
    @Extra("IdenOfer")
    Integer idenOfer;

    @ViewById(R.id.lblMaisProximo)
    TextView lblMaisProximo;

    @ViewById(R.id.lblDirections)
    TextView lblDirections;

    @ViewById(R.id.lblMaisProximoTitle)
    TextView lblMaisProximoTitle;

    @ViewById(R.id.lblOtherUnitsTitle)
    TextView lblOtherUnitsTitle;

    @ViewById(R.id.lvOtherUnits)
    ListView lvOtherUnits;

    @ViewById(R.id.cardUnits)
    CardView cardUnits;

    @ViewById(R.id.cardNearby)
    CardView cardNearby;

    @ViewById(R.id.lblValoresTitle)
    TextView lblValoresTitle;

    @ViewById
    AutoHeightWebView wvValores, wvObse, wvDesc;

    @ViewById(R.id.lblObseTitle)
    TextView lblObseTitle;

    @ViewById(R.id.rowDirections)
    RelativeLayout rowDirections;

    @ViewById(R.id.rowCall)
    RelativeLayout rowCall;

    @ViewById(R.id.lblPhone)
    TextView lblPhone;

    @ViewById(R.id.btnGetOffer)
    Button btnGetOffer;

    /**
     * Benefit link of the last product with a non-empty LinkBene. When several products have one,
     * the later product wins. The get-offer button is shown only when this is set.
     */
    String _linkBene;
    /**
     * True while the offer request is in flight. It is reset at the end of both request callbacks.
     */
    Boolean _loading;

    /**
     * Transition name given to the app bar, so a shared-element transition using this name lands
     * on the cover area.
     */
    static final String EXTRA_IMAGE = "br.org.fenmetor.oabconvenio.extraImage";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Iconics render icon tokens such as the {gmd-share} title
        // set in onCreateOptionsMenu.
        super.attachBaseContext(IconicsContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics inflater factory must be installed before super.onCreate, because AppCompat
        // installs its own factory there when none is set. Passing the delegate keeps AppCompat's
        // widget substitution.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        // Enter and return transitions are set on the window before the content view is set.
        this.initActivityTransitions();
        this.setContentView(R.layout.activity_offer_detail);
        this._loading = false;

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        String action = intent.getAction();
        if (action != null && action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
            // A user who is not logged in is sent to the login screen in a fresh task, and this
            // screen closes without loading.
            if (!SessionHelper.isLogged(this)) {
                Intent newIntent = new Intent(this, LoginActivity_.class);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(newIntent);

                this.finish();
                return;
            }

            Uri data = intent.getData();
            String[] segments = data.toString().split("/");
            String id = segments.length > 4 ? segments[4] : "";
            // A deep link whose id segment is missing or not numeric closes the screen without
            // loading anything.
            if (!NumberUtils.isNumber(id)) {
                this.finish();
                return;
            }
            this.idenOfer = Integer.parseInt(id);
        }

        fragmentManager = this.getSupportFragmentManager();
        // getMapAsync reports back through onMapReady, which stores the map in _map.
        SupportMapFragment mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        imgCover = (ImageView) findViewById(R.id.imgCover);

        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it while loading. It is dismissed in both
        // callbacks of the offer request.
        progressDialog.setCancelable(false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Transition target for the shared-element animation named EXTRA_IMAGE.
        ViewCompat.setTransitionName(appBarLayout, EXTRA_IMAGE);
        // The enter transition waits for the offer's request to end, see loadData.
        supportPostponeEnterTransition();
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        
        // The title comes from the extra when one is given. Otherwise loadData sets it from the
        // response.
        if (name != null && name.length() > 0)
            collapsingToolbarLayout.setTitle(name);

        // With an image id from the caller, the cover loads right away. Otherwise it waits for the
        // offer response.
        if (idenOferImag != null && idenOferImag > 0) {
            Picasso.with(this)
                    .load(TOOfertaImagem.getImageUrl(idenOferImag))
                    .into(imgCover);
        }

        // Each label gets its font from the assets through Typer: the regular weight for values
        // and the medium weight for section titles.
        lblMaisProximo.setTypeface(Typer.set(this).getFont("Roboto-Regular.ttf"));
        lblDirections.setTypeface(Typer.set(this).getFont("Roboto-Regular.ttf"));
        lblValoresTitle.setTypeface(Typer.set(this).getFont("Roboto-Medium.ttf"));
        lblObseTitle.setTypeface(Typer.set(this).getFont("Roboto-Medium.ttf"));
        lblMaisProximoTitle.setTypeface(Typer.set(this).getFont("Roboto-Medium.ttf"));
        lblOtherUnitsTitle.setTypeface(Typer.set(this).getFont("Roboto-Medium.ttf"));

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled until the server answers, so quick repeated taps
                // cannot send an add and a remove that overlap.
                fab.setEnabled(false);
                final UserInfoResult userInfoResult = UserInfoResult.get(OfferDetailActivity.this);

                ConvenioService service = CentralServiceHelper.createService(OfferDetailActivity.this, ConvenioService.class);
                // isFavorite is the state after the tap. It is true when the offer is not yet a
                // favourite, so the add call is sent. For example, with Favorites holding 3 and 8
                // and idenOfer 8, it is false, delUserOffer is called and the star turns white.
                final Boolean isFavorite = !userInfoResult.Favorites.contains(idenOfer);
                Call<Void> call;

                if (isFavorite) {
                    call = service.addUserOffer(idenOfer, userInfoResult.IdenUsur, userInfoResult.CPF,
                            Helper.getPackageName());
                } else {
                    call = service.delUserOffer(idenOfer, userInfoResult.IdenUsur, userInfoResult.CPF,
                            Helper.getPackageName());
                }

                // The star changes before the server answers. The callbacks below undo it if the
                // call fails.
                changeStarState(isFavorite);

                call.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // The local list and the saved user info change only on a successful
                        // response. Both an HTTP error and a network failure just turn the star
                        // back.
                        if (response.isSuccessful()) {
                            if (isFavorite) {
                                userInfoResult.Favorites.add(idenOfer);
                            } else {
                                userInfoResult.Favorites.remove(idenOfer);
                            }
                            userInfoResult.save(OfferDetailActivity.this);
                        } else {
                            changeStarState(!isFavorite);
                        }
                        fab.setEnabled(true);
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        changeStarState(!isFavorite);
                        fab.setEnabled(true);
                    }
                });
            }
        });

        // The dialog is shown at the end of onCreate, after the location check has been started.
        progressDialog.setTitle("Aguarde");
        progressDialog.setMessage("Carregando detalhes...");

        // locationReady stores the location and starts loading. If it fires again while a request
        // is running, the _loading guard in loadData ignores it.
        locHelper = new LocationHelper(this, new LocationHelper.LocationHelperListener() {
            @Override
            public void locationReady(Location location) {
                _location = location;
                loadData();
            }
        });

        // From KitKat on, the location mode is read first. If the setting is missing, mode stays
        // 0, which equals LOCATION_MODE_OFF, so loading goes on without a location. Before KitKat
        // the helper is always asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int mode = 0;
            try {
                mode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            if (mode != Settings.Secure.LOCATION_MODE_OFF)
                locHelper.checkLocation();
            else {
                this._location = null;
                loadData();
            }
        } else
            locHelper.checkLocation();

        // The dialog is shown after loadData has only queued its request, so the request callbacks
        // that dismiss it run later.
        progressDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // LocationHelper asks for the location permission with this code. Any non-empty result,
        // granted or denied, retries checkLocation. An empty result means the request was
        // cancelled, so loading continues with no location.
        if (requestCode == LocationHelper.REQUEST_CODE) {
            if (grantResults.length > 0)
                locHelper.checkLocation();
            else
                locHelper.setLocation(null);
        }

        // The call is passed on to the base class for every request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Background
    public void loadData() {

        // Only one offer request runs at a time, whether loadData is reached from the location
        // callback, the location-off branch or a permission result.
        if (this._loading)
            return;

        this._loading = true;
        ConvenioService convenioService = CentralServiceHelper.createService(this, ConvenioService.class);
        Call<TOOferta> call = convenioService.getOffer(idenOfer, "");
        call.enqueue(new Callback<TOOferta>() {
            @Override
            public void onResponse(Call<TOOferta> call, Response<TOOferta> response) {

                if (response.isSuccessful()) {
                    TOOferta oferta = response.body();

                    _currentObj = oferta;
                    // The response fills only the title and cover that the caller did not supply.
                    if (name == null || name.length() == 0) {
                        name = oferta.Parceiro.NomeParc;
                        collapsingToolbarLayout.setTitle(name);
                    }

                    if (idenOferImag == null || idenOferImag == 0) {
                        idenOferImag = oferta.IdenOferImagInternalCover;
                        Picasso.with(OfferDetailActivity.this)
                                .load(TOOfertaImagem.getImageUrl(idenOferImag))
                                .into(imgCover);
                    }

                    // A null text shows "--" so the section is never left blank.
                    if (oferta.InfoGerl != null)
                        wvDesc.loadHtmlString(oferta.InfoGerl);
                    else
                        wvDesc.loadHtmlString("--");

                    if (oferta.Obse != null)
                        wvObse.loadHtmlString(oferta.Obse);
                    else
                        wvObse.loadHtmlString("--");

                    // valores joins each product's InfoBene with <br/> and adds a styled link
                    // after any product that has a file. For example, products A and B where only
                    // B has a file give "A<br/>B<br/><br/><a ...>Mais Informações</a>".
                    String valores = "";
                    HashMap<Integer, Float> distanceMap = new HashMap<>();
                    HashMap<Integer, TOLocalizacao> localizacaoHashMap = new HashMap<>();
                    List<TOLocalizacao> listUnits = new ArrayList<>();

                    // Units from all products are keyed by IdenLoca, so a unit listed under
                    // several products ends up as one entry in both maps.
                    for (TOProduto produto : oferta.Produtos) {
                        if (valores.length() > 0)
                            valores += "<br/>";

                        valores += produto.InfoBene;

                        if (produto.LinkBene != null && produto.LinkBene.length() > 0)
                            _linkBene = produto.LinkBene;

                        if (produto.HasFile) {
                            String aHrefFileStyle = "width: 90%; display: block; padding: 10px; " +
                                    "border: 1px solid #2e66b7; color: #2e66b7; border-radius: 4px; " +
                                    "text-decoration: none; text-align: center;";

                            // The link points at the portal's render page for this product id and
                            // opens in a new target.
                            String aHrefFile = String.format("<br/><br/><a style=\"%s\" " +
                                    "target=\"_blank\" " +
                                    "title=\"Mais Informações\" " +
                                    "href=\"%s/convenio/render?idenProd=%s\">Mais Informações</a>",
                                    aHrefFileStyle,
                                    BuildConfig.PORTAL_URL, produto.IdenProd);

                            valores += aHrefFile;
                        }

                        for (TOLocalizacao localizacao : produto.Localizacoes) {
                            localizacaoHashMap.put(localizacao.IdenLoca, localizacao);

                            if (_location != null) {
                                // distanceTo returns metres, so dividing by 1000 gives kilometres.
                                // For example, 2350 m becomes 2.35.
                                Location newLocation = new Location("");
                                newLocation.setLatitude(localizacao.Latitude);
                                newLocation.setLongitude(localizacao.Longitude);

                                Float distanceInKm = _location.distanceTo(newLocation) / 1000.0f;
                                distanceMap.put(localizacao.IdenLoca, distanceInKm);
                            } else {
                                // Without a location there is nothing to rank, so each unit goes
                                // straight to the list and gets a plain marker.
                                listUnits.add(localizacao);
                                if (_map != null) {
                                    LatLng latLng = new LatLng(localizacao.Latitude, localizacao.Longitude);
                                    _map.addMarker(new MarkerOptions()
                                            .position(latLng)
                                            .title(oferta.Parceiro.NomeParc));
                                }
                            }
                        }
                    }

                    // The get-offer button is shown only when some product supplied a benefit
                    // link.
                    if (_linkBene != null)
                        btnGetOffer.setVisibility(View.VISIBLE);
                    else
                        btnGetOffer.setVisibility(View.GONE);

                    wvValores.loadHtmlString(valores);

                    // distanceMap is empty when there is no location or no units. The nearby card
                    // is then hidden and the list is titled "Unidades".
                    if (distanceMap.size() > 0) {
                        // Sort the units by distance, nearest first
                        List<Map.Entry<Integer, Float>> list = new LinkedList<>(distanceMap.entrySet());
                        // The order is ascending by distance. Collections.sort is stable, but
                        // HashMap iteration order is unspecified, so units at equal distance come
                        // in no fixed order.
                        Collections.sort(list, new Comparator<Map.Entry<Integer, Float>>() {
                            @Override
                            public int compare(Map.Entry<Integer, Float> o1, Map.Entry<Integer, Float> o2) {
                                Float d1 = o1.getValue();
                                Float d2 = o2.getValue();
                                return d1.compareTo(d2);
                            }
                        });

                        for (int i = 0; i < list.size(); i++) {
                            Map.Entry<Integer, Float> kvp = list.get(i);
                            Integer idenLoca = kvp.getKey();
                            Float distance = kvp.getValue();
                            TOLocalizacao loc = localizacaoHashMap.get(idenLoca);

                            // Entry 0 is the nearest unit and fills the nearby card, and every
                            // other entry joins the list. For example, distances {5: 3.2, 9: 0.8,
                            // 12: 1.5} sort to 9, 12, 5: unit 9 fills the card, then 12 and 5 are
                            // listed in that order.
                            if (i == 0) {
                                // %.1f uses the default locale, so 0.84 prints as 0.8 or 0,8
                                // depending on the device language.
                                String locStr = String.format("%s • %.1fkm<br/>%s<br/>%s<br/>%s",
                                        loc.DescLoca, distance, loc.BairLoca, loc.LogrLoca,
                                        loc.NomeCidd);
                                lblMaisProximo.setText(Html.fromHtml(locStr));

                                // Without a phone number, the call row is hidden.
                                if (loc.NumrTele != null && loc.NumrTele.length() > 0)
                                    lblPhone.setText(Helper.FormatStringAsPhoneNumber(loc.NumrTele));
                                else
                                    rowCall.setVisibility(View.GONE);

                                if (_map != null) {
                                    LatLng latLng = new LatLng(loc.Latitude, loc.Longitude);
                                    _map
                                            .addMarker(new MarkerOptions()
                                                    .position(latLng)
                                                    .title(oferta.Parceiro.NomeParc))
                                            .showInfoWindow();
                                    // The camera centres on the nearest unit at zoom 14, and its
                                    // marker's info window is opened.
                                    _map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
                                }

                                // The values are copied into final locals so the click listeners
                                // below can capture them.
                                final double latitude = loc.Latitude;
                                final double longitude = loc.Longitude;
                                final String phone = loc.NumrTele;

                                rowDirections.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The coordinates are both the centre and the query, so
                                        // map apps drop a pin there. For example, 0.5 and -1.25
                                        // give "geo:0.5,-1.25?q=0.5,-1.25". %s prints a double
                                        // with Double.toString, which does not depend on the
                                        // locale.
                                        String uri = String.format("geo:%s,%s?q=%s,%s", latitude, longitude, latitude, longitude);
                                        startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(uri)), "Abrir com"));
                                    }
                                });

                                rowCall.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // ACTION_CALL places the call directly and needs the
                                        // CALL_PHONE permission. The stored number is prefixed
                                        // with "+".
                                        Intent intent = new Intent(Intent.ACTION_CALL,
                                                Uri.parse(String.format("tel:+%s", phone)));
                                        startActivity(Intent.createChooser(intent, "Concluir ação utilizando"));

                                    }
                                });

                                cardNearby.setVisibility(View.VISIBLE);
                            } else {
                                listUnits.add(loc);
                                if (_map != null) {
                                    LatLng latLng = new LatLng(loc.Latitude, loc.Longitude);
                                    _map.addMarker(new MarkerOptions()
                                            .position(latLng)
                                            .title(oferta.Parceiro.NomeParc));
                                }
                            }
                        }
                    } else {
                        lblOtherUnitsTitle.setText("Unidades");
                        cardNearby.setVisibility(View.GONE);
                    }

                    // The units card is hidden when the list is empty.
                    setOtherUnits(listUnits);

                    // The star is only switched on here. A non-favourite keeps the icon set in the
                    // layout.
                    UserInfoResult userInfoResult = UserInfoResult.get(OfferDetailActivity.this);
                    if (userInfoResult != null && userInfoResult.Favorites != null &&
                            userInfoResult.Favorites.contains(oferta.IdenOfer)) {
                        changeStarState(true);
                    }

                    // Records that the user opened this offer. Both outcomes are ignored.
                    Call<Void> callAccess = convenioService.addAccessOffer(oferta.IdenOfer, userInfoResult.IdenUsur);
                    callAccess.enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                        }
                    });
                } else {
                    // An unsuccessful HTTP response closes the screen. The dialog is still
                    // dismissed and the flag reset below.
                    finish();
                }

                // Runs after both a successful and an unsuccessful response.
                progressDialog.dismiss();
                supportStartPostponedEnterTransition();
                _loading = false;
            }

            @Override
            public void onFailure(Call<TOOferta> call, Throwable t) {
                // A network failure leaves the screen open with no offer content filled in.
                progressDialog.dismiss();
                supportStartPostponedEnterTransition();
                _loading = false;
            }
        });
    }

    /**
     * One dialog, the mapDetail fragment and the current location, which may be null, are handed
     * to OtherUnitAdapter together with the units.
     */
    void setOtherUnits(List<TOLocalizacao> listUnits) {
        if (listUnits.size() > 0) {
            Dialog dialog = new Dialog(this);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            try {
                dialog.setContentView(R.layout.other_unit_detail);
            } catch (Exception e) {
            }

            SupportMapFragment mapFragment = (SupportMapFragment)
                    fragmentManager.findFragmentById(R.id.mapDetail);

            OtherUnitAdapter adapter = new OtherUnitAdapter(this, R.layout.other_unit,
                    listUnits, _location, dialog, mapFragment);
            lvOtherUnits.setAdapter(adapter);

            Helper.setListViewHeightBasedOnItems(lvOtherUnits);

            cardUnits.setVisibility(View.VISIBLE);
        } else {
            cardUnits.setVisibility(View.GONE);
        }
    }

    /**
     * A favourite gets an amber star and any other offer a white one, both 16 dp.
     */
    void changeStarState(Boolean isFavorite) {
        if (isFavorite) {
            fab.setImageDrawable(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_star)
                    .sizeDp(16).color(Color.parseColor("#ffab00")));
        } else {
            fab.setImageDrawable(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_star)
                    .sizeDp(16).color(Color.parseColor("#ffffff")));
        }
    }

    /**
     * From Lollipop on, the screen slides in and out, and the status bar is excluded from the
     * slide.
     */
    private void initActivityTransitions() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Slide transition = new Slide();
            transition.excludeTarget(android.R.id.statusBarBackground, true);
            this.getWindow().setEnterTransition(transition);
            this.getWindow().setReturnTransition(transition);
        }
    }

    /**
     * Opens the benefit link through an app chooser. The button is visible only when _linkBene is
     * set.
     */
    @Click(R.id.btnGetOffer)
    void btnGetOffer_Click() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(_linkBene));

        Intent chooser = Intent.createChooser(intent, "Obter Desconto");
        startActivity(chooser);
    }

    /**
     * Handled items return true, and any other item goes to the base class, whose result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.action_share:
                if (_currentObj == null)
                    break;

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                // For example, IdenOfer 57 and DescBrevFriendly "desconto" give PORTAL_URL +
                // "/interna/57/desconto". The subject reads "partner name - brief description".
                String txtToShare = String.format("%s/interna/%s/%s",
                        BuildConfig.PORTAL_URL,
                        _currentObj.IdenOfer,
                        _currentObj.DescBrevFriendly);


                sendIntent.putExtra(Intent.EXTRA_TEXT, txtToShare);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                        String.format("%s - %s", _currentObj.Parceiro.NomeParc, _currentObj.DescBrev));
                startActivity(Intent.createChooser(sendIntent, "Compartilhar com amigos"));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_detail, menu);

        // The title uses the {gmd-share} token, which the Iconics wrapper renders as an icon.
        menu.findItem(R.id.action_share)
                .setIcon(new IconicsDrawable(this)
                        .icon(GoogleMaterial.Icon.gmd_share)
                        .color(Color.WHITE)
                        .sizeDp(15))
                .setTitle("{gmd-share} Compartilhar");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // From here on, loadData can add markers to this map.
        _map = googleMap;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The three web views are paused together with the activity, matching the resume calls in
        // onResume.
        wvDesc.onPause();
        wvObse.onPause();
        wvValores.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The web views are resumed together with the activity.
        wvDesc.onResume();
        wvObse.onResume();
        wvValores.onResume();
    }
}
