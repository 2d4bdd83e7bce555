package telvilia.bale.pkcs11.bridge.objects;

public class DHPrivateKey extends PrivateKey {
}
