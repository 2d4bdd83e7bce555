package hu.telvilia.jce.provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Provider;
import java.security.Security;
import java.util.Iterator;
import java.util.Map;

/**
 * The program's JCE provider, registered under the name "TelviliaCryptoProvider". It offers the
 * algorithms of the BouncyCastle provider (certificate and CRL factories, signatures by name
 * and by OID with their "Alg.Alias.Signature.*" entries, ciphers, digests, key stores such as
 * PKCS12, certificate path building and validation) under its own name.
 */
public class TelviliaCryptoProvider
    extends Provider
{
    private static final String PROVIDER_NAME = "TelviliaCryptoProvider";

    public TelviliaCryptoProvider()
    {
        super(PROVIDER_NAME, 1.46, "Telvilia Crypto Provider (BouncyCastle 1.46 algorithms)");

        Provider bc = new BouncyCastleProvider();
        for (Iterator it = bc.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry)it.next();
            String key = (String)e.getKey();
            if (!key.startsWith("Provider."))
            {
                put(key, e.getValue());
            }
        }

        // The algorithm classes (certificate path builder and validator among them) look up
        // their helpers under the BouncyCastle provider's own name, so it must be installed too.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
        {
            Security.addProvider(bc);
        }
    }
}
