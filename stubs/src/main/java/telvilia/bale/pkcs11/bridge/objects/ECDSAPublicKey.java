package telvilia.bale.pkcs11.bridge.objects;

public class ECDSAPublicKey extends PublicKey {
}
