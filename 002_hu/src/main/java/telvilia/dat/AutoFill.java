package telvilia.dat;

public class AutoFill {
}
