package telvilia.dat;

public class DoubleField {
}
