package telvilia.tsa.util;

import java.util.Hashtable;

/**
 * Defines the core instance registry functionality.
 */

public abstract class InstanceRegistry
{
  /**
   * Static, so every subclass and every registry object shares one pair of tables. The
   * synchronized methods lock only the calling object.
   */
  protected static Hashtable instances;
  protected static Hashtable implementations;

  static
  {
    instances = new Hashtable();
    implementations = new Hashtable();
  }

  /**
   * This is the only Constructor.
   * All InstanceRegistry objects share global static tables.
   */
  protected InstanceRegistry()
  {
  }

  /**
   * Creates an instance of a class.
   * This instance has to conform to the key used to retrieve it.
   * The key is ofcourse not used here (its a parameter in getOrCreate),
   * but it is assumed that this instance, if it is unique to a registered
   * class conforms to the specification of that class.
   *
   * @param cls - the class that the instance should be of
   *
   * @return the newly created instance
   *
   * @exception IllegalAccessException - if the class or its nullary constructor is not accessible.
   * @exception InstantiationException - if this Class represents an abstract class, an interface, an array class, a primitive type, or void; or if the class has no nullary constructor; or if the instantiation fails for some other reason.
   */
  abstract protected Object createInstance(Class cls) throws IllegalAccessException, InstantiationException;

  /**
   * Returns an instance implementing <b>cls</b>.
   * The instance is conforming to <b>key</b>. If (cached == true) it's looked up in the registry,
   * otherwise its created (and registered if cached). If <b>cls</b> or <b>key</b> is unknown InstantiationException is thrown.
   *
   * @param cls - the class that the instance should be of
   * @param key - the key mathing a class (registered through <b>register(Class cls, Object key, Class impl)</b>)
   *
   * @return an instance of type <b>cls</b> implemented by a concrete class registered for the key <b>key</b>
   *
   * @exception InstantiationException - if <b>cls</b> or <b>key</b> is unknown.
   *
   * @see #createInstance(Class)
   */
  synchronized protected Object getOrCreate(Class cls, Object key, boolean cached) throws InstantiationException
  {
    // Two-level lookup: base class to a table of key to implementation class.
    Hashtable impls = (Hashtable) implementations.get(cls);

    if (impls == null)
    {
      throw new InstantiationException("No implementations found for class: " + cls.getName() + ".");
    }

    Class implCls = (Class) impls.get(key);

    if (implCls == null)
    {
      throw new InstantiationException("No implementation found for:" + key);
    }

    Object instance = null;

    if (cached)
    {
      // The cache is keyed by implementation class, not by key. Two keys that map to the same
      // class share one cached instance.
      instance = instances.get(implCls);

      if (instance != null)
      {
        return instance;
      }
    }

    try
    {
      // An InstantiationException from createInstance passes through unchanged. Only
      // IllegalAccessException is wrapped.
      instance = createInstance(implCls);
    }
    catch (IllegalAccessException ex)
    {
      StringBuffer res = new StringBuffer();
      res.append("Unable to create instance for ");
      res.append(key);
      res.append(" using class ");
      res.append(implCls);
      res.append(": ");
      res.append(ex.getMessage());
      throw new InstantiationException(res.toString());
    }

    // Uncached calls never store. A later cached call returns the first instance stored for this
    // class.
    if (cached)
    {
      synchronized (instances)
      {
        Object existing = instances.get(implCls);

        if (existing != null)
        {
          return existing;
        }
        instances.put(implCls, instance);
      }
    }

    return instance;
  }

  /**
   * Register the relation between key and a class possible to create instances from
   *
   * @param baseCls - the class that this <b>key</b> maps to
   * @param key - the key maps to the <b>baseCls</b> class
   * @param implementation - the class that is some kind (either subclass/subinterface or sameclass) of <b>baseCls</b>
   */
  synchronized protected void register(Class baseCls, Object key, Class implementation)
  {
    Hashtable impls = (Hashtable) implementations.get(baseCls);

    if (impls == null)
    {
      impls = new Hashtable();
      implementations.put(baseCls, impls);
    }
    // Registering an existing key replaces its class. Instances already cached stay stored under
    // the old class.
    impls.put(key, implementation);
  }
}
