/*
 * Serializable compact offer record carrying partner and category names and a list of Place
 * coordinates.
 */
package br.org.fenmetor.oabconvenio.to;

import java.io.Serializable;
import java.util.List;

public class TOOfferCard implements Serializable {
    public Integer IdenOfer;
    public Integer IdenOferImag;
    public String DescBrev; //Chamada do anúncio
    public String DescBrevFriendly; //mensagem básica para compartilhamento
    public String NomeParc;
    public Integer IdenCate;
    public String NomeCate;
    public List<Place> Places;
    /**
     * Place is a non-static inner class, so each instance refers to an enclosing TOOfferCard; its
     * coordinates are Strings, not Doubles.
     */
    public class Place implements Serializable {
        public String Latitude;
        public String Longitude;
    }
}
