package hu.telvilia.cryptosigno.api.viaz;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Makes the Id attribute values of the elements of one VIAZ form: a prefix taken from the time of
 * creation, the base name and a running number, e.g. "_20240131100000000_Form1".
 */
public class EIDGenerator {

    protected String Prefix;

    protected int Counter;

    public EIDGenerator() {
        this.Prefix = "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        this.Counter = 0;
    }

    /** A new Id for an element named base, different from every Id given before. */
    public synchronized String generateId(String base) {
        Counter++;
        return Prefix + "_" + base + Counter;
    }
}
