package hu.telvilia.cryptosigno.app.common.nr;

import hu.telvilia.cryptosigno.api.nr.xml.NR_XMLStructure;
import hu.telvilia.cryptosigno.app.common.InputDataItems;

/**
 * Base class of the inputs of the NR operations.
 */
public class NRInput
    extends InputDataItems
    implements NR_XMLStructure
{

    /**
     * Creates a NRInput object with default name NRInput.
     */
    public NRInput() {
        // Default name used when the caller gives none; subclasses pass their own, such as
        // "NRK_Input".
        super("NRInput");
    }

    /**
     * Creates a NRInput object with the given name.
     *
     * @param name  The name of this Object.
     */
    public NRInput(String name) {
        super(name);
    }
}
