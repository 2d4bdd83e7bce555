/*
 * Wraps a stream in PushbackInputStream and tracks how many bytes have been consumed net of
 * pushbacks, for callers that need their current offset.
 */
package telvilia.tsa.asn;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 *Does the same thing as a PushbackInputStream, except that it is counting
 * number of bytes read from it
 */
class CountingInputStream extends PushbackInputStream
{
    int count;

    public CountingInputStream(InputStream in)
        {
        super( in );
        this.count = 0;
        }

    public int getCount()
        {
        return count;
        }

    public int read()
    throws IOException
        {
        int val = super.read();
        if (val != -1)
            {
            count++;
            }
        return val;
        }

    public int read(byte[] b)
    throws IOException
        {
        return read( b, 0, b.length );
        }

    public int read(byte[] b, int off, int len)
    throws IOException
        {
        int valCount = super.read( b, off, len );
        // End of stream (-1) and zero-length reads leave the count unchanged.
        if (valCount > 0)
            {
            count += valCount;
            }
        return valCount;
        }

    public void unread(int b)
    throws IOException
        {
        super.unread( b );
        // Taking one off keeps the count net, so a byte unread and then read again is counted
        // once.
        count--;
        }
    }
