package telvilia.tsa.asn;

import java.io.ByteArrayOutputStream;

/**
 * Instances of this class contain a byte array, but new bytes written to this
 * <code>ReversedByteArrayOutputStream</code> will be appended at the beginning of the
 * array.
 * There is an inherent overhead associated with an instance of this class, because
 * it mainly utilises superclass methods.
 */
class ReversedByteArrayOutputStream extends ByteArrayOutputStream
{

	/**
	 * Creates a new byte array output stream, with a buffer capacity of
	 * the specified size, in bytes.
	 *
	 * @param   size   the initial size.
	 * @exception  IllegalArgumentException if size is negative.
	 */
	public ReversedByteArrayOutputStream(int size)
	{
		super(size);
	}
	
	/**
	 * Writes <code>len</code> bytes from the specified byte array
	 * starting at offset <code>off</code>; they are stored in reversed order.
	 *
	 * @param   b     the data.
	 * @param   off   the start offset in the data.
	 * @param   len   the number of bytes to write.
	 */
	public void write(byte b[], int off, int len)
	{
		// Copied first so that reversing does not alter the caller's array.
		byte b2[] = new byte[len];
		System.arraycopy(b, off, b2, 0, len);
		// Each block is stored reversed and toByteArray reverses the whole, so blocks come out
		// last written first, each in its own order: "AB" then "CD" yields "CDAB".
		super.write(reverse(b2), 0, len); 
	}

	/**
	 * Writes the complete contents of the specified byte array;
	 * they are stored in reversed order.
	 *
	 * @param   b   the data.
	 */
	public void write(byte b[])
	{
		// Cloned so the caller's array keeps its order.
		byte[] clone = b.clone();
		super.write(reverse(clone), 0, clone.length);
	}
	           
	/**
	 * Writes the specified byte to this byte array output stream.
	 *
	 * @param   b   the byte to be written.                
	 */
	public void write(int b)
	{
		// A single octet is its own reverse, so it is stored unchanged.
		super.write(b);
	}             
	   
	/**
	 * Reverses the given array in place and returns it.
	 */
	private byte[] reverse(byte[] b) {
		// For an empty array j is -1 and the loop does not run.
		int i = 0, j = b.length - 1;
		while (i < j) {
			byte h = b[i];
			b[i++] = b[j];
			b[j--] = h; 
		}
		return b;
	}
	
	/**
	 * Returns the current contents of this output stream, as a byte array.
	 * Data written to this class will be at reversed order compared
	 * to {@link ByteArrayOutputStream}.
	 *
	 * @return  the current contents of this output stream, as a byte array.
	 */
	public synchronized byte[] toByteArray()
	{
		// super.toByteArray returns a copy, so reversing it leaves the internal buffer as stored.
		// Only this method undoes the reversal; inherited writeTo and toString see the stored
		// order.
		return reverse(super.toByteArray());
	}
}
/* End of the class. */
