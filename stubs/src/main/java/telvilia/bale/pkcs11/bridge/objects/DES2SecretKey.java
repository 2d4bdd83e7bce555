package telvilia.bale.pkcs11.bridge.objects;

public class DES2SecretKey extends SecretKey {
}
