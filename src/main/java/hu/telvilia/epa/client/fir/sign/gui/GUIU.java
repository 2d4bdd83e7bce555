/*
 * Subclasses GUIU_ without adding any members, so it inherits everything unchanged.
 */
package hu.telvilia.epa.client.fir.sign.gui;

import hu.telvilia.epa.client.GUIU_;

public class GUIU extends GUIU_
{
        
} // class GUIU
