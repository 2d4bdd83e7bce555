package telvilia.bale.pkcs11.bridge.parameters;

public class RC5CbcParameters extends RC5Parameters {
}
