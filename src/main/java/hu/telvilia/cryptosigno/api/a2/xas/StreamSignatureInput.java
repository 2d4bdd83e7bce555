package hu.telvilia.cryptosigno.api.a2.xas;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.xml.security.signature.XMLSignatureInput;

/**
 * Octet-stream input of a Reference, read from a stream or from a file.
 */
public class StreamSignatureInput extends XMLSignatureInput {

    public StreamSignatureInput(InputStream in) {
        super(in);
    }

    /** Reads the whole file; its URI becomes the source URI. */
    public StreamSignatureInput(File file) throws IOException {
        super(Files.readAllBytes(file.toPath()));
        setSourceURI(file.toURI().toString());
    }
}
