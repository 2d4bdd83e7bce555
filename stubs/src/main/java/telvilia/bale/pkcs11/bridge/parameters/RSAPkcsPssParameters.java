package telvilia.bale.pkcs11.bridge.parameters;

public class RSAPkcsPssParameters extends Parameters {
}
