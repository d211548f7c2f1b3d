/*
 * Serializable record whose fields are all boxed or String, so any of them may be null; Latitude
 * and Longitude are Doubles here.
 */
package br.org.fenmetor.oabconvenio.to;

import java.io.Serializable;

public class TOLocalizacao implements Serializable {
    public Integer IdenLoca;
    public Integer CodiCidd;
    public String NumrTele;
    public String NomeCidd;
    public String DescLoca;
    public String LogrLoca;
    public String BairLoca;
    public Double Latitude;
    public Double Longitude;
}
