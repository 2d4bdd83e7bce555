package telvilia.dat;

public class SchemaManager {
}
