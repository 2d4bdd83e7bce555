package hu.telvilia.cryptosigno.api.a2.xml.objects;

import java.util.Vector;

/**
 * The transform algorithm URIs of a Reference, in the order they are applied. Each element is a
 * String.
 */
public class Transforms extends Vector
{
    public Transforms()
    {
        super();
    }

    public Transforms(Transforms transforms)
    {
        super(transforms);
    }

    public void addTransform(String algorithmURI)
    {
        if (null == algorithmURI)
        {
            throw new NullPointerException("null transform");
        }
        addElement(algorithmURI);
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("[Transforms:");
        for (int i = 0; i < size(); i++)
        {
            sb.append(i == 0 ? " " : ",").append(elementAt(i));
        }
        return sb.append("]").toString();
    }
}
