/*
 * Retrofit endpoints of the offers API, resolved under api/convenio/ with a convenio-scope bearer
 * token when CentralServiceHelper.createService builds them with a Context. The listing, category,
 * state and single-offer GETs send Cache-Control: max-age=300, letting an HTTP cache answer with a
 * response up to 300 seconds old; the user lookups and all POSTs don't send it.
 */
package br.org.fenmetor.oabconvenio.services;

import br.org.fenmetor.oabconvenio.to.TOCategoria;
import br.org.fenmetor.oabconvenio.to.TOOferta;
import br.org.fenmetor.oabconvenio.to.TOOfferCard;
import br.org.fenmetor.oabconvenio.to.TOUf;
import br.org.fenmetor.oabconvenio.to.TOUsuario;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ConvenioService {

    /**
     * Unlike the other lists this pages by page number; take and page are bytes, so each lies
     * between -128 and 127, and the distance is a short, at most 32767 meters.
     */
    @Headers("Cache-Control: max-age=300")
    @GET("mobi-offers-distance")
    Call<List<TOOfferCard>> listOffersByDistance(@Query("take") byte take,
                                                   @Query("page") byte page,
                                                   @Query("latitude") double latitude,
                                                   @Query("longitude") double longitude,
                                                   @Query("distanceInMeters") short distance);

    /**
     * The take and skip pairs here and below page by offset: take 10 with skip 20 asks for the
     * third page of ten.
     */
    @Headers("Cache-Control: max-age=300")
    @GET("featured-offers")
    Call<List<TOOfferCard>> listFeaturedOffers(@Query("take") int take,
                                                 @Query("skip") int skip);

    @Headers("Cache-Control: max-age=300")
    @GET("featured-offers-uf")
    Call<List<TOOfferCard>> listFeaturedOffersByCity(@Query("take") int take,
                                                       @Query("skip") int skip,
                                                       @Query("siglUf") String siglUf);

    @Headers("Cache-Control: max-age=300")
    @GET("search-offer")
    Call<List<TOOfferCard>> searchOffer(@Query("take") int take,
                                          @Query("skip") int skip,
                                          @Query("text") String text);

    @Headers("Cache-Control: max-age=300")
    @GET("new-offers")
    Call<List<TOOfferCard>> listNewOffers(@Query("take") int take,
                                            @Query("skip") int skip);

    @Headers("Cache-Control: max-age=300")
    @GET("new-offers-uf")
    Call<List<TOOfferCard>> listNewOffersByCity(@Query("take") int take,
                                                  @Query("skip") int skip,
                                                  @Query("siglUf") String siglUf);

    /**
     * All chosen categories travel in one categories string.
     */
    @Headers("Cache-Control: max-age=300")
    @GET("offers-category")
    Call<List<TOOfferCard>> listOffersByCategory(@Query("take") int take,
                                                   @Query("skip") int skip,
                                                   @Query("categories") String categories);

    @Headers("Cache-Control: max-age=300")
    @GET("categories-used")
    Call<List<TOCategoria>> listCategoriesUsed();

    @Headers("Cache-Control: max-age=300")
    @GET("ufs-with-offer")
    Call<List<TOUf>> listUfsWithOffer();

    @GET("user-adv")
    Call<TOUsuario> getUser(@Query("idtAdvo") int idtAdvo);

    /**
     * Retrofit leaves out a form field whose value is null, so a null Integer or String here sends
     * no such field at all.
     */
    @FormUrlEncoded
    @POST("update-personal-data-adv")
    Call<Void> updatePersonalData(@Field("IdtAdvo") Integer idtAdvo,
                                    @Field("Email") String email,
                                    @Field("Telefone") String telefone);

    /**
     * withImageTypes goes out as one query string, exactly as the caller forms it.
     */
    @Headers("Cache-Control: max-age=300")
    @GET("mobi-offer")
    Call<TOOferta> getOffer(@Query("idenOfer") int idenOfer,
                              @Query("withImageTypes") String withImageTypes);

    @GET("offer-by-user")
    Call<List<TOOfferCard>> listOffersByUser(@Query("idenUsur") int idenUsur);

    @GET("offer-ids-by-user")
    Call<List<Integer>> listOfferIdsByUser(@Query("idenUsur") int idenUsur);

    /**
     * These POSTs return no body, hence Call<Void>; success shows only in the response status.
     */
    @FormUrlEncoded
    @POST("add-access-offer")
    Call<Void> addAccessOffer(@Field("IdenOfer") Integer idenOfer,
                                @Field("IdenUsur") Integer idenUsur);

    /**
     * add-user-offer and del-user-offer take the same four fields and differ only in path.
     */
    @FormUrlEncoded
    @POST("add-user-offer")
    Call<Void> addUserOffer(@Field("IdenOfer") Integer idenOfer,
                              @Field("IdenUsur") Integer idenUsur,
                              @Field("CPF") String CPF,
                              @Field("BundApli") String BundApli);

    @FormUrlEncoded
    @POST("del-user-offer")
    Call<Void> delUserOffer(@Field("IdenOfer") Integer idenOfer,
                              @Field("IdenUsur") Integer idenUsur,
                              @Field("CPF") String CPF,
                              @Field("BundApli") String BundApli);
}
