package telvilia.bale.pkcs11.bridge.objects;

public class DESSecretKey extends SecretKey {
}
