package hu.telvilia.cryptosigno.api.a2.xas;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.utils.ElementProxy;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Initializes the XML Security library (algorithms, transforms, resolvers, prefixes). The
 * library loads its own configuration once per class loader; of a configuration handed over
 * here (the format of the library's config.xml) the namespace prefix mappings are applied on top
 * of it.
 */
public class XasResetter {

    private static final String CONF_NS = "http://www.xmlsecurity.org/NS/#configuration";

    private static boolean initialized = false;

    private XasResetter() {
    }

    /** Initializes the library if it is not yet, then applies the prefixes of config (may be null). */
    public static synchronized void initialize(InputStream config) throws Exception {
        if (!Init.isInitialized()) {
            Init.init();
        }
        if (config != null) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().parse(config);
            NodeList mappings = doc.getElementsByTagNameNS(CONF_NS, "PrefixMapping");
            for (int i = 0; i < mappings.getLength(); i++) {
                Element m = (Element) mappings.item(i);
                String ns = m.getAttributeNS(null, "namespace");
                String prefix = m.getAttributeNS(null, "prefix");
                if (!prefix.equals(ElementProxy.getDefaultPrefix(ns))) {
                    ElementProxy.setDefaultPrefix(ns, prefix);
                }
            }
        }
        initialized = true;
    }

    /** Forgets the earlier initialization, then initializes again with config. */
    public static synchronized void reset(InputStream config) throws Exception {
        reset();
        initialize(config);
    }

    /** Forgets the earlier initialization; the next initialize runs again. */
    public static synchronized void reset() {
        initialized = false;
    }

    public static synchronized boolean isInitialized() {
        return initialized && Init.isInitialized();
    }
}
