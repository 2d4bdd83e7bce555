/*
 * Models a BIT STRING as packed bytes plus the count of unused low bits in the last byte. The
 * boolean and text constructors pack bits high bit first and toBitString unpacks them; decode
 * reads the unused-bit octet ahead of the data.
 */
package telvilia.tsa.asn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import telvilia.tsa.util.UTIL;

public class BitString2 extends Asn1Type
{
	protected byte[] bytes;
	protected int unusedBits;

	protected BitString2()
	{
		tag = Asn1Tag.BIT_STRING;
	}

	public BitString2(boolean[] abOfBits)
	{
		this();
		int i = abOfBits.length;
		// For 10 bits, 10 % 8 = 2 leaves 6 unused and (10 + 7) / 8 = 2 bytes are needed; a
		// multiple of 8 leaves 0 unused.
		unusedBits = (8 - i % 8) % 8;
		bytes = new byte[(i + 7) / 8];
		int j;
		for(j = 0; j < i; j++)
		{
			// Each bit enters at the low end, so the last partial byte ends right-aligned; for
			// bits 1,0,1 it holds 0b101.
			bytes[j / 8] <<= 1;
			if(abOfBits[j])
				bytes[j / 8]++;
		}

		// Only when unusedBits is nonzero does j / 8 point at a real, partial last byte; the shift
		// moves 0b101 up to 0b10100000.
		if(unusedBits > 0)
			bytes[j / 8] <<= unusedBits;
	}

	public BitString2(byte[] bytes)
	{
		this();
		this.bytes = bytes;
		unusedBits = 0;
	}

	public BitString2(byte[] bytes, int unusedBits)
	{
		this();
		this.bytes = bytes;
		this.unusedBits = unusedBits;
	}

	public BitString2(String s)
	{
		this();
		int i = s.length();
		unusedBits = (8 - i % 8) % 8;
		bytes = new byte[(i + 7) / 8];
		int j;
		for(j = 0; j < i; j++)
		{
			bytes[j / 8] <<= 1;
			if(s.charAt(j) == '1')
				bytes[j / 8]++;
		}
		if(unusedBits > 0)
			bytes[j / 8] <<= unusedBits;
	}

	public void setValue(Object obj)
	{
		bytes = (byte[])obj;
		unusedBits = 0;
	}

	public Object getValue()
	{
		return bytes;
	}

	public String toBitString()
	{
		StringBuffer sb = new StringBuffer();
		int j =0;
		for(j = 0; j < bytes.length - 1; j++)
		{
			for(int k = 7; k >= 0; k--)
			{
				int l = 1 << k;
				if((bytes[j] & l) != 0)
					sb.append('1');
				else
					sb.append('0');
			}
		}

		// After the first loop j is the last index, and its bits print from 7 down to unusedBits,
		// so {0xA0} with 5 unused gives "101". The length check keeps an empty array from being
		// read.
		for(int i = 7; bytes.length > 0 && i >= unusedBits; i--)
		{
			int k = 1 << i;
			if((bytes[j] & k) != 0)
				sb.append('1');
			else
				sb.append('0');
		}

		return sb.toString();
	}
	protected void encode(OutputStream stream)
		throws IOException
	{
		stream.write(bytes);
		stream.write(unusedBits);
	}

	protected void decode(int i, InputStream asn1inputstream)
		throws IOException
	{
		if(i < 1)
			throw new IOException("BIT STRING content length " + i + " is invalid");
		int unused = asn1inputstream.read();
		// A -1 from end of stream fails here too, and content holding only this octet must declare
		// 0 unused bits.
		if(unused < 0 || unused > 7 || (i == 1 && unused != 0))
			throw new IOException("BIT STRING unused bit count " + unused + " is invalid");
		unusedBits = unused;
		bytes = new byte[i - 1];
		UTIL.FillArray(bytes, asn1inputstream);
	}

	public int getUnusedBits()
	{
		return unusedBits;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append(bytes.length);
		sb.append(" byte(s); ");
		sb.append(unusedBits);
		sb.append(" not valid bit(s)");
		return sb.toString();
	}

	private BitString2(RuntimePermission permission)
	{
	}

	// Returns the runtime class name; the permission only selects the private constructor.
	private static String className(String s)
	{
		return new BitString2(new RuntimePermission(s)).getClass().getName();
	}

	public static String ToString()
	{
		return className("-");
	}

}
