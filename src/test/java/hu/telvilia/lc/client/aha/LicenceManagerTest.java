package hu.telvilia.lc.client.aha;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import hu.telvilia.lc.LCUtils;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The licence manager against the licence server stand-in, which always refuses. Each scenario runs
 * in a JVM of its own (LicenceChildRun): its -Djdk.net.hosts.file (read once per JVM) maps the
 * host names the code names to 127.0.0.1 so that nothing resolves beyond this machine, and its HTTP
 * proxy setting brings the code's requests for http://<licence host>/... to the stand-in on a free
 * port of 127.0.0.1 (port 80 may be taken here). Past the grace period and after a refused download
 * the manager restarts the signature API, whose start refuses without licence material: the run
 * stops there.
 */
public class LicenceManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String run(String scenario) throws Exception {
		assumeFalse("the licence dialog needs a display", GraphicsEnvironment.isHeadless());
		File hosts = tmp.newFile("hosts");
		Files.write(hosts.toPath(), "127.0.0.1 lc.example lc-server.example\n".getBytes("US-ASCII"));
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		for (String a : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (a.startsWith("--add-")) cmd.add(a);
		}
		cmd.add("-Djdk.net.hosts.file=" + hosts.getAbsolutePath());
		cmd.add("-cp");
		cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		cmd.add(LicenceChildRun.class.getName());
		cmd.add(scenario);
		cmd.add(tmp.newFolder("home").getAbsolutePath());
		final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		Thread drain = new Thread() { public void run() {
			try {
				InputStream in = p.getInputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) != -1; ) synchronized (out) { out.write(buf, 0, n); }
			} catch (Exception e) {
				// the child is gone
			}
		} };
		drain.start();
		boolean ended = p.waitFor(120, TimeUnit.SECONDS);
		if (!ended) {
			p.destroy();
			if (!p.waitFor(10, TimeUnit.SECONDS)) p.destroyForcibly();
		}
		drain.join(10000);
		String output;
		synchronized (out) { output = out.toString("UTF-8"); }
		System.out.println(output);
		assertTrue("child JVM did not end:\n" + output, ended);
		return output;
	}

	/** Licence download: the stand-in refuses, the manager shows the refusal and writes no licence. */
	@Test
	public void licenceDownloadIsRefused() throws Exception {
		String out = run("download");
		assertTrue(out, out.contains("REQUEST /lc/licence.download.action app=fira fingerprint=true"));
		assertTrue(out, out.contains("MESSAGE A licenc fájl letöltése nem sikerült. / Hibaüzenet: "
			+ LCUtils.GetErrorMessage(LCUtils.ERROR__NoOrder) + "| Hibakód: 6||"));
		assertTrue(out, out.contains("LICENCEFILE false"));
		assertTrue(out, out.contains("LOGOUT signing"));
		assertFalse(out, out.contains("DOWNLOADED true"));
	}

	/**
	 * A fresh installation: the first-use query is refused, the installation date comes from a time
	 * stamp that the manager asks for and saves in config/ and data/; the next time it is read back
	 * from those files. Inside the period the program goes on.
	 */
	@Test
	public void insideTheGracePeriodTheProgramGoesOn() throws Exception {
		String out = run("inside");
		assertTrue(out, out.contains("REQUEST /lc/first.use.app.registry.action app=fira fingerprint=true certificate=true"));
		assertTrue(out, out.contains("DIALOG next=true days=" + (LCUtils.TIME_IN_DAYS_WITHOUT_LICENCE - 1)));
		assertTrue(out, out.contains("RESULT true"));
		assertTrue(out, out.contains("STAMPS1 config=1 data=1"));
		assertTrue(out, out.contains("RESULT2 true"));
		assertTrue(out, out.contains("STAMPS config=1 data=1"));
		assertFalse(out, out.contains("LOGOUT signing"));
	}

	/** Installed 20 days ago: only Exit is offered and signing is logged out. */
	@Test
	public void pastTheGracePeriodSigningIsSwitchedOff() throws Exception {
		String out = run("past");
		assertTrue(out, out.contains("DIALOG next=false days=" + (LCUtils.TIME_IN_DAYS_WITHOUT_LICENCE - 20)));
		assertTrue(out, out.contains("ENDOFUSING"));
		assertTrue(out, out.contains("LOGOUT signing"));
		assertTrue(out, out.contains("LOGOUT iaa"));
		assertTrue(out, out.contains("RESULT false") || out.contains("STOPPED"));
	}

	/** A login refused for the certificate goes from the program's config manager to its licence manager. */
	@Test
	public void aRefusedLoginGoesToTheLicenceManager() throws Exception {
		String out = run("denied");
		assertTrue(out, out.contains("DIALOG next=false days=-10"));
		assertTrue(out, out.contains("LOGOUT signing"));
	}
}
