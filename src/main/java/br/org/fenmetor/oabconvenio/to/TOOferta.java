/*
 * Serializable offer record that nests a TOParceiro plus lists of TOOfertaImagem and TOProduto;
 * every nested type is Serializable too, so the whole graph serializes together.
 */
package br.org.fenmetor.oabconvenio.to;

import java.io.Serializable;
import java.util.List;

public class TOOferta implements Serializable {
    public Integer IdenOfer;
    public Integer IdenOferImagInternalCover;
    public String DescBrev; //Chamada do anúncio
    public String DescBrevFriendly; //mensagem básica para compartilhamento
    public TOParceiro Parceiro;
    public String InfoGerl;
    public String Obse;
    public List<TOOfertaImagem> Imagens;
    public List<TOProduto> Produtos;
}
