package hu.telvilia.cryptosigno.api.viaz.objects.iop;

/**
 * The name of a person's mother: a name at birth with the doctor's mark (0 for none).
 */
public class AnyjaNeve extends SzuletesiNev {

    protected int DrJelzo;

    public AnyjaNeve(int drjelzo, String drcimjelzes, String csaladinev, String utonev1, String utonev2) throws IllegalArgumentException {
        super(drcimjelzes, csaladinev, utonev1, utonev2);
        if (drjelzo < 0) {
            throw new IllegalArgumentException("Negative doctor's mark");
        }
        this.DrJelzo = drjelzo;
    }

    public int getDrJelzo() { return DrJelzo; }
}
