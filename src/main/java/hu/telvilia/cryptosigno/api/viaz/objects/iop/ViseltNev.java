package hu.telvilia.cryptosigno.api.viaz.objects.iop;

/**
 * The name a person bears: a name at birth with the name code and the doctor's mark (0 for
 * none).
 */
public class ViseltNev extends SzuletesiNev {

    protected int NevKod;
    protected int DrJelzo;

    public ViseltNev(int nevkod, int drjelzo, String drcimjelzes, String csaladinev, String utonev1, String utonev2) throws IllegalArgumentException {
        super(drcimjelzes, csaladinev, utonev1, utonev2);
        if (nevkod < 0 || drjelzo < 0) {
            throw new IllegalArgumentException("Negative name code or doctor's mark");
        }
        this.NevKod = nevkod;
        this.DrJelzo = drjelzo;
    }

    public int getNevKod() { return NevKod; }
    public int getDrJelzo() { return DrJelzo; }
}
