/*
 * Decodes base64 text from the wrapped stream, collecting four significant characters at a time
 * and handing out up to three bytes from them. CR and LF are skipped as whitespace. Other unknown
 * bytes raise DecodeException, or are skipped when ignoreInvalid is set. Once input ends on a
 * group boundary, every later read returns -1.
 */
package telvilia.tsa.base64;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads base64 encoded text and decodes it into binary data.
 */
public class PemInputStream extends FilterInputStream {
	protected static final int PADDING = -3;
	protected static final int WHITESPACE = -2;
	protected static final int INVALID = -1;

	protected int[] decodeTable;
	private boolean ignoreInvalid;

	public PemInputStream(InputStream stream) {
		super(stream);
		eof = false;
		ignoreInvalid = false;
		decodeTable = new int[256];
		initDecodeTable(decodeTable);
	}

	public PemInputStream(InputStream stream, boolean ignoreInvalid) {
		super(stream);
		eof = false;
		decodeTable = new int[256];
		this.ignoreInvalid = ignoreInvalid;
		initDecodeTable(decodeTable);
	}

	public void setIgnoreInvalid(boolean flag) {
		ignoreInvalid = flag;
	}

	private byte singleByte[] = new byte[1];

	public int read() throws DecodeException, IOException
	{
		if(read(singleByte, 0, 1) < 0) {
			return -1;
		} else {
			return singleByte[0] & 0xff;
		}
	}

	public int read(byte[] dst, int offset, int length) throws DecodeException, IOException
	{
		if(eof) {
			return -1;
		}

		int index = 0;
		while(true) {
			if(bufferPos < bufferLength) {
				// Pre-incrementing bufferPos passes part 1, 2 or 3 to decodeByte, since a refill
				// resets it to 0.
				dst[offset + index++] = (byte) decodeByte(decodedBuffer, ++bufferPos);
				if(index >= length) return index;
			} else {
				bufferPos = 0;

				for(int i = 0; i < 4; ) {
					// Requests only as many bytes as there are characters still missing from the
					// quad; skipped characters leave i short and force another read.
					int rBytes = in.read(encodedBuffer, 0, 4 - i);
					if(rBytes == -1) {
						// End of input inside a quad is an error; at a group boundary, bytes
						// already stored in this call are returned first.
						if(i != 0) {
							throw new DecodeException("Invalid length");
						} else {
							eof = true;

							if(index == 0) {
								return -1;
							} else {
								return index;
							}
						}
					}
					for(int j = 0; j < rBytes; j++) {
						int ch = encodedBuffer[j] & 0xff;
						int c = decodeTable[ch];
						if(c >= 0) {
							decodedBuffer[i++] = (byte) c;
						} else if(c != INVALID || ignoreInvalid) {
							if(c == PADDING) {
								if(i != 0) {
									throw new DecodeException("Invalid character '" + ch + "'");
								}

								handleSentinel(encodedBuffer);
								break;
							}
						} else {
							throw new DecodeException("Invalid character '" + ch + "'");
						}
					}

				}

				// '=' decodes to 64, the same value as '@', so a quad ending in "==" yields one
				// byte and one ending in a single '=' yields two. For example, "TQ==" gives 19,
				// 16, 64, 64 and thus the single byte 0x4D.
				if(decodedBuffer[2] == '@') {
					if(decodedBuffer[3] != '@') {
						throw new DecodeException("Invalid padding");
					}

					bufferLength = 1;
				} else
					if(decodedBuffer[3] == '@')
						bufferLength = 2;
					else
						bufferLength = 3;
				}
		}
	}

	protected void handleSentinel(byte[] buf) throws IOException {
		;
	}

	private static final int decodeByte(byte[] s, int part)
	{
		switch (part) {
			case 1:
				return (s[0] & 0x3f) << 2 | (s[1] & 0x30) >>> 4;
			case 2:
				return (s[1] & 0xf) << 4 | (s[2] & 0x3c) >>> 2;
			case 3:
				return (s[2] & 3) << 6 | s[3] & 0x3f;
		}

		return 0;
	}

	private static void initDecodeTable(int[] table) {
		int i = 0;
		while(i < table.length) {
			table[i] = INVALID;
			i++;
		}

		byte[] ENCODE_TABLE = Base64EncoderStream.ENCODE_TABLE;
		for(i = 0; i < ENCODE_TABLE.length; i++) {
			// '=' is the last table entry, so it maps to 64 rather than to PADDING.
			table[ENCODE_TABLE[i]] = i;
		}

		table[13] = WHITESPACE;
		table[10] = WHITESPACE;

	}

	private boolean eof = false;
	private int bufferPos;
	private int bufferLength;

	private byte decodedBuffer[] = new byte[4];
	private byte encodedBuffer[] = new byte[4];
}
