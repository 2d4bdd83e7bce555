package hu.telvilia.cryptosigno.api.viaz.objects.iop;

/**
 * A person's name at birth: doctor's title, family name, first and second given name.
 */
public class SzuletesiNev {

    protected String DrCimJelzes;
    protected String CsaladiNev;
    protected String UtoNev1;
    protected String UtoNev2;

    /** Empty texts are taken as missing (null); family name and first given name are required. */
    public SzuletesiNev(String drcimjelzes, String csaladinev, String utonev1, String utonev2) throws IllegalArgumentException {
        this.DrCimJelzes = Blank(drcimjelzes);
        this.CsaladiNev = Blank(csaladinev);
        this.UtoNev1 = Blank(utonev1);
        this.UtoNev2 = Blank(utonev2);
        if (CsaladiNev == null || UtoNev1 == null) {
            throw new IllegalArgumentException("The family name and the first given name are required");
        }
    }

    /** null for a null or blank text, the trimmed text otherwise. */
    static String Blank(String s) {
        if (s == null || s.trim().length() == 0) {
            return null;
        }
        return s.trim();
    }

    public String getDrCimJelzes() { return DrCimJelzes; }
    public String getCsaladiNev() { return CsaladiNev; }
    public String getUtoNev1() { return UtoNev1; }
    public String getUtoNev2() { return UtoNev2; }
}
