/*
 * Serializable payload holding offer and image ids, Title, Message, DescParc text and an Integer
 * Icon.
 */
package br.org.fenmetor.oabconvenio.to;

import java.io.Serializable;

public class TOPushNews implements Serializable {
    public Integer IdenOfer;
    public Integer IdenOferImag;
    public String Title;
    public String Message;
    public String DescParc; // parceiro
    public Integer Icon;
}
