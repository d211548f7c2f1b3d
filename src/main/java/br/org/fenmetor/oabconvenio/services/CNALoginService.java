/*
 * Login-server user-info and end-session calls; LoginHelper.createService adds the bearer token.
 */
package br.org.fenmetor.oabconvenio.services;

import br.org.fenmetor.oabconvenio.to.UserInfoResult;

import retrofit2.Call;
import retrofit2.http.GET;

public interface CNALoginService {

    @GET("connect/userinfo")
    Call<UserInfoResult> getUserInfo();

    @GET("connect/endsession")
    Call<Void> logout();

}
