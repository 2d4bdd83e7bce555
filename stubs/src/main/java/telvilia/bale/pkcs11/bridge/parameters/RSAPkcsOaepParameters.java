package telvilia.bale.pkcs11.bridge.parameters;

public class RSAPkcsOaepParameters extends Parameters {
}
