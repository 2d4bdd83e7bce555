package telvilia.report;

import java.io.Serializable;

/**
 * A method called on an input parameter component of a report: its name. Subclasses add the
 * parameters it takes or gives.
 */
public abstract class MethodModel implements Serializable
{
    protected String MethodName = new String();

    public MethodModel()
    {
    }

    public MethodModel(MethodModel orig)
    {
        this();
        this.MethodName = orig.MethodName;
    }
}
