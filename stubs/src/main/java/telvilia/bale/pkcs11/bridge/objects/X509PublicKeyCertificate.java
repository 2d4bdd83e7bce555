package telvilia.bale.pkcs11.bridge.objects;

public class X509PublicKeyCertificate extends Certificate {
}
