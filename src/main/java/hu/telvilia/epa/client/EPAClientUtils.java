/*
 * Static helpers that forward citizen-certificate checks for key usage and certificate policy to
 * EPA and return its boolean results unchanged.
 */
package hu.telvilia.epa.client;

import hu.telvilia.epa.EPA;

import java.security.cert.X509Certificate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EPAClientUtils
{
    protected static Log LOGGER = LogFactory.getLog(
    "hu.telvilia.epa.client.EPAClientUtils");

    public static boolean CheckKeyUsage(X509Certificate certificate)
    {
        return EPA.CheckKeyUsageInCitizenCertificate(certificate);
    }

    public static boolean CheckCertificatePolicy
        (X509Certificate certificate)
    {
        return EPA.CheckCertificatePolicyInCitizenCertificate(certificate);
    }
}
