package hu.telvilia.cryptosigno.app.common;

import hu.telvilia.cryptosigno.api.ApiException;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;

/** Operations that can clone their control.
 */
public interface WithCloneableControl {
	
	/** CLone One of the same type of the original Control.
	 * The newly created clone is set to getLastCloned control
	 * for later geting it by another methos call.
	 * @return cloned control (fresh created)
	 */
	public A2ApiControl cloneControl() throws ApiException;

	
	/** Get the last created Control by cloning.
	 * @return cloned Control
	 */
	public A2ApiControl getLastClonedControl();
	
}
