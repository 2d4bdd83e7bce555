/*
 * Joins the chunks handed out by Asn1InputStream.readChunk into one continuous byte stream. The
 * fields chunk, position and remaining track the current chunk; reads drain it, then call
 * loadChunk for the next, and the first null from the source sets eof so every later read returns
 * -1 without asking the source again. close is passed on to the chunk source.
 */
package telvilia.tsa.asn;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream for reading the segmented ASN1 types. It allows reading the
 * segmented object directly with a single service call.
 *
 */
class ChunkedInputStream extends InputStream
        {
        boolean eof;
        Asn1InputStream chunkSource;
        byte[] chunk;
        int position;
        int remaining;

        private final Asn1InputStream owner;

        public ChunkedInputStream(Asn1InputStream in_asn1in, Asn1InputStream chunkSource)
                {
                this.owner = in_asn1in;
                eof = false;
                this.chunkSource = chunkSource;
                }

        /**
         * Fills up to len bytes across chunk boundaries: with len 10 and 4 bytes left it copies 4,
         * loads the next chunk of 8, copies 6, leaves 2 and returns 10. If the source ends first
         * it returns the partial count, or -1 when nothing was copied.
         */
        public int read(byte[] b, int off, int len)
                throws IOException
                {
                int filledUpTo = 0;
                int remainingInb = len;
                byte[] dest = b;
                int offset = off;

                // The first pass uses bytes left over from an earlier call before any new chunk is
                // loaded.
                do
                        {
                        if (remaining >= remainingInb)
                                {
                                System.arraycopy( chunk, position, dest, filledUpTo + offset, remainingInb );
                                remaining -= remainingInb;
                                position += remainingInb;
                                filledUpTo += remainingInb;
                                return filledUpTo;
                                }
                        else if (remaining > 0)
                                {
                                System.arraycopy( chunk, position, dest, filledUpTo + offset, remaining );
                                remainingInb -= remaining;
                                filledUpTo += remaining;
                                remaining = 0;
                                }
                        } while (loadChunk() != -1);

                if (filledUpTo == 0)
                        {
                        return -1;
                        }
                else
                        {
                        return filledUpTo;
                        }
                }

        public int read()
                throws IOException
                {
                do
                        {
                        if (remaining > 0)
                                {
                                remaining--;
                                // Masking with 0xFF makes bytes 0x80 to 0xFF return 128 to 255, so
                                // -1 still means only end of stream.
                                return 0xFF & chunk[position++];
                                }
                        } while (loadChunk() != -1);

                return -1;
                }

        /**
         * Returns the new chunk's length, which may be 0, so an empty chunk just sends the read
         * loops round again.
         */
        private int loadChunk()
                throws IOException
                {
                if (eof)
                        {
                        return -1;
                        }

                chunk = chunkSource.readChunk();
                if (chunk == null)
                        {
                        eof = true;
                        return -1;
                        }
                remaining = chunk.length;
                position = 0;
                return remaining;
                }

        public void close()
                throws IOException
                {
                chunkSource.close();
                }
        }
