package telvilia.dat;

public class FillFactory {
}
