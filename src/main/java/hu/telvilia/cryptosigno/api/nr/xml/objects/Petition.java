package hu.telvilia.cryptosigno.api.nr.xml.objects;

/**
 * A purpose of the Petition kind; it stands in the Petition element of the signed token properties.
 */
public abstract class Petition extends Purpose {

    public String getKindLocalName() {
        return TAG_Petition;
    }
}
