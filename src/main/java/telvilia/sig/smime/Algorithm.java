package telvilia.sig.smime;

/**
 * Internal class to store and work with algorithm dependent data
 */
public class Algorithm
{
    private String name = null;
    private int keySize = 0;
    
    public Algorithm(String name, int keySize)
    {
        this.name = name;
        this.keySize = keySize;
    }
    
    public int getKeySize()
    {
        return keySize;
    }
    
    public String getName()
    {
        return name;
    }
}
