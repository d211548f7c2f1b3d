/*
 * Posts the device registration to add-device as a form with the five fields as named; through
 * CentralServiceHelper it resolves under api/gcm/ with a gcm-scope token.
 */
package br.org.fenmetor.oabconvenio.services;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface GCMService {

    @FormUrlEncoded
    @POST("add-device")
    Call<Void> addDevice(@Field("BundApli") String BundApli,
                         @Field("SiOpBund") String SiOpBund,
                         @Field("ToknDisp") String ToknDisp,
                         @Field("PropDisp") String PropDisp,
                         @Field("CanaDisp") String CanaDisp);
}
