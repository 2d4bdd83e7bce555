package telvilia.bale.pkcs11.bridge.objects;

public class CAST3SecretKey extends SecretKey {
}
