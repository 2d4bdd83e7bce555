/*
 * Keeps one DigestHolder per AlgorithmIdentifier, creating each holder with the same
 * DigestProvider. Algorithms are registered first as empty holders. Their digests are then filled
 * in one of three ways: computeDigests hashes a byte array, wrapStream hashes data as it is read,
 * and putDigest or updateDigest store a digest supplied by the caller. Lookups scan the elements
 * in order and match each holder against the identifier with DigestHolder.equals.
 */
package telvilia.tsa.asn.cms;

import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

import telvilia.tsa.asn.common.AlgorithmIdentifier;

class DigestSet
extends Vector 
{
  /**
   * Passed to every DigestHolder that addAlgorithm and putDigest create.
   */
  private final DigestProvider provider;

  DigestSet(DigestProvider p)
  {
    provider = p;
  }

  DigestSet(DigestProvider p, AlgorithmIdentifier[] algorithms)
  {
    this(p);
    addAlgorithms(algorithms);
  }

  void computeDigests(byte[] data)
  throws NoSuchAlgorithmException
  {
    // Each call takes a fresh MessageDigest and replaces the stored digest. If a later algorithm
    // fails, the holders before it have already been updated.
    for (int i=0; i<elementCount; ++i)
    {
      DigestHolder digestHolder = (DigestHolder) elementData[i];
      MessageDigest digest = null;
      try
      {
        digest = digestHolder.algorithm.getMessageDigestInstance();
      }
      catch (Exception e)
      {
        throw new NoSuchAlgorithmException("No MessageDigest implementation for "
          + digestHolder.algorithm.getAlgorithm().getName());
      }
      digestHolder.digest = digest.digest(data);
    }
  }

  InputStream wrapStream(InputStream dataInput, boolean forceNewDigest)
  throws NoSuchAlgorithmException
  {
    for (int i=0; i<elementCount; ++i)
    {
      DigestHolder digestHolder = (DigestHolder) elementData[i];
      // If forceNewDigest is false, a holder that already has a MessageDigest is not wrapped
      // again, so that digest does not see data read from the returned stream.
      if (forceNewDigest || digestHolder.messageDigest == null)
      {
        try
        {
          digestHolder.messageDigest =
            digestHolder.algorithm.getMessageDigestInstance();
        }
        catch (Exception e)
        {
          throw new NoSuchAlgorithmException("No MessageDigest implementation for "
            + digestHolder.algorithm.getAlgorithm().getName());
        }
        // Each new DigestInputStream wraps the previous one, so one pass over the returned stream
        // updates all the digests that were wrapped.
        dataInput = new DigestInputStream(dataInput, digestHolder.messageDigest);
      }
    }
    return dataInput;
  }

  void addAlgorithms(AlgorithmIdentifier[] algIds)
  {
    for (int i=0; i<algIds.length; ++i) addAlgorithm(algIds[i]);
  }

  void updateDigest(AlgorithmIdentifier algId, byte[] digest)
  throws NoSuchAlgorithmException
  {
    findEntry(algId).setDigest(digest);
  }

  AlgorithmIdentifier[] getAlgorithms()
  {
    AlgorithmIdentifier[] returnValue =
      new AlgorithmIdentifier[elementCount];
    for (int i=0; i<elementCount; ++i)
      returnValue[i] = ((DigestHolder) elementData[i]).algorithm;
    return returnValue;
  }

  private int indexOfAlgorithm(AlgorithmIdentifier algId)
  {
    for (int i=0; i<elementCount; ++i)
      if (((DigestHolder) elementData[i]).equals(algId))
        return i;
    return -1;
  }

  private DigestHolder findEntry(AlgorithmIdentifier algId)
  throws NoSuchAlgorithmException
  {
    for (int i=0; i<elementCount; ++i)
    {
      DigestHolder holder = (DigestHolder) elementData[i];
      if (holder.equals(algId)) return holder;
    }
    // updateDigest and getDigest raise this for an unregistered algorithm.
    throw new NoSuchAlgorithmException(
      "No such MessageDigest: " + algId.getName());
  }

  byte[] getDigest(AlgorithmIdentifier algId)
  throws NoSuchAlgorithmException
  {
    return findEntry(algId).getDigest();
  }

  boolean hasAlgorithm(AlgorithmIdentifier algorithm)
  {
    try
    {
      // Any exception from the lookup, not only a missing entry, makes this return false.
      findEntry(algorithm);
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  void putDigest(AlgorithmIdentifier alg, byte[] digest)
  {
    DigestHolder entry = new DigestHolder(provider, alg, digest);
    int index = indexOfAlgorithm(alg);
    // An existing entry is replaced in place, so its position is kept and no duplicate is added.
    if (index == -1)
      addElement(entry);
    else
      setElementAt(entry, index);
  }

  /* Create a placeholder for this algorithm */

  boolean addAlgorithm(AlgorithmIdentifier alg)
  {
    // Duplicates are skipped, and false tells the caller the algorithm was already present.
    if (!hasAlgorithm(alg))
    {
      addElement(new DigestHolder(provider, alg));
      return true;
    }
    else
    {
      return false;
    }
  }
}
