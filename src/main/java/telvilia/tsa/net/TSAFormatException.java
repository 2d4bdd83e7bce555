/*
 * Subtype of TSAException for TSA reply format errors, message optional.
 */
package telvilia.tsa.net;

import telvilia.tsa.tsp.TSAException;

public class TSAFormatException extends TSAException {
	
	public TSAFormatException() {}

	public TSAFormatException(String msg) {
		super(msg);
	}
}
