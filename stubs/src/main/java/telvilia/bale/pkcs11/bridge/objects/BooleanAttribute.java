package telvilia.bale.pkcs11.bridge.objects;

public class BooleanAttribute extends Attribute {
}
