package hu.telvilia.cryptosigno.api.viaz.objects.iop;

/**
 * The place of birth: country, settlement (required), Hungarian name of the settlement and
 * administrative unit.
 */
public class SzuletesiHely {

    protected String Orszag;
    protected String Telepules;
    protected String TelepulesMagyarNeve;
    protected String KozigazgatasiEgyseg;

    public SzuletesiHely(String orszag, String telepules, String telepulesmagyarneve, String kozigazgatasiegyseg) throws IllegalArgumentException {
        this.Orszag = SzuletesiNev.Blank(orszag);
        this.Telepules = SzuletesiNev.Blank(telepules);
        this.TelepulesMagyarNeve = SzuletesiNev.Blank(telepulesmagyarneve);
        this.KozigazgatasiEgyseg = SzuletesiNev.Blank(kozigazgatasiegyseg);
        if (Telepules == null) {
            throw new IllegalArgumentException("The settlement of birth is required");
        }
    }

    public String getOrszag() { return Orszag; }
    public String getTelepules() { return Telepules; }
    public String getTelepulesMagyarNeve() { return TelepulesMagyarNeve; }
    public String getKozigazgatasiEgyseg() { return KozigazgatasiEgyseg; }
}
