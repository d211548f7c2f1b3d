/*
 * Serializable record pairing a Short IdenParc with a String NomeParc.
 */
package br.org.fenmetor.oabconvenio.to;

import java.io.Serializable;

public class TOParceiro implements Serializable {
    public Short IdenParc;
    public String NomeParc;
}
