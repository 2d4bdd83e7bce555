package telvilia.dat;

public class SchemaManager_2 {
}
