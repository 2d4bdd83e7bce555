package hu.telvilia.cryptosigno.api.a2.xml.objects;

/**
 * A data object that may carry a CommitmentTypeIndication.
 */
public interface WithCommitmentTypeIndication
{
    public CommitmentTypeIndication getCommitmentTypeIndication();
}
