package hu.telvilia.cryptosigno.api.a2.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Az XML állományok beolvasását/létrehozását megvalósító osztály.
 */
public interface XMLDocumentHandler {

    /**
     * Az XML dokumentum beolvasása.
     *
     * @param is a dokumentum tartalmát tartalmazó {@code InputStream}
     * @return a beolvasott {@code Document}
     * @throws ParserConfigurationException hiba a dokumentum beolvasásakor
     * @throws org.xml.sax.SAXException
     * @throws javax.xml.transform.TransformerException
     * @throws java.io.IOException
     */
    public Document readDocument(final InputStream is) throws ParserConfigurationException, SAXException, TransformerException, IOException;

    /**
     * Az XML dokumentum létrehozása.
     *
     * @return az új {@code Document}
     * @throws ParserConfigurationException hiba a dokumentum létrehozása közben
     */
    public Document newDocument() throws ParserConfigurationException;
}
