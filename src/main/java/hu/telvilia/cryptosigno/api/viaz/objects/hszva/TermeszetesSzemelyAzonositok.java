package hu.telvilia.cryptosigno.api.viaz.objects.hszva;

import hu.telvilia.cryptosigno.api.viaz.objects.iop.AnyjaNeve;
import hu.telvilia.cryptosigno.api.viaz.objects.iop.SzuletesiHely;
import hu.telvilia.cryptosigno.api.viaz.objects.iop.SzuletesiIdo;
import hu.telvilia.cryptosigno.api.viaz.objects.iop.SzuletesiNev;
import hu.telvilia.cryptosigno.api.viaz.objects.iop.ViseltNev;

/**
 * The identifying data of a natural person: name borne, name at birth, sex, place and time of
 * birth, mother's name.
 */
public class TermeszetesSzemelyAzonositok {

    protected ViseltNev ViseltNev;
    protected SzuletesiNev SzuletesiNev;
    protected String TermeszetesSzemelyNeme;
    protected SzuletesiHely SzuletesiHely;
    protected SzuletesiIdo SzuletesiIdo;
    protected AnyjaNeve AnyjaNeve;

    /** Name at birth and sex may be null; the rest is required. */
    public TermeszetesSzemelyAzonositok(ViseltNev viseltnev, SzuletesiNev szuletesinev, String termeszetesszemelyneme,
                                        SzuletesiHely szuletesihely, SzuletesiIdo szuletesiido, AnyjaNeve anyjaneve) throws NullPointerException {
        if (viseltnev == null) throw new NullPointerException("null viseltnev");
        if (szuletesihely == null) throw new NullPointerException("null szuletesihely");
        if (szuletesiido == null) throw new NullPointerException("null szuletesiido");
        if (anyjaneve == null) throw new NullPointerException("null anyjaneve");
        this.ViseltNev = viseltnev;
        this.SzuletesiNev = szuletesinev;
        this.TermeszetesSzemelyNeme = termeszetesszemelyneme;
        this.SzuletesiHely = szuletesihely;
        this.SzuletesiIdo = szuletesiido;
        this.AnyjaNeve = anyjaneve;
    }

    public ViseltNev getViseltNev() { return ViseltNev; }
    public SzuletesiNev getSzuletesiNev() { return SzuletesiNev; }
    public String getTermeszetesSzemelyNeme() { return TermeszetesSzemelyNeme; }
    public SzuletesiHely getSzuletesiHely() { return SzuletesiHely; }
    public SzuletesiIdo getSzuletesiIdo() { return SzuletesiIdo; }
    public AnyjaNeve getAnyjaNeve() { return AnyjaNeve; }
}
