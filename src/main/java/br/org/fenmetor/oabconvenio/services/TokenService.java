/*
 * Asks for an access token by posting client id, secret, scope and grant type as a form and
 * requesting JSON; CentralServiceHelper calls it through a client without the token interceptor.
 */
package br.org.fenmetor.oabconvenio.services;

import br.org.fenmetor.oabconvenio.to.TokenResult;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface TokenService {

    @FormUrlEncoded
    @POST("connect/token/")
    @Headers({"Accept: application/json"})
    Call<TokenResult> getToken(@Field("client_id") String clientId,
                               @Field("client_secret") String clientSecret,
                               @Field("scope") String scope,
                               @Field("grant_type") String grantType);
}
