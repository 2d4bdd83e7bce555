package telvilia.bale.pkcs11.bridge.parameters;

public class RC2CbcParameters extends RC2Parameters {
}
