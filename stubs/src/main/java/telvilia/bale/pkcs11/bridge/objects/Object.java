package telvilia.bale.pkcs11.bridge.objects;

public class Object {
}
