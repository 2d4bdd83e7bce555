package telvilia.bale.pkcs11.bridge.objects;

public class CAST5SecretKey extends CAST128SecretKey {
}
