package telvilia.bale.pkcs11.bridge.objects;

public class Key extends StorageObject {
}
