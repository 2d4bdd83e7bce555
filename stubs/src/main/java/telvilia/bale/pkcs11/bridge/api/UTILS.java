package telvilia.bale.pkcs11.bridge.api;

public class UTILS {
}
