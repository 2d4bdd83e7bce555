package hu.telvilia.cryptosigno.api.viaz.objects.iop;

import java.util.ArrayList;
import java.util.List;

/**
 * A question form: its id, its legal title (jogcim) and the data objects it asks about.
 */
public class Form {

    protected String FormId;
    protected String Jogcim;
    /** The data objects, in the order added. */
    protected List Objects;

    public Form(String formid, String jogcim) throws NullPointerException {
        if (formid == null) {
            throw new NullPointerException("null formid");
        }
        if (jogcim == null) {
            throw new NullPointerException("null jogcim");
        }
        this.FormId = formid;
        this.Jogcim = jogcim;
        this.Objects = new ArrayList();
    }

    public void addObject(Object object) throws NullPointerException {
        if (object == null) {
            throw new NullPointerException("null object");
        }
        Objects.add(object);
    }

    public String getFormId() { return FormId; }
    public String getJogcim() { return Jogcim; }
    public List getObjects() { return Objects; }
}
