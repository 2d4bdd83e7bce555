package hu.telvilia.cryptosigno.api.a2.xml.objects;

/**
 * A data object that may be covered by the data objects time stamp.
 */
public interface WithDataObjectsTimeStamp
{
    public boolean getIncludeInDataObjectsTimeStamp();
}
