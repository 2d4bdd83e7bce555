package telvilia.tsa.asn.x509.ext;

import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.x509.V3Extension;
import telvilia.tsa.asn.x509.X509Exception;

/**
 * The CRL entry extension holdInstructionCode: an OBJECT IDENTIFIER.
 */
public class HoldInstructionCodeExtension extends V3Extension {

    public static final Asn1ObjectIdentifier holdInstructionCodeOid =
        new Asn1ObjectIdentifier("2.5.29.23", "HoldInstructionCode");

    private Asn1ObjectIdentifier instruction;

    public HoldInstructionCodeExtension() {
    }

    public HoldInstructionCodeExtension(Asn1ObjectIdentifier instruction) {
        this.instruction = instruction;
    }

    public void init(Asn1Type value) throws X509Exception {
        if (!(value instanceof Asn1ObjectIdentifier))
            throw new X509Exception("HoldInstructionCode must be an OBJECT IDENTIFIER");
        instruction = (Asn1ObjectIdentifier) value;
    }

    public Asn1Type toAsn1Object() {
        return instruction;
    }

    public Asn1ObjectIdentifier getInstruction() {
        return instruction;
    }

    public int hashCode() {
        return holdInstructionCodeOid.hashCode();
    }

    public Asn1ObjectIdentifier getOID() {
        return holdInstructionCodeOid;
    }

    public String toString() {
        return instruction == null ? "" : instruction.getNameAndOID();
    }

    public static String ToString() {
        return HoldInstructionCodeExtension.class.getName();
    }
}
