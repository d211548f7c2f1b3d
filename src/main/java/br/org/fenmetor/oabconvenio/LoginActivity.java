/*
 * Signs the user in through a web login page and then fetches and caches the profile before
 * opening the personal info confirmation screen. showLoginPage loads the auth URL with a fresh
 * random state; the WebViewClient checks each finished page for a redirect carrying id_token and
 * that state, stores the access token, and starts a chain in which each success callback starts
 * the next step: profile, stored user data, photo, then the confirmation screen. Any failed step
 * goes to dismissWithError, which wipes saved preferences and cache and shows the login again.
 * Merlin tracks connectivity between onResume and onPause so a lost connection can be waited out.
 */
package br.org.fenmetor.oabconvenio;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import br.org.fenmetor.oabconvenio.services.CNALoginService;
import br.org.fenmetor.oabconvenio.services.CNAService;
import br.org.fenmetor.oabconvenio.services.CentralServiceHelper;
import br.org.fenmetor.oabconvenio.services.ConvenioService;
import br.org.fenmetor.oabconvenio.services.LoginHelper;
import br.org.fenmetor.oabconvenio.to.TOFoto;
import br.org.fenmetor.oabconvenio.to.TOUsuario;
import br.org.fenmetor.oabconvenio.to.UserInfoResult;

import com.novoda.merlin.Merlin;
import com.novoda.merlin.registerable.connection.Connectable;

import java.util.UUID;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * AndroidAnnotations injects the layout and views into a generated subclass, whose name ends in an
 * underscore; that subclass is the one to start.
 */
@EActivity(R.layout.activity_login)
public class LoginActivity extends AppCompatActivity {

    /**
     * Created in init, which runs during onCreate, so it already exists when onResume binds it.
     */
    Merlin merlin;
    ProgressDialog progress;
    Snackbar snackbar;

    @ViewById
    WebView webv;

    /**
     * True while waiting for a connection, until any page finishes loading.
     */
    boolean firstLoadingPage = true;

    /**
     * State value of the login request in flight; cleared once a matching redirect is taken, so a
     * repeated finish of the same page does nothing.
     */
    String authState;

    @Override
    protected void onResume() {
        merlin.bind();
        super.onResume();
    }

    @Override
    protected void onPause() {
        merlin.unbind();
        super.onPause();
    }

    @AfterViews
    public void init() {
        merlin = new Merlin.Builder().withConnectableCallbacks().build(this);
        progress = new ProgressDialog(this);
        progress.setCancelable(false);

        getSupportActionBar().hide();

        webv.getSettings().setJavaScriptEnabled(true);
        webv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Check if login has finished by finding the id_token

                String idTokenStartFragment = "id_token=";
                // Turning the fragment into a query lets getQueryParameter read it: a redirect
                // ending in #id_token=a&access_token=b&state=s is read as
                // ?id_token=a&access_token=b&state=s.
                Uri redirectUri = url.indexOf(idTokenStartFragment) > -1 ? Uri.parse(url.replace("#","?")) : null;
                // The redirect is accepted only when its state equals the one generated in
                // showLoginPage.
                if (redirectUri != null && authState != null && authState.equals(redirectUri.getQueryParameter("state"))) {

                    authState = null;

                    webv.stopLoading();
                    webv.setVisibility(View.GONE);

                    String access_token = redirectUri.getQueryParameter("access_token");
                    SessionHelper.setAuthToken(LoginActivity.this, access_token);

                    progress.setTitle("Aguarde");
                    progress.setMessage("Carregando informações de perfil...");
                    progress.show();

                    // Runs on a background thread through the annotation, while the progress
                    // dialog blocks the screen.
                    LoginActivity.this.getUserInfoAsync(access_token);
                }


                // After any page finishes, waitConnection's reconnect callback stops loading the
                // login page, until the next wait for a connection.
                if (firstLoadingPage) {
                    firstLoadingPage = false;
                }
            }
        });

        checkConnectionAndLoad();
    }

    void checkConnectionAndLoad() {
        if (Helper.hasInternetConnection(this, false)) {
            showLoginPage();
        } else {

            //show dialog wait for connection
            waitConnection();
        }
    }

    void showLoginPage() {

        // State and nonce are new for each load; only the state is kept here for checking the
        // redirect.
        String state = UUID.randomUUID().toString();
        String nonce = UUID.randomUUID().toString();

        authState = state;

        final String url = LoginHelper.buildAuthUrl(state, nonce);

        webv.loadUrl(url);
    }

    void waitConnection() {

        firstLoadingPage = true;
        // Merlin calls this when connectivity returns; it stays registered after the first call.
        merlin.registerConnectable(new Connectable() {
            @Override
            public void onConnect() {

                // Reconnection loads the page only if no page has finished loading since the wait
                // began.
                if (firstLoadingPage) {
                    progress.dismiss();

                    showLoginPage();
                }
            }
        });


        progress.setTitle("Sem conexão");
        progress.setMessage("Verifique sua conexão com a internet! Aguardando conexão...");
        progress.show();
    }

    @Background
    public void getUserInfoAsync(String accessToken) {
        CNALoginService loginService = LoginHelper.createService(accessToken);

        Call<UserInfoResult> call = loginService.getUserInfo();
        call.enqueue(new Callback<UserInfoResult>() {
            @Override
            public void onResponse(Call<UserInfoResult> call, Response<UserInfoResult> response) {
                
                // Only a 2xx response goes on to the next step; the profile body is passed on as
                // it is.
                if (response.isSuccessful()) {

                    UserInfoResult result = response.body();

                    getPreviousDataAsync(result);

                } else {
                    // Example: a 401 reply gives the message with Code '401'.
                    dismissWithError(String.format("Erro ao recuperar dados do perfil: Code '%d'", response.code()));
                }
            }

            @Override
            public void onFailure(Call<UserInfoResult> call, Throwable t) {
                dismissWithError(String.format("Erro ao recuperar dados do perfil: '%s'", t.getMessage()));
            }
        });

    }

    @Background
    public void getPreviousDataAsync(UserInfoResult userInfoResult) {
        ConvenioService service = CentralServiceHelper.createService(this, ConvenioService.class);

        // The id from the profile is the key for the stored user record.
        Call<TOUsuario> call = service.getUser(userInfoResult.IdtAdvo);
        call.enqueue(new Callback<TOUsuario>() {
            @Override
            public void onResponse(Call<TOUsuario> call, Response<TOUsuario> response) {

                if(response.isSuccessful()) {

                    TOUsuario result = response.body();

                    // A null body still counts as success: the profile is saved without these
                    // fields.
                    if (result != null) {
                        userInfoResult.IdenUsur = result.IdenUsur;

                        // Email and phone are trimmed and are written only when present, so
                        // earlier values in the profile stay otherwise.
                        if (result.EmalUsur != null)
                            userInfoResult.Email = result.EmalUsur.trim();

                        if (result.TelfUsur != null)
                            userInfoResult.Telefone = result.TelfUsur.trim();

                        userInfoResult.Favorites = result.Favorites;
                    }

                    // Saved before the photo request, so the profile survives even if that request
                    // fails, until dismissWithError clears storage.
                    userInfoResult.save(LoginActivity.this);


                    getPhotoAsync(userInfoResult.IdtAdvo);

                } else {
                    dismissWithError(String.format("Erro ao recuperar dados: Code '%d'", response.code()));
                }
            }

            @Override
            public void onFailure(Call<TOUsuario> call, Throwable t) {
                dismissWithError(String.format("Erro ao recuperar dados: '%s'", t.getMessage()));
            }

        });
    }

    @Background
    public void getPhotoAsync(Integer idtAdvo) {

        CNAService service = CentralServiceHelper.createService(this, CNAService.class);

        Call<TOFoto> call = service.getPhoto(idtAdvo);
        call.enqueue(new Callback<TOFoto>() {
            @Override
            public void onResponse(Call<TOFoto> call, Response<TOFoto> response) {

                if (response.isSuccessful()) {

                    // A null body means the user has no photo; nothing is saved.
                    TOFoto photo = response.body();
                    if (photo != null)
                        photo.save(LoginActivity.this);

                    // Reached for any 2xx reply, with or without a photo.
                    showConfirmPersonalInfoScreen();

                } else {
                    dismissWithError(String.format("Erro ao recuperar dados: Code '%d'", response.code()));
                }
            }

            @Override
            public void onFailure(Call<TOFoto> call, Throwable t) {
                dismissWithError(String.format("Falha ao recuperar dados: %s", t.getMessage()));
            }

        });
    }

    /**
     * Wipes the whole app-named preferences file and the cache, then shows the login again with a
     * new state, or waits for a connection when offline.
     */
    @UiThread
    public void dismissWithError(String errorMessage) {

        //Caso ocorra algum erro volta para a tela inicial
        SharedPreferences sharedPref = LoginActivity.this.getSharedPreferences(Helper.getAppName(this), Context.MODE_PRIVATE);
        sharedPref.edit().clear().apply();

        CacheHelper.clearAll(this);

        progress.dismiss();

        // Caso ocorra um erro reaparece a tela de login
        webv.setVisibility(View.VISIBLE);
        checkConnectionAndLoad();

        Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_LONG).show();
    }

    @UiThread
    public void showConfirmPersonalInfoScreen(){

        progress.dismiss();

        Intent intent = new Intent(LoginActivity.this, ConfirmPersonalInfoActivity_.class);
        // NEW_TASK with CLEAR_TASK makes the confirmation screen the only activity in its task, so
        // Back does not return to the login.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Closes this activity once the next screen has been started.
        finish();
    }
}
