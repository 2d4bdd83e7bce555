/*
 * Abstract Swing panel type whose subclasses supply their work through doWork.
 */
package hu.telvilia.epa.client;

import javax.swing.JPanel;

public abstract class MinimalLoader_  extends JPanel
{

	public abstract void doWork();

}
