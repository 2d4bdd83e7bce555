package hu.telvilia.cryptosigno.api.nr.xml;

/**
 * Makes the Id attribute values of one token document. Each value is the pattern, an underscore,
 * the base name and a running number, e.g. "_2024.01.31.10.00.00.000_NRToken1". The pattern must
 * start with a letter or an underscore, so that the values are valid XML Ids.
 */
public class IdGenerator {

    protected String RandomPattern;

    protected int Counter;

    public IdGenerator(String randompattern) throws NullPointerException {
        if (randompattern == null) {
            throw new NullPointerException("null randompattern");
        }
        this.RandomPattern = randompattern;
        this.Counter = 0;
    }

    /** A new Id for an element named base, different from every Id given before. */
    public synchronized String generateId(String base) {
        Counter++;
        StringBuffer sb = new StringBuffer(RandomPattern);
        sb.append("_").append(base).append(Counter);
        return sb.toString();
    }
}
