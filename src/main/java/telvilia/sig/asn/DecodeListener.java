package telvilia.sig.asn;

/**
### public interface DecodeListener
  Implementations of this interface receive notifications
  of decoded objects.

*/
public interface DecodeListener {
  void objectDecoded(AsnObject obj) throws DecodeException;
}
