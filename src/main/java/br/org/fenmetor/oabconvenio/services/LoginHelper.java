/*
 * Talks to the login server in three ways: it builds the OpenID Connect authorize URL with
 * caller-given state and nonce, it runs single GET requests with a bearer token on an AsyncTask
 * and hands the raw body to a LoginListener, and it makes CNALoginService Retrofit clients that
 * add a fixed bearer token. Each URL is LOGIN_SERVER_URL, a slash and a relative path.
 */
package br.org.fenmetor.oabconvenio.services;

import android.os.AsyncTask;
import android.util.Log;

import br.org.fenmetor.oabconvenio.BuildConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LoginHelper {

    public static String AUTH_URL = "connect/authorize/";
    public static String LOGOUT_URL = "connect/endsession/";
    public static String USER_INFO_URL = "connect/userinfo/";

    public static String CLIENT_ID = "clubedeservicos";
    public static String RESPONSE_TYPE = "id_token token";
    public static String SCOPE = "openid profile";
    public static String REDIRECT_URI = "oauth://callback";
    public static String RESPONSE_MODE = "";
    public static String ACR_VALUES = "tenant:clubedeservicos";

    /**
     * Parameters go in a fixed order; RESPONSE_MODE is empty, so response_mode appears with no
     * value.
     */
    public static String buildAuthUrl(String state, String nonce) {
       return String.format("%s/%s?client_id=%s&response_type=%s&scope=%s&redirect_uri=%s&response_mode=%s&acr_values=%s&state=%s&nonce=%s",
                        BuildConfig.LOGIN_SERVER_URL,
                        AUTH_URL,
                        CLIENT_ID,
                        RESPONSE_TYPE,
                        SCOPE,
                        REDIRECT_URI,
                        RESPONSE_MODE,
                        ACR_VALUES,
                        state,
                        nonce);
    }

    /**
     * AsyncAPI is an inner class and needs an enclosing instance, so a throwaway LoginHelper is
     * made for each call.
     */
    public static void logoutUser(String access_token, LoginListener listener) {
        LoginHelper auth = new LoginHelper();
        auth.logoutUserOuter(access_token, listener);
    }

    private void logoutUserOuter(String access_token, LoginListener listener) {
        AsyncAPI api = new AsyncAPI(listener);
        // The URL must come first and the token second, since doInBackground reads them by
        // position.
        api.execute(String.format("%s/%s", BuildConfig.LOGIN_SERVER_URL, LOGOUT_URL), access_token);
    }

    public static void getUserInfo(String access_token, LoginListener listener) {
        LoginHelper auth = new LoginHelper();
        auth.getUserInfoOuter(access_token, listener);
    }

    private void getUserInfoOuter(String access_token, LoginListener listener) {
        AsyncAPI api = new AsyncAPI(listener);
        api.execute(String.format("%s/%s", BuildConfig.LOGIN_SERVER_URL, USER_INFO_URL), access_token);
    }

    public static String getLogoutUrl() {
        return String.format("%s/%s", BuildConfig.LOGIN_SERVER_URL, LOGOUT_URL);
    }

    public class AsyncAPI extends AsyncTask<String, Void, String> {

        LoginListener listener;
        String url;
        String token;

        public AsyncAPI(LoginListener listener) {
            this.listener = listener;
        }

        /**
         * Runs off the main thread; a missing second argument throws
         * ArrayIndexOutOfBoundsException here.
         */
        @Override
        protected String doInBackground(String... urls) {
            url = urls[0];
            token = urls[1];

            return GET(url);
        }

        // onPostExecute hands the result of the AsyncTask to the listener.
        @Override
        protected void onPostExecute(String result) {
            if (listener != null)
                listener.oauthCallback(url, result);
        }

        /**
         * Returns the body on success; on any exception, including the IOException
         * HttpURLConnection raises for an error status such as 401, it logs and returns an empty
         * string.
         */
        public String GET(String url){
            InputStream inputStream = null;
            String result = "";
            HttpURLConnection conn = null;
            try {

                URL uri = new URL(url);

                conn = (HttpURLConnection )uri.openConnection();

                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", String.format("Bearer %s", token));
                conn.connect();

                // receive response as inputStream
                inputStream = conn.getInputStream();

                // convert inputstream to string
                if(inputStream != null)
                    result = convertInputStreamToString(inputStream);
                else
                    result = "Did not work!";

            } catch (Exception e) {
                Log.d("InputStream", e.getLocalizedMessage());
            } finally {
                // Also closes the stream, on success and on failure.
                if (conn != null)
                    conn.disconnect();
            }

            return result;
        }

        /**
         * Line terminators are dropped while joining, so a multi-line body comes back as one line;
         * bytes are decoded with the platform default charset.
         */
        private String convertInputStreamToString(InputStream inputStream) throws IOException{
            BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
            String line = "";
            String result = "";
            while((line = bufferedReader.readLine()) != null)
                result += line;

            inputStream.close();
            return result;

        }
    }

    /**
     * The token is fixed when the client is built; nothing here renews it on a 401, and no
     * timeouts are set beyond OkHttp's defaults.
     */
    public static CNALoginService createService(final String accessToken) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {

                Request original = chain.request();

                Request request = original.newBuilder()
                        .header("Authorization", String.format("Bearer %s", accessToken))
                        .header("User-Agent", "Android")
                        .build();

                return chain.proceed(request);
            }
        });

        // The added slash meets Retrofit's rule that a base URL ends with a slash, so the
        // interface paths resolve under the server URL.
        Retrofit client = new Retrofit.Builder()
                .baseUrl(String.format("%s/", BuildConfig.LOGIN_SERVER_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .client(builder.build())
                .build();

        return client.create(CNALoginService.class);
    }
}
