package hu.telvilia.cryptosigno.app.common;

public interface Examiner {

	/** Information as a list.
	 * @return the list as string
	 */
	public String info();

}
