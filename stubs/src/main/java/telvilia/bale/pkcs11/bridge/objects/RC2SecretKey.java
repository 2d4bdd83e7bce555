package telvilia.bale.pkcs11.bridge.objects;

public class RC2SecretKey extends SecretKey {
}
