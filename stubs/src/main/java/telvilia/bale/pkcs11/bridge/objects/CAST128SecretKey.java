package telvilia.bale.pkcs11.bridge.objects;

public class CAST128SecretKey extends SecretKey {
}
