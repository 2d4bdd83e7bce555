package telvilia.sig.asn;

/**
### telvilia.sig.asn.DecodeTag
An <strong>telvilia.sig.asn.DecodeTag</strong> represents the binary identifier and
length octets in a BER-encoded byte stream.

*/
public class DecodeTag {
  private byte[] octets = null;
  private int tagOffset = 0;
  private int reserved = 0;

  private int identifierOctet = 0;
  private int tagLength = 0;
  private int contentLength = 0;

  public DecodeTag() {
  }

  public DecodeTag(DecodeStream stream) {
    decode(stream);
  }

/**
### public void decode(DecodeStream stream)
  Initialize the tag from the encoded BER stream.
 */
  public void decode(DecodeStream stream) {
    int j;

    octets = stream.getBytes();
    tagOffset = stream.getPosition();
    identifierOctet = stream.read();

    if (getTagNumber() == 0x1f) {
      throw new UnsupportedOperationException
        ("high-tag-number form (tag number > 30) not implemented.");
    }

    j = stream.read();

    if ((j & 0x80) == 0) { // definite, short form
      contentLength = (j & 0x7f);
    } else {
      j &= 0x7f;

      if (j != 0) {
        if (j > 4)
          throw new UnsupportedOperationException(
            "more than four length octets not supported.");

        contentLength = 0;

        for (int k = 0; k < j; k++) {
          contentLength = (contentLength << 8) | (stream.read() & 0xff);
        }
      } else {
        contentLength = -1;
      }
    }

    tagLength = stream.getPosition() - tagOffset;
  }


/**
### public int getContentLength()
 */
  public int getContentLength() {
    return contentLength;
  }


/**
### public int getContentOffset()
 */
  public int getContentOffset() {
    return tagOffset + tagLength;
  }


/**
### public byte[] getEncodedContents()

  Get the encoded contents of the object represented by the tag.
  @return the encoded contents of the object.
 */
  public byte[] getEncodedContents() {
    byte[] contents = new byte[contentLength];
    System.arraycopy(octets, getContentOffset(), contents, 0, contents.length);
    return contents;
  }


/**
### public byte[] getEncodedObject()

  Get the complete encoded BER representation, including identifier and
  length octets.
  @return a byte array containing the BER representation of the object.
 */
  public byte[] getEncodedObject() {
    byte[] object = new byte[tagLength + contentLength];
    System.arraycopy(octets, tagOffset, object, 0, object.length);
    return object;
  }


/**
### public byte[] getOctets()

  Get data array containing the original contents of the tag and
  associated subitems; this, together with the values returned by
  <strong>getTagOffset()</strong>, <strong>getTagLength()</strong>,
  <strong>getContentOffset()</strong>, and, <strong>
  getContentLength()</strong> can be used to extract the entire object or
  some other subcomponent.
  @return a data array containing all the tag's original contents.
 */
  public byte[] getOctets() {
    return octets;
  }


/**
### public int getTagClass()
 */
  public int getTagClass() {
    return identifierOctet & 0xc0;
  }


/**
### public int getTagLength()
 */
  public int getTagLength() {
    return tagLength;
  }


/**
### public int getTagNumber()
 */
  public int getTagNumber() {
    return identifierOctet & 0x1f;
  }


/**
### public int getTagOffset()
 */
  public int getTagOffset() {
    return tagOffset;
  }


/**
### public boolean isConstructed()
 */
  public boolean isConstructed() {
    return (identifierOctet & 0x20) == 0x20;
  }


/**
### public boolean isDefiniteLength()
 */
  public boolean isDefiniteLength() {
    return contentLength >= 0;
  }


/**
### public boolean isEndOfContents()
 */
  public boolean isEndOfContents() {
    return (identifierOctet == 0) && (contentLength == 0);
  }


/**
### markContentEnd(DecodeStream stream)
  Set the content length by finding the current position in the stream
  and subtracting the content's offset.
 */
  public void markContentEnd(DecodeStream stream) {
    if (contentLength >= 0) {
      // Already marked
    } else {
      contentLength = stream.getPosition() - getContentOffset();
    }
  }
}
