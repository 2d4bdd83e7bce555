package telvilia.bale.pkcs11.bridge.parameters;

public class RC2Parameters extends Parameters {
}
