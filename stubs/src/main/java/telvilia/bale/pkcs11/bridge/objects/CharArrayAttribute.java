package telvilia.bale.pkcs11.bridge.objects;

public class CharArrayAttribute extends Attribute {
}
