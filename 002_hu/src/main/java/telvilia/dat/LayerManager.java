package telvilia.dat;

public class LayerManager {
}
