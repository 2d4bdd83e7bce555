package telvilia.bale.pkcs11.bridge.objects;

public class RSAPrivateKey extends PrivateKey {
}
