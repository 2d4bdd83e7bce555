package telvilia.bale.pkcs11.bridge.parameters;

public class InitializationVectorParameters extends Parameters {
}
