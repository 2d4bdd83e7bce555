package hu.telvilia.cryptosigno.api.a2.xml.objects;

/**
 * A data object that may carry a DataObjectFormat.
 */
public interface WithDataObjectFormat
{
    public DataObjectFormat getDataObjectFormat();
}
