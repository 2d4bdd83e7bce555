package telvilia.bale.pkcs11.bridge.api;

public class PKCS11Exception extends telvilia.bale.pkcs11.bridge.TokenException {
}
