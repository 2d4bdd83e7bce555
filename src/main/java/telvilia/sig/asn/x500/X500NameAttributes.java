package telvilia.sig.asn.x500;

import java.util.Hashtable;

import telvilia.sig.asn.ObjectIdentifier;

/**
 * Initialization class for X.500 name attribute object identifiers.<p>
 *
 * Besides the object identifiers, this class maps the short attribute
 * names (such as CN or OU) to their object identifiers and back.<p>
 *
 * Also note that the ObjectIdentifier objects containing references to the OID
 * objects must be defined before the OID objects can be initialized with
 * values.  Forward referencing is not supported by the Java language.<p>
 *
 * Only after all of the static declarations have been encountered can the
 * remaining initialization be performed.<p>
 */

public class X500NameAttributes
{
    public static final ObjectIdentifier commonNameOid;
    public static final ObjectIdentifier surnameOid;
    public static final ObjectIdentifier givenNameOid;
    public static final ObjectIdentifier initialsOid;
    public static final ObjectIdentifier countryNameOid;
    public static final ObjectIdentifier localityNameOid;
    public static final ObjectIdentifier stateOrProvinceNameOid;
    public static final ObjectIdentifier streetAddressOid;
    public static final ObjectIdentifier organizationNameOid;
    public static final ObjectIdentifier organizationalUnitNameOid;
    public static final ObjectIdentifier titleOid;
    public static final ObjectIdentifier telephoneNumberOid;
    public static final ObjectIdentifier facsimileTelephoneNumberOid;
    public static final ObjectIdentifier emailAddressOid;

    /**
     * Both tables must be initialized before the static block below calls register(). Java runs
     * static initializers in textual order, so moving these below that block would leave them null
     * there.
     */
    private static Hashtable nameToOidTable = new Hashtable();
    private static Hashtable oidToNameTable = new Hashtable();

    /**
     * Register a short attribute name for the given object identifier,
     * in both directions.
     */
    public static void register(String name, ObjectIdentifier oid)
    {
	// Hashtable rejects null keys and values, so name and oid must both be non-null. A later
	// registration for the same oid replaces the earlier name.
	oidToNameTable.put(oid, name);
	nameToOidTable.put(name, oid);
    }

    /**
     * Calling this forces class initialization, which runs the static block and fills the tables.
     */
    public static void initialize() {}

    /**
     * Look up the object identifier registered for a short attribute name.
     */
    public static ObjectIdentifier oidFor(String name)
    {
	// Returns null for an unregistered name. Matching is exact and case-sensitive, so "cn" finds
	// nothing.
	return (ObjectIdentifier) nameToOidTable.get(name);
    }

    /**
     * Look up the short attribute name registered for an object identifier.
     */
    public static String nameOf(ObjectIdentifier oid)
    {
	// The lookup relies on the equals and hashCode of ObjectIdentifier, and returns null for an
	// unregistered oid.
	return (String) oidToNameTable.get(oid);
    }

// Name attribute object identifiers  ////////////////////////////////

    /* Define static members
     */
    static
    {
	commonNameOid = new ObjectIdentifier("commonName");
	surnameOid = new ObjectIdentifier("surName");
	givenNameOid = new ObjectIdentifier("givenName");
	initialsOid = new ObjectIdentifier("initials");
	countryNameOid = new ObjectIdentifier("countryName");
	localityNameOid = new ObjectIdentifier("localityName");
	stateOrProvinceNameOid =
	    new ObjectIdentifier("stateOrProvinceName");
	streetAddressOid = new ObjectIdentifier("streetAddress");
	organizationNameOid = new ObjectIdentifier("organizationName");
	organizationalUnitNameOid =
	    new ObjectIdentifier("organizationalUnitName");
	titleOid = new ObjectIdentifier("title");
	telephoneNumberOid = new ObjectIdentifier("telephoneNumber");
	facsimileTelephoneNumberOid =
	    new ObjectIdentifier("facsimileTelephoneNumber");
	emailAddressOid = new ObjectIdentifier("rsaEmailAddr");

	// Values are set after all objects exist and before any register() call, so every oid is
	// registered with its final value.
	commonNameOid.setValue("2.5.4.3");
	surnameOid.setValue("2.5.4.4");
	givenNameOid.setValue("2.5.4.42");
	initialsOid.setValue("2.5.4.43");
	countryNameOid.setValue("2.5.4.6");
	localityNameOid.setValue("2.5.4.7");
	stateOrProvinceNameOid.setValue("2.5.4.8");
	streetAddressOid.setValue("2.5.4.9");
	organizationNameOid.setValue("2.5.4.10");
	organizationalUnitNameOid.setValue("2.5.4.11");
	titleOid.setValue("2.5.4.12");
	telephoneNumberOid.setValue("2.5.4.20");
	facsimileTelephoneNumberOid.setValue("2.5.4.23");
	// Written as a full literal, so this class does not depend on PKCS9Oids being initialized.
	emailAddressOid.setValue("1.2.840.113549.1.9.1");

	register("CN", commonNameOid);
	register("L", localityNameOid);
	register("O", organizationNameOid);
	register("OU", organizationalUnitNameOid);
	register("E", emailAddressOid);
	register("C", countryNameOid);
	register("S", stateOrProvinceNameOid);
	// S and ST map to the same oid. ST is registered last, so nameOf returns "ST" for it.
	register("ST", stateOrProvinceNameOid);
	register("STREET", streetAddressOid);
	register("T", titleOid);
	register("G", givenNameOid);
	register("I", initialsOid);
	register("SN", surnameOid);
    }
}
