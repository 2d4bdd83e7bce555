package telvilia.bale.pkcs11.bridge.objects;

public class AESSecretKey extends SecretKey {
}
