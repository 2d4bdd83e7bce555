/*
 * Minimal registry contract that returns every entry through getAll, or all entries wrapped as a
 * CertStore with the same checked exceptions as CertStore.getInstance.
 */
package hu.telvilia.cryptosigno.api;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStore;
import java.util.Collection;

public interface CertificateRegistry
{




    public Collection
    getAll();




    public CertStore
    createCertStore()
    throws NoSuchAlgorithmException,
           InvalidAlgorithmParameterException;
}
