package telvilia.sig.der;

/**
 * AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }
 */
public class SignatureAlgorithm extends ObjectValuePair
{
  public static SignatureAlgorithm getInstance(Object obj)
  {
    if (obj instanceof SignatureAlgorithm)
    {
      return (SignatureAlgorithm)obj;
    }
    if (obj instanceof DERInputStream)
    {
      return new SignatureAlgorithm((DERInputStream)obj);
    }

    throw new IllegalArgumentException("Invalid AlgorithmIdentifier: " + obj);
  }

  public SignatureAlgorithm(DERTag algorithm)
  {
    super(algorithm);
  }

  public SignatureAlgorithm(DERTag algorithm, DEREncodable2 parameters)
  {
    super(algorithm, parameters);
  }

  public SignatureAlgorithm(DERInputStream seq)
  {
    super(seq);
  }
}
