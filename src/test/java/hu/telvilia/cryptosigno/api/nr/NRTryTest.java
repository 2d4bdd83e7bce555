package hu.telvilia.cryptosigno.api.nr;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.nr.xml.IdGenerator;
import hu.telvilia.cryptosigno.api.nr.xml.eanr.TokenListType;
import hu.telvilia.cryptosigno.api.nr.xml.objects.*;

import java.io.*;
import java.util.*;
import javax.xml.parsers.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.*;

public class NRTryTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test public void tryit() throws Exception {
        NRTestKeys keys = new NRTestKeys(dir.getRoot(), "CN=Test Signer, OU=Unit, O=Org, C=HU");
        SignedTokenProperties stp = new SignedTokenProperties(new StoragePetition(new RegistryId(keys.certificate, "R-1")), "INPUT");
        stp.setSubject(new EntityData(keys.certificate));
        stp.setProducedAt(new Date());
        List l = new ArrayList(); l.add(new Token(stp, null, null, 1, "NRO - non repudiation of origin", "OK"));
        TokenListType tlt = new TokenListType(l, keys.signer());
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance(); f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().newDocument();
        doc.appendChild(tlt.createElement(doc, new IdGenerator("_x")));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Util.WriteTo(doc, bos, true);
        System.out.println(bos.toString("UTF-8"));
        Document back = Util.ReadDocumentFrom(new ByteArrayInputStream(bos.toByteArray()));
        TokenListType t2 = new TokenListType(back.getDocumentElement(), "NRTokens.xml");
        t2.setTokenSigner(keys.signer());
        System.out.println("RESULT " + t2.verifySignatureAt(0).getResult()+" "+t2.verifySignatureAt(0).getInvalidInfo()+" "+Arrays.toString(t2.verifySignatureAt(0).getExceptions()));
    }
}
