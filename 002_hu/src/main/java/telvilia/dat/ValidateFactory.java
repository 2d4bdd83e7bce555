package telvilia.dat;

public class ValidateFactory {
}
