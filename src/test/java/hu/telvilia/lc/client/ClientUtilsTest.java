package hu.telvilia.lc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import hu.telvilia.cert.TestCerts;
import hu.telvilia.lc.LCUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import org.junit.Test;

import telvilia.ext.client.App;

/** The fingerprint check that tells the vendor's two test certificates from any other. */
public class ClientUtilsTest {

	static App app(final String shortname) {
		return (App) Proxy.newProxyInstance(App.class.getClassLoader(), new Class[] {App.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				return "getAppShortName".equals(m.getName()) ? shortname : null;
			}
		});
	}

	/** A certificate made here has a colon-separated upper-case SHA-1 fingerprint that is not on the list. */
	@Test
	public void madeCertificateIsNotATestCertificate() throws Exception {
		X509Certificate cert = TestCerts.selfSigned(TestCerts.keyPair(), "CN=Signer,O=Test,C=HU");
		StringBuilder expected = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())) {
			if (expected.length() > 0) expected.append(':');
			expected.append(String.format("%02X", b));
		}
		assertEquals(expected.toString(), LCUtils.GetSHA1FingerPrint(cert));
		assertFalse(ClientUtils.IsTestCertificateIn(app("fira"), cert));
	}

	/** No certificate: the fingerprinting fails and the answer is "not a test certificate". */
	@Test
	public void missingCertificateIsNotATestCertificate() {
		assertFalse(ClientUtils.IsTestCertificateIn(app("fira"), null));
	}
}
