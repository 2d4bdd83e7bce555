package hu.telvilia.epa;

import hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.ReferenceResolver;

/***
 * Interfész annak a hivatkozás-feloldást megvalósító osztálynak, 
 * amely tartós tárolóból (pl. fájlrendszer) oldja fel a hivatkozásokat.
 * Használat után a dispose() metódussal kell felszabadítani.
 * 
 */
public interface ReferenceResolverFromPersistentStore extends ReferenceResolver
{
	/**
	 * A feloldáshoz felhasznált erőforrások felszabadítása.
	 * 
	 */	
	public void dispose();
}
