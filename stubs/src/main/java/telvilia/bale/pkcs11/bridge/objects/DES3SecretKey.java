package telvilia.bale.pkcs11.bridge.objects;

public class DES3SecretKey extends SecretKey {
}
