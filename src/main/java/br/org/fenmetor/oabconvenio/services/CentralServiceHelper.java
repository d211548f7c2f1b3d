/*
 * Builds Retrofit clients for the central API and attaches bearer tokens obtained with client
 * credentials. createService maps the interface to a scope; given a Context and a known scope it
 * adds an interceptor that reuses or fetches the stored token for that scope, signs each request
 * and retries once after a 401. The token endpoint is reached through a client from the same
 * factory built without a Context, so fetching a token never passes through the interceptor.
 */
package br.org.fenmetor.oabconvenio.services;

import android.content.Context;
import android.util.Pair;

import br.org.fenmetor.oabconvenio.BuildConfig;
import br.org.fenmetor.oabconvenio.to.TokenResult;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CentralServiceHelper {

    public static String API_CONTEXT = "api/";
    public static String GRANT_TYPE = "client_credentials";

    static TokenService _tokenService = null;
    static Gson _gson = null;

    /**
     * Built lazily with no Context, so the token client gets no interceptor and uses
     * SERVICE_SERVER itself as base URL.
     */
    static TokenService getTokenService() {
        if(_tokenService == null)
            _tokenService = createService(TokenService.class);

        return _tokenService;
    }

    static Gson getGson() {
        if(_gson == null)
            _gson = new Gson();

        return _gson;
    }

    /**
     * A stored token is reused until it expires; otherwise a new one is requested synchronously on
     * the calling thread and saved only when the server answers with success.
     */
    private static TokenResult getAccessToken(Context ctx, String scope) throws IOException {

        TokenResult tokenResult = TokenResult.getStoredToken(ctx, scope);

        if(tokenResult == null || tokenResult.isExpired()) {
            TokenService tokenService = getTokenService();

            Call<TokenResult> call = tokenService.getToken(
                    BuildConfig.CLIENT_ID,
                    BuildConfig.CLIENT_SECRET,
                    scope,
                    GRANT_TYPE);

            Response<TokenResult> resultResponse = call.execute();

            if (resultResponse.isSuccessful()) {

                tokenResult = resultResponse.body();

                // The expiry is local time now plus ExpiresIn seconds, so 3600 gives one hour
                // after this call.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.SECOND, tokenResult.ExpiresIn);
                tokenResult.ExpireDate = calendar.getTime();

                tokenResult.saveToken(ctx, scope);
            }
        }

        return tokenResult;
    }

    /**
     * Any interface other than these three maps to an empty scope, which createService treats as
     * needing no token.
     */
    private static String getScope(Class classType) {
        String scope = "";

        if(classType == CNAService.class) {
            scope = "cna";
        }
        else if(classType == ConvenioService.class) {
            scope = "convenio";
        }
        else if(classType == GCMService.class) {
            scope = "gcm";
        }

        return scope;
    }

    private static <T> T createService(Class<T> classType) {
        return createService(null, classType);
    }

    public static <T> T createService(final Context context, Class<T> classType) {

        // JSON dates are read and written with this pattern, which carries no time zone.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .readTimeout(1, TimeUnit.MINUTES)
                .connectTimeout(1, TimeUnit.MINUTES);

        final String scope = getScope(classType);
        String baseUrl;

        if(!(context == null || scope.length() == 0)) {

            builder.addInterceptor(new Interceptor() {
                @Override
                public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                    okhttp3.Response response = null;

                    // On 401 the stored token is dropped and the request is retried once with a new one
                    for (int i = 0; i < 2; i++) {
                        Pair<TokenResult, okhttp3.Response> pair = getResponse(chain.request(), context, scope, chain);

                        // Null means no token could be had. The result is then a failure on the
                        // first pass, or the earlier 401 response on the retry.
                        if(pair == null)
                            break;

                        TokenResult token = pair.first;
                        // The earlier 401 is let go once the retry has its own answer.
                        if (response != null)
                            response.close();
                        response = pair.second;

                        // Removing the token makes the next pass request a new one; after a 401 on
                        // the second pass the token is removed again and that 401 response is
                        // returned as is.
                        if (response.code() == 401)
                            token.removeToken(context, scope);
                        else
                            break;
                    }

                    if (response == null)
                        throw new IOException("Token de acesso indisponível");

                    return response;
                }
            });

            // For ConvenioService this gives SERVICE_SERVER followed by api/convenio/; since
            // SERVICE_SERVER is also used alone as a Retrofit base URL, it has to end with a
            // slash.
            baseUrl = String.format("%s%s%s/", BuildConfig.SERVICE_SERVER, API_CONTEXT, scope);

        } else {
            baseUrl = BuildConfig.SERVICE_SERVER;
        }

        Retrofit client = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(builder.build())
                .build();

        return client.create(classType);
    }

    /**
     * Returns null when no token is available; otherwise sends the request with a Bearer
     * Authorization header and an Android User-Agent, and pairs the token with the response so the
     * caller can drop that token on a 401.
     */
    static Pair<TokenResult, okhttp3.Response> getResponse(Request request, Context context, String scope, Interceptor.Chain chain) throws IOException {

        try {

            TokenResult token = getAccessToken(context, scope);

            if(token == null)
                return null;

            Request authorized = request.newBuilder()
                    .header("Authorization", String.format("Bearer %s", token.AccessToken))
                    .header("User-Agent", "Android")
                    .build();

            okhttp3.Response response = chain.proceed(authorized);

            return new Pair<>(token, response);

        } catch (IOException e) {
            throw e;
        }
    }

}
