/*
 * Holds an ASN.1 INTEGER as a BigInteger. Encoding writes the value's two's-complement content
 * bytes, and decoding reads exactly len content bytes from the stream and rebuilds the value from
 * them.
 */
package telvilia.tsa.asn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

import telvilia.tsa.util.UTIL;

public class Asn1Integer extends Asn1Type {
	private static final int READ_CHUNK = 4096;
	BigInteger value;

	protected Asn1Integer() {
		tag = Asn1Tag.INTEGER;
	}
	
	public Asn1Integer(int value) {
		this();
		this.value = BigInteger.valueOf(value);
	}
	
	public Asn1Integer(BigInteger value) {
		this();
		this.value = value;
	}
	
	public void setValue(Object value) {
		this.value = (BigInteger) value;
	}

	public Object getValue() {
		return value;
	}
	
	protected void encode(OutputStream os) throws IOException {
		// toByteArray gives the shortest big-endian two's-complement form, so 128 is written as 00
		// 80 and -1 as FF.
		os.write(value.toByteArray());
	}
	
	protected void decode(int len, InputStream is) throws IOException {
		if (len < 0) {
			throw new IOException("DER decode: - invalid INTEGER length " + len);
		}
		byte[] b = readContent(len, is);
		// BigInteger(byte[]) reads the bytes as signed big-endian, which mirrors encode.
		value = new BigInteger(b);	
	}

	private static byte[] readContent(int len, InputStream is) throws IOException {
		// Lengths above one chunk are read piece by piece, so the buffer only grows as bytes
		// actually arrive.
		if (len <= READ_CHUNK) {
			byte[] b = new byte[len];
			UTIL.FillArray(b, is);
			return b;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream(READ_CHUNK);
		byte[] chunk = new byte[READ_CHUNK];
		int remaining = len;
		while (remaining > 0) {
			int n = Math.min(remaining, READ_CHUNK);
			// The shared chunk is reused for full blocks, and the last block gets an exact-size
			// array; for example, len 10000 reads 4096, 4096 and then 1808.
			byte[] part = (n == READ_CHUNK) ? chunk : new byte[n];
			UTIL.FillArray(part, is);
			bos.write(part, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}

	public String toString() {
		StringBuffer buf = new StringBuffer().append(super.toString());
		buf.append(value);
		return buf.toString();
	}
	
	public static String ToString() {
		return Asn1Integer.class.getName();
	}
}
