package telvilia.tsa.asn;

import telvilia.tsa.util.InternalErrorException;
import telvilia.tsa.util.InstanceRegistry;

/**
 * Instance registry of this package. It creates instances of requested
 * classes through their no-argument constructors and makes the
 * registry routines of the basic class available within this package.
 */
final class InstanceFactory extends InstanceRegistry
{
	

	protected InstanceFactory()
	{
		super();
	}
	
	/**
	 * Creates a new instance of the given class through its no-argument
	 * constructor.
	 * 
	 * @param requestService class to create an instance of
	 * @return the new instance
	 * @throws InternalErrorException if the instance cannot be created
	 */
	protected Object createInstance(Class requestService)
	{
		try
		{
			// Needs a no-argument constructor; protected ones such as BMPString() are reachable
			// because this class is in the same package.
			return requestService.newInstance();
		}
		catch (InstantiationException ix)
		{
			// Both checked failures become the unchecked InternalErrorException, so callers need
			// no throws clause.
			throw new InternalErrorException(
				"Unable to create object in package telvilia.tsp.asn",ix);
		}
		catch (IllegalAccessException ex)
		{
			throw new InternalErrorException(
				"Unable to create object in package telvilia.tsp.asn",ex);
		}
	}

	/**
	 * Delegates to the same-named routine of the basic class.
	 */
	protected Object getOrCreate(Class reference, Object parameters,
		boolean createIfNotFound)
		throws InstantiationException
	{
		// Overriding lets other classes of this package call the inherited protected routine.
		return super.getOrCreate(reference, parameters, createIfNotFound);
	}
	
	
	/**
	 * Delegates to the same-named routine of the basic class.
	 */
	
	protected void register(Class mapkey, Object mapval, Class keyclass)
	{
		// Same reason: makes register callable within this package.
		super.register(mapkey, mapval, keyclass);
	}}
/* End of the class. */
