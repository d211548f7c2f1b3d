/*
 * Serializable record that nests a list of TOLocalizacao and carries a boxed HasFile flag that may
 * be null.
 */
package br.org.fenmetor.oabconvenio.to;

import java.io.Serializable;
import java.util.List;

public class TOProduto implements Serializable {
    public Integer IdenProd;
    public String InfoBene;
    public List<TOLocalizacao> Localizacoes;
    public Boolean HasFile;
    public String LinkBene;
}
