package hu.telvilia.epa;

/**
 * Közigazgatási Portál kliens konstansait tartalmazó osztály.
 * 
 */
public class EPAC
{
	/**
	 * A szerver gyökér címe.
	 */	
	public static final String EPA_BASE_URL = "http://10.0.0.120:8081/fira";
	
	/**
	 * Az EPA kommunikációban használt névtér URI-ja.
	 */	
	public static final String EPA_NAMESPACE_SPEC = "http://10.0.0.120:8081/fira";
	
	/**
	 * Az EPA névtér prefixe.
	 */			
	public static final String EPA_NAMESPACE_PREFIX = "fira";	
	
	/**
	 * A kommunikációs fél neve.
	 */	
	public static final String EPA_ORG_NAME = "Minta Szervezet";
	
	/**
	 * A kommunikációs fél szervezeti regisztrációs azonosítója.
	 */	
	public static final String EPA_REGISTRY_NUMBER_PATTERN = "12345678";
	
	/**
	 * A kliens által támogatott XML protokoll fő verziószáma.
	 */	
	public static final String EPA_CLIENT_MAJOR_VERSION	= "1.1.1";
	
	/**
	 * A kliens által támogatott XML protokoll alverziója.
	 */		
	public static final String EPA_CLIENT_MINOR_VERSION = "2011.03.11";
}
