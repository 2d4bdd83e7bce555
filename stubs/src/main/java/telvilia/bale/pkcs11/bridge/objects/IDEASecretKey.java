package telvilia.bale.pkcs11.bridge.objects;

public class IDEASecretKey extends SecretKey {
}
