package telvilia.bale.pkcs11.crypto;

import java.util.Properties;

/**
 * An alias for the {@link telvilia.bale.pkcs11.crypto.Pkcs11Provider Pkcs11Provider} class
 * to make it possible to add multiple instances of the PKCS11 provider.
 */
public class Pkcs11Provider5 extends Pkcs11Provider
{

    /**
     * Constructor.
     * @throws Pkcs11ProviderException
     */
    public Pkcs11Provider5() throws Pkcs11ProviderException
    {
        // This adds no behaviour; it exists only as another class name for an extra provider
        // instance.
        super();
    }

    public Pkcs11Provider5(Properties prop) throws Pkcs11ProviderException
    {
        // The configuration Properties go straight to Pkcs11Provider.
        super(prop);
    }


}
