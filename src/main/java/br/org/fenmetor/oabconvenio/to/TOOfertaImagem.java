/*
 * Serializable image record with three type constants for TipoImag and a helper that builds an
 * image URL from an id.
 */
package br.org.fenmetor.oabconvenio.to;

import br.org.fenmetor.oabconvenio.BuildConfig;
import br.org.fenmetor.oabconvenio.services.CentralServiceHelper;

import java.io.Serializable;

public class TOOfertaImagem implements Serializable {
    public Integer IdenOferImag;
    public static final String TIPO_CAPA_THUMB = "thho";
    public static final String TIPO_INTERNA = "inte";
    public static final String TIPO_DESTAQUE = "dest";

    public String TipoImag;
    public String ImagOfer;

    /**
     * Joins SERVICE_SERVER, API_CONTEXT and the query path, so for id 42 the result ends in
     * "convenio/img?idenOferImag=42"; a null id becomes the text "null".
     */
    public static String getImageUrl(Integer idenOferImag){
        return String.format("%s%sconvenio/img?idenOferImag=%s",
                BuildConfig.SERVICE_SERVER,
                CentralServiceHelper.API_CONTEXT,
                idenOferImag);
    }

}
