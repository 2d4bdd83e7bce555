package telvilia.bale.pkcs11.bridge.objects;

public class SearchTemplate extends Object {
}
