package telvilia.cert;

/**
 * A party that has a signature placed for it by the signing service (the server-side signer of
 * telvilia.sig.smime.SignedDataContentInfo.addServerSigner). Its class name is sent to the
 * service, and its signer type tells a human signer (who signs with his own key, through
 * addSigner) from a server-side one (see CERT_.IsHumanSigner).
 */
public interface SignaturePlacer
{
    public int getSignerType();
}
