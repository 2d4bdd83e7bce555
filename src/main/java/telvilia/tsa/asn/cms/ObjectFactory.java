/*
 * Instance registry for this package that creates registered classes through their accessible
 * no-argument constructors and turns reflection failures into InternalErrorException.
 */
package telvilia.tsa.asn.cms;

import telvilia.tsa.util.InstanceRegistry;
import telvilia.tsa.util.InternalErrorException;

final class ObjectFactory extends InstanceRegistry {

	protected ObjectFactory() {
		super();
	}
	protected Object createInstance(Class clazz) {
		try {
			return clazz.newInstance();
		} catch(InstantiationException ie) {
			throw new InternalErrorException(
						"Unable to create object in package telvilia.tsa.asn.cms",ie);
		} catch(IllegalAccessException iae) {
			throw new InternalErrorException(
						"Unable to create object in package telvilia.tsa.asn.cms",iae);
		}
	}
	/**
	 * Overridden only to call super, which makes these protected methods callable from other
	 * classes in this package.
	 */
	protected Object getOrCreate(Class index, Object key, boolean force) throws InstantiationException {
		return super.getOrCreate(index, key, force);
	}
	protected void register(Class index, Object key, Class clazz) {
		super.register(index, key, clazz);
	}
}
