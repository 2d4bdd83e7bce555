/*
 * Contract for producing DigesterOutputStream instances, either by default or for a given
 * signature method string.
 */
package hu.telvilia.cryptosigno.api.a2.xml.objects;

import java.security.GeneralSecurityException;

public interface Digester
{
    public DigesterOutputStream createDigesterOutputStream()
    throws GeneralSecurityException;
   
    public DigesterOutputStream createDigesterOutputStream(String signatureMethod)
    throws GeneralSecurityException;
}
