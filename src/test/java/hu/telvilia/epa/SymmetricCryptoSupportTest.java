package hu.telvilia.epa;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.w3c.dom.Document;

import hu.telvilia.cryptosigno.api.Util;

/**
 * The encrypted '.txt' input of the signing wizard: the XML is AES-encrypted with the key that
 * "file:" plus the file's absolute path gives (as CardShowXML reads it).
 */
public class SymmetricCryptoSupportTest
{
   private static char[] passwordOf(File file)
   {
      return ("file:" + file.getAbsolutePath()).toCharArray();
   }

   private static File encryptedInput(File dir, String name) throws Exception
   {
      File txt = new File(dir, name);
      try(FileInputStream in = new FileInputStream("examples/adatszolgaltatas.xml");
          FileOutputStream out = new FileOutputStream(txt))
      {
         SymmetricCryptoSupport.Encrypt(passwordOf(txt), in, out);
      }
      return txt;
   }

   private static Document read(File txt, char[] password) throws Exception
   {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try(FileInputStream in = new FileInputStream(txt))
      {
         SymmetricCryptoSupport.Decrypt(password, in, baos);
      }
      return Util.ReadDocumentFrom(new ByteArrayInputStream(baos.toByteArray()));
   }

   @Test
   public void encryptedInputOpensWithTheKeyOfItsPath() throws Exception
   {
      File txt = encryptedInput(Files.createTempDirectory("fira-in").toFile(), "adat.txt");

      Document doc = read(txt, passwordOf(txt));

      assertEquals("Adatszolgaltatas", doc.getDocumentElement().getLocalName());
   }
}
