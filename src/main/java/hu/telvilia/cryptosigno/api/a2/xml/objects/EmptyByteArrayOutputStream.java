/*
 * Discards everything written: the write overloads and writeTo do nothing, size stays zero and
 * toByteArray returns one shared empty array, so digest streams can use it as a sink without
 * buffering.
 */
package hu.telvilia.cryptosigno.api.a2.xml.objects;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class EmptyByteArrayOutputStream extends ByteArrayOutputStream
{
    private final static byte[] EMPTY = new byte[0];
    
    public EmptyByteArrayOutputStream()
    {
        super(1);
    }

    @Override
    public synchronized void write(int n)
    {
    }

    @Override
    public synchronized void write(byte[] a, int offset, int len)
    {
    }
    
    @Override
    public synchronized void writeTo(OutputStream out)
    throws IOException
    {
    }
    
    @Override
    public synchronized byte[] toByteArray()
    {
        return EMPTY;
    }
}
