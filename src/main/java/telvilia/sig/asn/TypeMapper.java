package telvilia.sig.asn;

/**
### public interface TypeMapper
  Callback interface to map an object identifier to an object class.
 */
public interface TypeMapper {
  /**
  ### public Class getActualClass(ObjectIdentifier oid)
    Get the class to be used to represent the value of an object identifier.
    @return the class to be used to represent the specified object
	identifier.

   */
  Class getActualClass(ObjectIdentifier oid);
}
