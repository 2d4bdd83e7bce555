/*
 * Opens the instance registry to this package and builds registered classes reflectively, wrapping
 * any instantiation failure in an unchecked internal error.
 */
package telvilia.tsa.asn.x509;

import telvilia.tsa.util.InstanceRegistry;
import telvilia.tsa.util.InternalErrorException;

final class ClassInstantiator extends InstanceRegistry {

	protected ClassInstantiator() {
	}

	/**
	 * nur zum Package Scope freigeben.
	 */
	protected Object getOrCreate(Class clazz, Object obj, boolean create)
			throws InstantiationException {
		return super.getOrCreate(clazz, obj, create);
	}

	protected Object createInstance(Class clazz) {
		try {
			// Needs an accessible no-argument constructor: abstract classes and interfaces fail
			// with InstantiationException, inaccessible constructors with IllegalAccessException.
			return clazz.newInstance();
		} catch (InstantiationException ie) {
			throw new InternalErrorException(
					"Unable to create object in package telvilia.tsa.asn.x509",
					ie);
		} catch (IllegalAccessException iae) {
			throw new InternalErrorException(
					"Unable to create object in package telvilia.tsa.asn.x509",
					iae);
		}
	}

	/**
	 * nur zum Package Scope freigeben
	 */
	protected void register(Class type, Object obj, Class clazz) {
		super.register(type, obj, clazz);
	}

}
