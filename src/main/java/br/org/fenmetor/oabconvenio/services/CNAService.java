/*
 * Fetches a TOFoto by numeric id, sent as the id query parameter.
 */
package br.org.fenmetor.oabconvenio.services;

import br.org.fenmetor.oabconvenio.to.TOFoto;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface CNAService {

    @GET("photo")
    Call<TOFoto> getPhoto(@Query("id") int id);

}
