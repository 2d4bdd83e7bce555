package hu.telvilia.cryptosigno.app.common.nr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.telvilia.cryptosigno.api.ApiException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.XMLConstants;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.a2.xml.objects.Identifier;
import hu.telvilia.cryptosigno.api.a2.xml.objects.InsideToBeSignedInfo;
import hu.telvilia.cryptosigno.api.a2.xml.objects.ObjectIdentifier;
import hu.telvilia.cryptosigno.api.nr.NRTestAccess;
import hu.telvilia.cryptosigno.api.nr.NRTokenSigner;
import hu.telvilia.cryptosigno.api.nr.xml.eanr.TokenListType;
import hu.telvilia.cryptosigno.api.nr.xml.objects.ExpirationInformation;
import hu.telvilia.cryptosigno.api.nr.xml.objects.Forwarding;
import hu.telvilia.cryptosigno.api.nr.xml.objects.MusterRoll;
import hu.telvilia.cryptosigno.api.nr.xml.objects.RegistryId;
import hu.telvilia.cryptosigno.api.nr.xml.objects.RetrievalPetition;
import hu.telvilia.cryptosigno.api.nr.xml.objects.RolloutAffirmation;
import hu.telvilia.cryptosigno.api.nr.xml.objects.Token;
import hu.telvilia.cryptosigno.api.nr.xml.objects.ValidityPeriodNotification;
import hu.telvilia.cryptosigno.app.common.AbstractOperation;
import hu.telvilia.cryptosigno.app.common.InputDataItem;
import hu.telvilia.cryptosigno.app.common.OperationCallback;
import hu.telvilia.cryptosigno.app.common.signing.SigningOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each non-repudiation token that app.common.nr offers, signed with a test key and read back with
 * NRExaminer; a changed token is refused.
 */
public class NROperationsTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    static NRTestAccess owner;
    static NRTestAccess receiver;
    static final OperationCallback CALLBACK = new OperationCallback() {
        public void callback(AbstractOperation operation) {
        }
    };

    @BeforeClass
    public static void keys() throws Exception {
        owner = new NRTestAccess(dir.getRoot(), "CN=Data Owner, OU=Archive, O=Owner Org, C=HU");
        receiver = new NRTestAccess(dir.getRoot(), "CN=Receiver, O=Receiver Org, C=HU");
    }

    /** PolicyIndication, Subject and RequestForReply, which every operation asks for. */
    static <T extends NRInput> T common(T input, NRTestAccess party) {
        input.put(new InputDataItem("SignedTokenProperties", "PolicyIndication", new ObjectIdentifier(new Identifier("urn:oid:1.3.6.1.4.1.99999.1"))));
        input.put(new InputDataItem("SignedTokenProperties", "Subject", party.certificate()));
        input.put(new InputDataItem("SignedTokenProperties", "RequestForReply", new Forwarding("HTTPS", "agent", "1.0")));
        return input;
    }

    /** Runs the operation into a file, and reads the file back. */
    static Document run(NRProduceOperation operation, NRTestAccess signer, String name) throws Exception {
        operation.setTokenSigner(signer.signer());
        operation.setWorkingFolder(dir.getRoot());
        operation.setOutputFileName(name);
        Object result = operation.performOperationOnThisThread();
        if (result instanceof Exception) {
            throw (Exception) result;
        }
        assertTrue(result instanceof Document);
        FileInputStream in = new FileInputStream(new File(dir.getRoot(), name));
        Document document = Util.ReadDocumentFrom(in);
        in.close();
        return document;
    }

    /** The results of the signature verifications of every token of the document. */
    static List results(Document document) throws Exception {
        TokenListType list = new TokenListType(document.getDocumentElement(), "NRTokens.xml");
        list.setTokenSigner(owner.signer());
        List results = new ArrayList();
        for (int i = 0; i < list.getTokenList().size(); i++) {
            results.add(list.verifySignatureAt(i).getResult());
        }
        return results;
    }

    /** The storage petition of the data owner, over an initial signature of one file. */
    static Document storagePetition() throws Exception {
        XMLSignContext context = new XMLSignContext(XMLConstants.FORMAT_TYPE_STANDARD_132);
        InsideToBeSignedInfo data = new InsideToBeSignedInfo("stored data".getBytes("UTF-8"), "text/plain");
        data.setFileName("data.txt");
        context.addInsideToBeSignedInfo(data);
        FileOutputStream out = new FileOutputStream(new File(dir.getRoot(), "initial.xml"));
        Util.WriteTo(owner.sign(context), out, true);
        out.close();

        SigningOperation signing = new SigningOperation(CALLBACK, owner.control());
        signing.setWorkingFolder(dir.getRoot());
        signing.setOutputFileName("initial.xml");
        signing.setSignContext(new XMLSignContext(XMLConstants.FORMAT_TYPE_STANDARD_132));
        signing.getSignedFileNames().add("data.txt");

        NRO_StoragePetitionOperation.Input input = common(new NRO_StoragePetitionOperation.Input(), owner);
        input.put(new InputDataItem("RegistryId", "RegistryNumber", "REG-2024/17"));
        input.put(new InputDataItem("MusterRoll", "SendIn", new Forwarding("CD", "courier")));
        input.put(new InputDataItem("MusterRoll", "Labelling", "public"));
        input.put(new InputDataItem("MusterRoll", "Keywords", new ArrayList(Arrays.asList(new String[] { "contract", "2024" }))));
        return run(new NRO_StoragePetitionOperation(signing, input, "storage.xml"), owner, "storage.xml");
    }

    @Test
    public void storagePetitionReceiptAndKnowledge() throws Exception {
        Document document = storagePetition();
        NRExaminer examiner = new NRExaminer(document);
        Token first = examiner.getFirstToken();
        assertEquals("NRO - non repudiation of origin", first.getTokenType());
        assertEquals("INPUT", first.getSignedTokenProperties().getDirection());
        RegistryId registryid = NROperationUtils.GetRegistryId(first);
        assertEquals("REG-2024/17", registryid.getRegistryNumber());
        // organization and unit come from the subject certificate when the input has none
        assertEquals("Owner Org", registryid.getOrganization());
        assertEquals("Archive", registryid.getOrganizationUnit());
        MusterRoll roll = examiner.getMusterRollFromLastToken();
        assertEquals(1, roll.getNumberOfAttachments());
        assertEquals(Arrays.asList(new String[] { "contract", "2024" }), roll.getKeywordList());
        assertEquals("CD", roll.getSendIn().getMedium());
        assertNotNull(first.getSignedTokenProperties().getNRSInfo().getInitialSignature().getSignedPropertiesElement());

        NRR_StoragePetitionOperation.Input receipt = common(new NRR_StoragePetitionOperation.Input(), receiver);
        document = run(new NRR_StoragePetitionOperation(CALLBACK, document, receipt), receiver, "receipt.xml");
        NRK_Operation.Input knowledge = common(new NRK_Operation.Input(), owner);
        document = run(new NRK_Operation(CALLBACK, document, knowledge), owner, "knowledge.xml");

        examiner = new NRExaminer(document);
        assertEquals(3, examiner.getTokenListType().getTokenList().size());
        Token nrr = examiner.getTokenListType().getTokenAt(1);
        assertEquals("NRR - non repudiation of receipt", nrr.getTokenType());
        assertEquals(2, nrr.getNumber());
        assertEquals("OUTPUT", nrr.getSignedTokenProperties().getDirection());
        assertEquals("CN=Data Owner, OU=Archive, O=Owner Org, C=HU", nrr.getSignedTokenProperties().getRequester().getName());
        // the receipt time is set when the input gives none
        assertNotNull(NROperationUtils.GetMusterRoll(nrr).getReceivedAt());
        Token nrk = examiner.getLastToken();
        assertEquals("NRK - non repudiation of knowledge", nrk.getTokenType());
        assertEquals(3, nrk.getNumber());
        assertEquals("StoragePetition", NROperationUtils.GetPurposeName(nrk));
        assertEquals(Arrays.asList(new String[] { "VALID", "VALID", "VALID" }), results(document));
    }

    @Test
    public void rolloutAffirmationAndReceipt() throws Exception {
        Document storage = storagePetition();
        NRO_RolloutAffirmationOperation.Input input = common(new NRO_RolloutAffirmationOperation.Input(), receiver);
        Document document = run(new NRO_RolloutAffirmationOperation(CALLBACK, storage, input), receiver, "rollout.xml");
        NRR_AffirmationOperation.Input receipt = common(new NRR_AffirmationOperation.Input(), owner);
        document = run(new NRR_AffirmationOperation(CALLBACK, document, receipt), owner, "rolloutreceipt.xml");

        NRExaminer examiner = new NRExaminer(document);
        Token first = examiner.getFirstToken();
        assertTrue(first.getSignedTokenProperties().getPurpose() instanceof RolloutAffirmation);
        assertEquals("REG-2024/17", NROperationUtils.GetRegistryId(first).getRegistryNumber());
        assertEquals(1, first.getNumber());
        assertEquals("NRR - non repudiation of receipt", examiner.getLastToken().getTokenType());
        assertEquals("RolloutAffirmation", NROperationUtils.GetPurposeName(examiner.getLastToken()));
        assertEquals(Arrays.asList(new String[] { "VALID", "VALID" }), results(document));
    }

    @Test
    public void retrievalPetitionAndReceipt() throws Exception {
        Date from = new Date(1700000000000L);
        Date to = new Date(1710000000000L);
        NRO_PetitionOperation.Input input = common(new NRO_PetitionOperation.Input(), receiver);
        input.put(new InputDataItem("SignedTokenProperties", "Petition", new RetrievalPetition(from, to)));
        Document document = run(new NRO_PetitionOperation(CALLBACK, input), receiver, "petition.xml");
        NRR_PetitionOperation.Input receipt = common(new NRR_PetitionOperation.Input(), owner);
        document = run(new NRR_PetitionOperation(CALLBACK, document, receipt), owner, "petitionreceipt.xml");

        NRExaminer examiner = new NRExaminer(document);
        RetrievalPetition petition = (RetrievalPetition) examiner.getLastToken().getSignedTokenProperties().getPurpose();
        assertEquals(from, petition.getFromDateInclusive());
        assertEquals(to, petition.getToDateInclusive());
        assertEquals("OUTPUT", examiner.getLastToken().getSignedTokenProperties().getDirection());
        assertEquals(Arrays.asList(new String[] { "VALID", "VALID" }), results(document));
    }

    @Test
    public void validityPeriodNotification() throws Exception {
        List infos = new ArrayList();
        infos.add(new ExpirationInformation(new RegistryId("Owner Org", "Archive", "REG-1"), new Date(1800000000000L)));
        NRO_NotificationOperation.Input input = common(new NRO_NotificationOperation.Input(), owner);
        input.put(new InputDataItem("SignedTokenProperties", "Notification", new ValidityPeriodNotification(infos)));
        Document document = run(new NRO_NotificationOperation(CALLBACK, input), owner, "notification.xml");

        Token token = new NRExaminer(document).getFirstToken();
        ValidityPeriodNotification notification = (ValidityPeriodNotification) token.getSignedTokenProperties().getPurpose();
        assertEquals("REG-1", notification.getExpirationInformationAt(0).getRegistryId().getRegistryNumber());
        assertEquals(new Date(1800000000000L), notification.getExpirationInformationAt(0).getExpirationDate());
        assertEquals("OUTPUT", token.getSignedTokenProperties().getDirection());
        assertEquals(Arrays.asList(new String[] { "VALID" }), results(document));
    }

    @Test
    public void changedTokenIsRefused() throws Exception {
        Document document = storagePetition();
        Element number = (Element) document.getElementsByTagNameNS("*", "RegistryNumber").item(0);
        number.setTextContent("REG-2024/18");
        assertEquals(Arrays.asList(new String[] { "INVALID" }), results(document));

        document = storagePetition();
        Element value = (Element) document.getDocumentElement().getElementsByTagNameNS(XMLConstants.NAMESPACE_SPEC_XMLDSIG, "SignatureValue").item(1);
        String text = value.getTextContent().trim();
        value.setTextContent((text.charAt(0) == 'A' ? "B" : "A") + text.substring(1));
        assertEquals(Arrays.asList(new String[] { "INVALID" }), results(document));

        // a token without signature is not verified at all
        Element signature = (Element) document.getElementsByTagNameNS(XMLConstants.NAMESPACE_SPEC_XMLDSIG, "Signature").item(0);
        signature.getParentNode().removeChild(signature);
        try {
            results(document);
            fail("unsigned token verified");
        } catch (ApiException expected) {
        }
    }
}
