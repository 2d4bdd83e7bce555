package telvilia.bale.pkcs11.bridge.objects;

public class PublicKey extends Key {
}
