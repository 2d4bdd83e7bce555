package telvilia.bale.pkcs11.crypto;

import java.util.Properties;

/**
 * An alias for the {@link telvilia.bale.pkcs11.crypto.Pkcs11Provider Pkcs11Provider} class
 * to make it possible to add multiple instances of the PKCS11 provider. 
 */
public class Pkcs11Provider2 extends Pkcs11Provider
{

    /**
     * Constructor
     * @throws Pkcs11ProviderException if the provider cannot be instantiated.
     */
    public Pkcs11Provider2() throws Pkcs11ProviderException
    {
        // This adds no behaviour of its own; the separate class only gives another provider
        // instance its own type.
        super();
    }

    /**
     * Constructor
     * @param prop the provider configuration Properties
     * @throws Pkcs11ProviderException if the provider cannot be instantiated.
     */
    public Pkcs11Provider2(Properties prop) throws Pkcs11ProviderException
    {
        // The configuration is passed to Pkcs11Provider unchanged, with no defaults applied here.
        super(prop);
    }


}
