package hu.telvilia.cryptosigno.api.a2.timestamp;

import hu.telvilia.cryptosigno.api.TimeStampDecodeException;
import hu.telvilia.cryptosigno.api.TimeStampRequestException;
import hu.telvilia.cryptosigno.api.TimeStampVerifyException;
import hu.telvilia.cryptosigno.api.a2.xml.objects.Digester;
import hu.telvilia.cryptosigno.api.a2.xml.objects.MessageImprint;

/**
 * Obtains RFC 3161 time stamp responses from a TSA. The first two requestTimeStamp forms hash the
 * data with the default time stamp digest algorithm and differ only in the policy identifier sent.
 * The third sends a ready message imprint with the default policy. All three return the encoded
 * TimeStampResponse and keep three failure causes apart: transport or socket errors, an
 * undecodable response, and a response judged tampered. The last can arise even when the TSA did
 * answer.
 */
public interface TimeStampHandler extends Digester{

    /**
     * Returns a time stamp request response with the default params.
     *
     * <p>It calculates the message imprint from the data using the default time stamp digest algorithm. 
     * Then it sends a request to the TSA service using the default policy identifier.
     * 
     * @param data the data which has to be time stamped.
     * 
     * @return the time stamp signature (RFC 3161 TimeStampResponse)
     *
     * @exception hu.telvilia.cryptosigno.api.TimeStampRequestException error sending time stamp request or socket error
     * @exception hu.telvilia.cryptosigno.api.TimeStampDecodeException error decoding time stamp response
     * @exception hu.telvilia.cryptosigno.api.TimeStampVerifyException tampered or manipulated time stamp response
     */
    public byte[] requestTimeStamp(byte[] data) throws TimeStampRequestException, TimeStampDecodeException, TimeStampVerifyException;

    /**
     * Returns a time stamp request response.
     *
     * <p>It calculates the message imprint from the data using the default time stamp digest algorithm.
     * Then it sends a request to the TSA service using the provided policy identifier.
     * @param data the data which has to be time stamped.
     * @param policy time stamp policy identifier
     * @return the time stamp signature (RFC 3161 TimeStampResponse)
     * 
     * @exception hu.telvilia.cryptosigno.api.TimeStampRequestException error sending time stamp request or socket error
     * @exception hu.telvilia.cryptosigno.api.TimeStampDecodeException error decoding time stamp response
     * @exception hu.telvilia.cryptosigno.api.TimeStampVerifyException tampered or manipulated time stamp response
     */
    public byte[] requestTimeStamp(byte[] data, String policy) throws TimeStampRequestException, TimeStampDecodeException, TimeStampVerifyException;

    /**
     * Returns a time stamp request response.
     *
     * <p>Sends a request to the TSA service using the message imprint provided and the default policy id.
     * 
     * @param imprint message imprint which has to be time stamped.
     * @return the time stamp signature (RFC 3161 TimeStampResponse)
     *
     * @exception hu.telvilia.cryptosigno.api.TimeStampRequestException error sending time stamp request or socket error
     * @exception hu.telvilia.cryptosigno.api.TimeStampDecodeException error decoding time stamp response
     * @exception hu.telvilia.cryptosigno.api.TimeStampVerifyException tampered or manipulated time stamp response
     */
    public byte[] requestTimeStamp(MessageImprint imprint) throws TimeStampRequestException, TimeStampDecodeException, TimeStampVerifyException;
}
