/*
 * Creates DOM documents in two ways. readDocument parses an input stream with a new
 * namespace-aware, non-validating builder that is told not to fetch external entities or external
 * DTDs. newDocument returns an empty document from a similarly configured builder. Problems found
 * while parsing go to the nested IgnoreAllErrorHandler, whose two static flags are shared by every
 * instance and decide whether each warning, error or fatal error is logged through LOGGER and
 * whether it is rethrown out of parse.
 */
package hu.telvilia.cryptosigno.api.a2.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Az XML állományok beolvasását/létrehozását megvalósító osztály. Az {@code XMLDocumentHandler}
 * interfészt valósítja meg.
 */
public class DefaultXMLDocumentHandler implements XMLDocumentHandler {

    /**
     * Static so that the static nested handler, which has no logger of its own, can write to it.
     */
    protected static Log LOGGER=LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.xml.XMLDocumentReader");

    public Document readDocument(InputStream is) throws ParserConfigurationException, SAXException, TransformerException, IOException {
        DocumentBuilderFactory dbf=null;
        DocumentBuilder db=null;
        Document doc=null;
        dbf=DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setValidating(false);
        dbf.setAttribute("http://xml.org/sax/features/namespaces", Boolean.TRUE);
        // external entities and DTDs are not resolved
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // This feature name is recognised by Xerces-based parsers; if the factory cannot support a
        // feature, setFeature throws ParserConfigurationException, which readDocument passes to
        // its caller rather than parsing without the setting.
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        db=dbf.newDocumentBuilder();
        // parse errors are ignored unless IgnoreAllErrorHandler is configured otherwise
        db.setErrorHandler(new IgnoreAllErrorHandler());
        // A fresh factory and builder are made on every call, so no builder is shared between
        // callers or threads.
        doc=db.parse(is);
        return doc;
    }

    /**
     * Az új dokumentum létrehozása.
     *
     * @return az új {@code Document}
     * @throws ParserConfigurationException
     */
    public Document newDocument() throws ParserConfigurationException {
        Document doc = null;
        DocumentBuilderFactory dbf = null;
        DocumentBuilder db = null;
        dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setValidating(false);
        db = dbf.newDocumentBuilder();
        // The document has no root element yet; the caller must create and append one.
        doc = db.newDocument();
        return doc;
    }

    public static class IgnoreAllErrorHandler implements ErrorHandler {

        /**
         * Both flags are static, so a setter call changes every handler, including ones already
         * attached to builders; with both false, all three callbacks return quietly and parsing
         * goes on as far as the parser allows.
         */
        protected static boolean LOG_EXCEPTIONS = false;
        protected static boolean THROW_EXCEPTIONS = false;

        public static void SetLogExceptions(boolean b) {
            LOG_EXCEPTIONS = b;
        }

        public static void SetThrowExceptions(boolean b) {
            THROW_EXCEPTIONS = b;
        }

        public IgnoreAllErrorHandler() {
        }

        public void warning(SAXParseException exception) throws org.xml.sax.SAXException {
            if (LOG_EXCEPTIONS) {
                LOGGER.warn("SAX warning", exception);
            }
            if (THROW_EXCEPTIONS) {
                throw exception;
            }
        }

        public void error(SAXParseException exception) throws org.xml.sax.SAXException {
            if (LOG_EXCEPTIONS) {
                LOGGER.error("SAX error", exception);
            }
            if (THROW_EXCEPTIONS) {
                throw exception;
            }
        }

        public void fatalError(SAXParseException exception) throws org.xml.sax.SAXException {
            if (LOG_EXCEPTIONS) {
                LOGGER.error("SAX fatal error", exception);
            }
            if (THROW_EXCEPTIONS) {
                throw exception;
            }
        }
    }
}
