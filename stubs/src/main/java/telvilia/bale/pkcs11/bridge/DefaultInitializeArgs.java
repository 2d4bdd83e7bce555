package telvilia.bale.pkcs11.bridge;

public class DefaultInitializeArgs {
}
