package telvilia.sig.asn.x509;

import telvilia.sig.asn.Choice;
import telvilia.sig.asn.IA5String;
import telvilia.sig.asn.ObjectIdentifier;
import telvilia.sig.asn.OctetString;
import telvilia.sig.asn.Sequence;

/**
Encapsulates a GeneralName structure from X.509
 * 
GeneralName ::= CHOICE {
     otherName                       [0]     OCTETSTRING,
     rfc822Name                      [1]     IA5String,
     dNSName                         [2]     IA5String,
     x400Address                     [3]     OCTETSTRING,
     directoryName                   [4]     X500Name,
     ediPartyName                    [5]     EDIPartyName,
     uniformResourceIdentifier       [6]     IA5String,
     iPAddress                       [7]     OCTETSTRING,
     registeredID                    [8]     ObjectIdentifier }

 @see Sequence 
 @see DirectoryString
 @see Choice 
 @see AsnObject
 *
 */
public class GeneralName extends Choice
{
  /**
   * Only rfc822Name and uniformResourceIdentifier have getters in this class.
   */
  private OctetString otherName = null;
  private IA5String rfc822Name = null;
  private IA5String dNSName = null;
  private OctetString x400Address = null;
  private X500Name directoryName = null;
  private EDIPartyName ediPartyName = null;
  private IA5String uniformResourceIdentifier = null;
  private OctetString iPAddress = null;
  private ObjectIdentifier registeredID = null;

  /**
   * Constructor.
   */
  public GeneralName()
  {
    //otherName           OCTETSTRING,
    otherName = new OctetString("otherName");
    // Alternatives are added in the order of the [0] to [8] list above. Keep that order when
    // adding or moving an alternative.
    addComponent(otherName);
    //rfc822Name          IA5String,
    rfc822Name = new IA5String("rfc822Name");
// rfc822Name is the only alternative given a value at construction; the others keep their
// defaults.
rfc822Name.setValue("");
    addComponent(rfc822Name);
    //dNSName             IA5String,
    dNSName = new IA5String("dNSName");
    addComponent(dNSName);
    //x400Address         OCTETSTRING,
    x400Address = new OctetString("x400Address");
    addComponent(x400Address);
    //directoryName       X500Name,
    directoryName = new X500Name("directoryName");
    addComponent(directoryName);
    //ediPartyName        EDIPartyName,
    ediPartyName = new EDIPartyName("ediPartyName");
    addComponent(ediPartyName);
    //uniformResourceIdentifier IA5String,
    uniformResourceIdentifier = new IA5String("uniformResourceIdentifier");
    addComponent(uniformResourceIdentifier);
    //iPAddress           OCTETSTRING,
    iPAddress = new OctetString("iPAddress");
    addComponent(iPAddress);
    //registeredID        ObjectIdentifier }
    registeredID = new ObjectIdentifier("registeredID");
    addComponent(registeredID);
  }

  /**
   * Constructor.
   * @param identifier The GeneralName's identifier.
   */
  public GeneralName(String identifier)
  {
    this();
    setIdentifier(identifier);
  }

  /**
  Returns the rfc822Name component
  @return IA5String
  */
  public IA5String getRfc822Name()
  {
    return rfc822Name;
  }
  /**
  Returns the uniformResourceIdentifier component
  @return IA5String
  */
  public IA5String getUniformResourceIdentifier()
  {
    return uniformResourceIdentifier;
  }
  /**
  Encapsulates a directory identifier

  EDIPartyName ::= SEQUENCE {
       nameAssigner                    [0]     DirectoryString OPTIONAL,
       partyName                       [1]     DirectoryString }

   */
  public static class EDIPartyName extends Sequence
  {
    /**
     * nameAssigner is created at declaration and partyName in the constructor. Both are tagged
     * before being added.
     */
    DirectoryString nameAssigner = new DirectoryString("nameAssigner");
    DirectoryString partyName;

    /**
     * Constructor.
     */
    public EDIPartyName()
    {
      // CONTEXT is the context-specific class, 0x80 in the identifier octet. The tag number follows
      // it: 0 here and 1 for partyName, as in the definition.
      nameAssigner.setTag(CONTEXT,0,EXPLICIT,true);
      // Only nameAssigner is marked optional, matching its OPTIONAL in the definition. partyName
      // is always present.
      nameAssigner.setOptional(true);
      addComponent(nameAssigner);
      partyName = new DirectoryString("partyName");
      partyName.setTag(CONTEXT,1,EXPLICIT,true);
      addComponent(partyName);
    }
    /**
     * Constructor.
     * @param identifier The identifier.
     */
    public EDIPartyName(String identifier)
    {
      this();
      setIdentifier(identifier);
    }
  }
}
