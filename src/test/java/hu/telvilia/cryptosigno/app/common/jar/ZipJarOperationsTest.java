package hu.telvilia.cryptosigno.app.common.jar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.telvilia.cryptosigno.app.common.AbstractOperation;
import hu.telvilia.cryptosigno.app.common.OperationCallback;
import hu.telvilia.cryptosigno.app.common.config.DefaultPasswordHandlerMainTest;
import hu.telvilia.cryptosigno.app.common.io.FileSaveOperation;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;

/** Zip and jar packing, unpacking and examining, file saving, and the command-line main of UnZipOperation. */
public class ZipJarOperationsTest {

  static final OperationCallback NOOP = new OperationCallback() { public void callback(AbstractOperation op) {} };
  static final String NR_TOKENS = "<t:NRTokens xmlns:t=\"http://www.telvilia.hu/ns/eanr/v1.0.0#\"/>";
  File dir;

  @Before
  public void folder() throws Exception {
    dir = Files.createTempDirectory("zipjar").toFile();
  }

  File write(String name, String text) throws Exception {
    File f = new File(dir, name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
    return f;
  }

  static Object run(AbstractOperation op) throws Exception {
    Object o = op.performOperationOnThisThread();
    if (o instanceof Exception) throw (Exception) o;
    return o;
  }

  static List<String> names(File zip) throws Exception {
    List<String> l = new ArrayList<String>();
    ZipFile zf = new ZipFile(zip);
    for (Enumeration e = zf.entries(); e.hasMoreElements();) l.add(((ZipEntry) e.nextElement()).getName());
    zf.close();
    return l;
  }

  File zipOf(String... nameAndText) throws Exception {
    File zip = new File(dir, "in" + System.nanoTime() + ".zip");
    ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
    for (int i = 0; i < nameAndText.length; i += 2) {
      zos.putNextEntry(new ZipEntry(nameAndText[i]));
      zos.write(nameAndText[i + 1].getBytes("UTF-8"));
    }
    zos.close();
    return zip;
  }

  @Test
  public void zipIntoFoldersThenUnzip() throws Exception {
    write("a.txt", "alpha");
    write("b.xml", "<b/>");
    ZipOperation zip = new ZipOperation(NOOP);
    zip.addFileName("a.txt", "");
    zip.addFileName("b.xml", "signed_files");
    zip.setWorkingFolder(dir);
    zip.setOutputFileName("out.zip");
    run(zip);
    assertEquals(Arrays.asList("a.txt", "signed_files/b.xml"), names(new File(dir, "out.zip")));

    File out = new File(dir, "unzipped");
    UnZipOperation unzip = new UnZipOperation(NOOP, new File(dir, "out.zip"));
    unzip.setWorkingFolder(out);
    run(unzip);
    assertEquals("alpha", new String(Files.readAllBytes(new File(out, "a.txt").toPath()), "UTF-8"));
    assertEquals("<b/>", new String(Files.readAllBytes(new File(out, "signed_files/b.xml").toPath()), "UTF-8"));
  }

  @Test
  public void unzipKeepsEntriesInsideTheWorkingFolder() throws Exception {
    File out = new File(dir, "target");
    UnZipOperation unzip = new UnZipOperation(NOOP, zipOf("../escaped.txt", "x", "ok.txt", "y"));
    unzip.setWorkingFolder(out);
    run(unzip);
    assertTrue(new File(out, "ok.txt").exists());
    assertFalse(new File(dir, "escaped.txt").exists());
  }

  @Test
  public void unzipFromABufferedStreamRewindsEachPass() throws Exception {
    File zip = zipOf("a.txt", "alpha", "b.txt", "beta");
    File out = new File(dir, "fromstream");
    InputStream in = new BufferedInputStream(new FileInputStream(zip));
    UnZipOperation unzip = new UnZipOperation(NOOP, in, (int) zip.length() + 1);
    unzip.setWorkingFolder(out);
    run(unzip);
    assertEquals("beta", new String(Files.readAllBytes(new File(out, "b.txt").toPath()), "UTF-8"));
    assertTrue(unzip.info().contains("Name=a.txt"));
    in.close();
  }

  @Test
  public void jarThenExamineAndUnjar() throws Exception {
    write("tokens.xml", NR_TOKENS);
    write("readme.txt", "plain");
    JarOperation jar = new JarOperation(NOOP);
    jar.addFileName("tokens.xml");
    jar.addFileName("readme.txt");
    jar.setWorkingFolder(dir);
    jar.setOutputFileName("out.jar");
    run(jar);
    File jarfile = new File(dir, "out.jar");
    assertFalse("packed files are removed after success", new File(dir, "readme.txt").exists());

    JarExaminer ex = new JarExaminer(jarfile);
    assertEquals("tokens.xml", ex.getNRTokensDocumentEntryName());
    assertNull(ex.getSignatureDocument());
    assertEquals(Arrays.asList("readme.txt"), ex.getFileNameList());
    // from a stream, which every entry read rewinds
    InputStream in = new BufferedInputStream(new FileInputStream(jarfile));
    JarExaminer fromStream = new JarExaminer(in, (int) jarfile.length() + 1);
    in.close();
    assertEquals("tokens.xml", fromStream.getNRTokensDocumentEntryName());
    assertEquals(Arrays.asList("readme.txt"), fromStream.getFileNameList());

    File out = new File(dir, "unjarred");
    out.mkdirs();
    UnJarOperation unjar = new UnJarOperation(NOOP, jarfile);
    unjar.setWorkingFolder(out);
    unjar.addFileNameToUnJar("readme.txt");
    run(unjar);
    assertEquals("plain", new String(Files.readAllBytes(new File(out, "readme.txt").toPath()), "UTF-8"));
    assertFalse(new File(out, "tokens.xml").exists());
  }

  @Test
  public void unjarFromAStreamIntoSubfolders() throws Exception {
    File jarfile = zipOf("sub/", "", "sub/a.txt", "alpha", "b.txt", "beta");
    File out = new File(dir, "unjarred");
    InputStream in = new BufferedInputStream(new FileInputStream(jarfile));
    UnJarOperation unjar = new UnJarOperation(NOOP, in, (int) jarfile.length() + 1);
    unjar.setWorkingFolder(out);
    run(unjar);
    assertTrue(new File(out, "sub").isDirectory());
    assertEquals("alpha", new String(Files.readAllBytes(new File(out, "sub/a.txt").toPath()), "UTF-8"));
    assertEquals("beta", new String(Files.readAllBytes(new File(out, "b.txt").toPath()), "UTF-8"));
  }

  @Test
  public void jarExaminer2GoesByEntryNames() throws Exception {
    write("XML/NRTokens.xml", NR_TOKENS);
    write("tokens.xml", NR_TOKENS);
    JarOperation jar = new JarOperation(NOOP);
    jar.addFileName("XML/NRTokens.xml");
    jar.addFileName("tokens.xml");
    jar.setWorkingFolder(dir);
    jar.setOutputFileName("named.jar");
    run(jar);
    JarExaminer2 ex = new JarExaminer2(new File(dir, "named.jar"));
    assertEquals("XML/NRTokens.xml", ex.getNRTokensDocumentEntryName());
    // the same content under another name is not read, only listed
    assertEquals(Arrays.asList("tokens.xml"), ex.getFileNameList());
  }

  @Test
  public void fileSaveWritesTheStream() throws Exception {
    byte[] data = new byte[70000];
    for (int i = 0; i < data.length; i++) data[i] = (byte) i;
    File target = new File(dir, "saved.bin");
    FileSaveOperation save = new FileSaveOperation(NOOP, new ByteArrayInputStream(data), data.length, target);
    run(save);
    assertArrayEquals(data, Files.readAllBytes(target.toPath()));
  }

  @Test
  public void replaceAStoredEntry() throws Exception {
    // a stored entry carries its CRC and sizes in the local header, as the zip tool writes small files
    byte[] old = "<old/>".getBytes("UTF-8");
    CRC32 crc = new CRC32();
    crc.update(old);
    ZipEntry e = new ZipEntry("signature/XMLSignature.xml");
    e.setMethod(ZipEntry.STORED);
    e.setSize(old.length);
    e.setCrc(crc.getValue());
    File zip = new File(dir, "stored.zip");
    ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
    zos.putNextEntry(e);
    zos.write(old);
    zos.close();
    for (int slow = 0; slow < 2; slow++) {
      UnZipOperation unzip = new UnZipOperation(NOOP, zip);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      InputStream in = new ByteArrayInputStream("<new/>".getBytes("UTF-8"));
      if (slow == 0) unzip.replaceZipEntry("signature/XMLSignature.xml", in, -1, out);
      else unzip.replaceZipEntrySafeAndSlow("signature/XMLSignature.xml", in, -1, out);
      ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
      assertEquals("signature/XMLSignature.xml", zis.getNextEntry().getName());
      assertEquals("<new/>", new String(zis.readAllBytes(), "UTF-8"));
    }
  }

  @Test
  public void replaceInZipFileReportsAMissingEntry() throws Exception {
    File zip = zipOf("attached_files/a.pdf", "%PDF");
    org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    doc.appendChild(doc.createElement("Signature"));
    try {
      new UnZipOperation(NOOP, zip).replaceXMLSignatureZipEntryInZipFile(doc);
      fail("a zip without signature/XMLSignature.xml reported as replaced");
    } catch (IllegalArgumentException expected) {
    }
    assertEquals(Arrays.asList("attached_files/a.pdf"), names(zip));
  }

  @Test
  public void mainRemakesAZipForSigning() throws Exception {
    File in = zipOf("attached_files/a.pdf", "%PDF", "xml_data/form.xml", "<form>1</form>");
    File out = new File(dir, "remade/out.zip");
    String printed = DefaultPasswordHandlerMainTest.runMain(UnZipOperation.class, in.getPath(), out.getPath());
    assertTrue(printed, printed.contains("Found XML document in input ZIP"));
    List<String> n = names(out);
    assertEquals(printed, "signature/XMLSignature.xml", n.get(0));
    assertTrue(n.toString(), n.contains("signed_files/a.pdf"));
    assertFalse(n.toString(), n.contains("xml_data/form.xml"));
  }

  @Test
  public void mainReportsMissingArguments() throws Exception {
    assertTrue(DefaultPasswordHandlerMainTest.runMain(UnZipOperation.class, "only-one").contains("Usage:"));
    assertTrue(DefaultPasswordHandlerMainTest.runMain(UnZipOperation.class, new File(dir, "nope.zip").getPath(), "x.zip").contains("input file was not found"));
  }
}
