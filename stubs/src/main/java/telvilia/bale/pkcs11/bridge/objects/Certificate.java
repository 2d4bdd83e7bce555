package telvilia.bale.pkcs11.bridge.objects;

public class Certificate extends StorageObject {
}
