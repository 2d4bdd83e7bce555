package telvilia.bale.pkcs11.bridge.parameters;

public class RC5Parameters extends Parameters {
}
