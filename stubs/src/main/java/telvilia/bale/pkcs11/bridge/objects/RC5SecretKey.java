package telvilia.bale.pkcs11.bridge.objects;

public class RC5SecretKey extends SecretKey {
}
