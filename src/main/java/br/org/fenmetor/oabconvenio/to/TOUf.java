/*
 * Serializable record pairing a SiglUF string with a NomeUF string.
 */
package br.org.fenmetor.oabconvenio.to;

import java.io.Serializable;

public class TOUf implements Serializable {
    public String SiglUF;
    public String NomeUF;
}
