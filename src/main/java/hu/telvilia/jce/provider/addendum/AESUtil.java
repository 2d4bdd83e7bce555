/*
 * Streams data through AES under the given key with PKCS7 padding, which is
 * PaddedBufferedBlockCipher's default. Encrypt feeds input in ten-block chunks and Decrypt feeds
 * it one block at a time; each writes whatever processBytes releases, then the doFinal output.
 * Each call builds its own cipher, so calls share no state.
 */
package hu.telvilia.jce.provider.addendum;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AESUtil {
	public static void Encrypt(byte[] key, InputStream ins, OutputStream outs) throws IOException, CryptoException {
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new AESEngine());
		KeyParameter ciphParam = new KeyParameter(key);
		cipher.init(true, ciphParam);
		int blKey=cipher.getBlockSize()*10; // read ten blocks at a time
		// With AES's 16-byte block, chunks are 160 bytes; getOutputSize also counts bytes still
		// buffered in the cipher, so wk fits any one processBytes result and the final padded
		// block.
		int OutputSize=cipher.getOutputSize(blKey);
		byte[] msg = new byte[blKey];
		byte[] wk = new byte[OutputSize];
		int readed=0;
		int writed=0;
          for( ; (readed = ins.read(msg, 0, blKey))>0; ) {
			writed = cipher.processBytes(msg, 0, readed, wk, 0);
			if (writed > 0) {
				outs.write(wk, 0, writed);
			}
          }
		writed = cipher.doFinal(wk, 0);
		if (writed > 0) {
			outs.write(wk, 0, writed);
		}
       }

	public static void Decrypt(byte[] key, InputStream ins, OutputStream outs) throws IOException, CryptoException {
	    	PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new AESEngine());
		KeyParameter ciphParam = new KeyParameter(key);
		int lm; 
		cipher.init(false, ciphParam);

              lm = cipher.getBlockSize(); 	
		byte[] wk = new byte[lm];
		int readed =0;
		int writed = 0;
              byte[] Msg = null;
          // Decryption holds back the last block until doFinal strips the padding, so a call may
          // write nothing; doFinal then reuses the most recent Msg buffer.
          for( ; (readed = ins.read(wk, 0, lm))>0; ) {
			Msg = new byte[cipher.getOutputSize(readed)];
			writed = cipher.processBytes(wk, 0, readed, Msg, 0);
			if (writed > 0) {
				outs.write(Msg, 0, writed);
			}
          }
		writed = cipher.doFinal(Msg, 0);
		if (writed > 0) {
			outs.write(Msg, 0, writed);
		}
	}
}
