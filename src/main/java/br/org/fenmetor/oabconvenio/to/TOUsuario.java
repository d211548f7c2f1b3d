/*
 * Serializable user record; DataUltiAces is a java.util.Date and Favorites is a list of Integer
 * values, and both may be null.
 */
package br.org.fenmetor.oabconvenio.to;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class TOUsuario implements Serializable {
    public Integer IdenUsur;
    public String TipoUsur;
    public String EmalUsur;
    public String TelfUsur;
    public Date DataUltiAces;

    public List<Integer> Favorites;

    public Integer IdenMembro;
    public Integer IdtAdvo;
}
