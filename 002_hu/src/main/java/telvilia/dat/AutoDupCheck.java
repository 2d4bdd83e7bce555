package telvilia.dat;

public class AutoDupCheck {
}
