package hu.telvilia.cryptosigno.api.nr.xml.objects;

/**
 * A purpose of the Notification kind; it stands in the Notification element of the signed token properties.
 */
public abstract class Notification extends Purpose {

    public String getKindLocalName() {
        return TAG_Notification;
    }
}
