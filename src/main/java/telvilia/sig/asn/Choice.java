package telvilia.sig.asn;

/**
### telvilia.sig.asn.Choice
A specialization of an <strong>AsnObject</strong> implementing the ASN.1
CHOICE type.

*/
public class Choice extends AbstractStructuredObject {

  private AsnObject actual = null;

/**
### public Choice()
  Create an object with no identifier.
 */
  public Choice() {
    setType(-1);        // no tag byte for CHOICE.
  }


/**
### public Choice(String identifier)
  Create a named object.
  @param identifier the (print) name of the object.
 */
  public Choice(String identifier) {
    this();
    setIdentifier(identifier);
  }



public void copyOf(AsnObject obj) {
  super.copyOf(obj);
  Choice src = (Choice) obj;
  int actualIndex = src.indexOf(src.getActual());

  if (actualIndex >= 0) {
    setActual(getComponentAt(actualIndex));
  } else {
    setActual(null);
  }
}


/**
### public void decode(DecodeStream stream) throws DecodeException
  Override 'decode' to decode the appropriate choice.
  @param stream the stream from which to read data.
 */
  public void decode(DecodeStream stream) throws DecodeException {
    DecodeTag tag;

    log(getIdentifier() + " CHOICE");
    incrementIndent();
    try {
    stream.mark(0);
    tag = new DecodeTag(stream);
    stream.reset();

    actual = null;
    for (int i = 0; i < getComponentCount(); i++) {
      AsnObject component = getComponentAt(i);
      
      if (component.getTagNumber() == tag.getTagNumber()
          && component.getTagClass() == tag.getTagClass()) {
	actual = component;
        break;
      }
    }

    if (actual == null) {
      throw new DecodeException (getIdentifier() + " (CHOICE): " +
        "data doesn't match valid choices.");
    }

    // skip the wrapping identifier and length octets
    if (actual.getTagMethod() == EXPLICIT) {
      stream.skip(tag.getTagLength());
    }    

    actual.decode(stream);

    } finally {
      decrementIndent();
    }
  }


/**
### protected void decodeContentsConstructed(DecodeStream stream,
int length)  throws DecodeException
  Decode contents of a "constructed" object. This is not used by
  <strong>Choice</strong>.
  @param stream the stream from which to read data.
  @param length the length of the content to decode.
 */
protected void decodeContentsConstructed(DecodeStream stream,
  int length)  throws DecodeException {
  throw new UnsupportedOperationException("Choice.decodeContentsConstructed()");
}


/**
### public byte[] encode() throws EncodeException
  Override 'encode' to encode the actual component; with tag method 2
  the encoding is wrapped in constructed identifier and length octets.
 */
  public byte[] encode() throws EncodeException {
    byte[] identOctets;
    byte[] contentOctets;
    byte[] lengthOctets;

    log(getIdentifier() + " CHOICE");
    incrementIndent();
    contentOctets = actual.encode();

    if (actual.getTagMethod() == EXPLICIT) {
      identOctets = makeIdentifierOctets(actual.getTagClass(), CONSTRUCTED,
        actual.getTagNumber());
      lengthOctets = encodeLength(contentOctets.length);
      contentOctets = (byte[]) arraycat((byte[]) arraycat(identOctets,lengthOctets),
        contentOctets);
    }

    decrementIndent();

    return contentOctets;
  }


/**
### public boolean equals(Object obj)
  Compare two choices by their actual objects.
 */
public boolean equals(Object obj) {
  if (obj instanceof Choice) {
    Choice c = (Choice) obj;
    AsnObject myActual = getActual();
    AsnObject objActual = c.getActual();

    if (myActual == null) {
      return objActual == null;
    }

    return myActual.equals(objActual);
  } else {
    return false;
  }
}


/**
### public AsnObject getActual()
 */
  public AsnObject getActual() {
    return actual;
  }


protected Class getCopyableClass() {
  return (choiceClass == null)
    ? (choiceClass = classForName("telvilia.sig.asn.Choice"))
    : choiceClass;
}


/**
### public Object getValue()
  Get the value of the encapsulated object,
  (<code>null</code> if no object is encapsulated.)
 */
  public Object getValue() {
    return (actual != null) ? actual.getValue() : null;
  }


public boolean isDefaultValue() {
  return (actual != null) ? actual.isDefaultValue() : true;
}


/**
### protected byte[] encodeContents()
  Not supported. A <strong>Choice</strong> object does not have
  contents but merely refers to an actual component.
 */
protected byte[] encodeContents() {
  throw new UnsupportedOperationException("Choice.makeContentsOctets()");
}


/**
### public boolean matchTag(DecodeTag tag)
  Search for a component that matches the tag.
  @return 'true' if a matching component was found.
 */
public boolean matchTag(DecodeTag tag) {
  for (int i=0; i < getComponentCount(); i++) {
    final AsnObject comp = getComponentAt(i);

    if (comp.matchTag(tag)) {
      actual = comp;
      return true;
    }
  }

  return false;
}


/** 
### public void setActual(AsnObject actual)
  Set the actual object encapsulated. This method must be used if
  a "manually" created <strong>Choice</strong> is to be encoded;
  it is unnecessary if the instance was decoded.
  @param actual the actual object to encapsulate.
 */
  public void setActual(AsnObject actual) {
    this.actual = actual;
  }


/** 
### public void setValue(Object value)
  Set the value of the encapsulated object (fails if no
  actual object has been set.)
 */
  public void setValue(Object value) {
    if (actual != null)
      actual.setValue(value);
    else
      throw new IllegalStateException("cannot setValue() without setActual()");
  }


public String toString() {
  return (actual != null) ? actual.toString() : null;
}


  static Class choiceClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
