/*
 * Passes reads through to the wrapped stream and writes every byte actually returned to a side
 * output stream.
 */
package telvilia.tsa.asn.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Input stream that copies every byte read to the given output stream.
 */
class TeeInputStream extends FilterInputStream {

	private OutputStream output;
	private byte[] singleByte = new byte[1];

	public TeeInputStream(InputStream input, OutputStream output) {
		super(input);
		this.output = output;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int read = in.read(b, off, len);
		if (read > 0) {
			output.write(b, off, read);
		}
		return read;
	}

	/**
	 * Routes single-byte reads through the bulk read so that copying happens in one place; a read
	 * of 0 is retried until a byte or end of stream arrives.
	 */
	public int read() throws IOException {
		int b;
		synchronized (singleByte) {
			do {
				b = read(singleByte, 0, 1);
			} while (b == 0);

			if (b > 0) {
				return singleByte[0] & 0xFF;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Marking is disabled so that bytes cannot be reread and copied to the output twice.
	 */
	public void mark(int readLimit) {
	}

	public boolean markSupported() {
		return false;
	}
}
