package hu.telvilia.cryptosigno.api.nr.xml.objects;

/**
 * A purpose of the Affirmation kind; it stands in the Affirmation element of the signed token properties.
 */
public abstract class Affirmation extends Purpose {

    public String getKindLocalName() {
        return TAG_Affirmation;
    }
}
