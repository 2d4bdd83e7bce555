package telvilia.bale.pkcs11.bridge.objects;

public class CASTSecretKey extends SecretKey {
}
