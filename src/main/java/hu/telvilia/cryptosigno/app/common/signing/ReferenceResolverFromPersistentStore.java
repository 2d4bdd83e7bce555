package hu.telvilia.cryptosigno.app.common.signing;

import hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.ReferenceResolver;

/** Like a ReferenceResolver for dsig, but resolving to InputStream or File.
*/
public interface ReferenceResolverFromPersistentStore extends ReferenceResolver {

	/** Dispose, free all used resources.
	*/	
	public void dispose();
	
}
