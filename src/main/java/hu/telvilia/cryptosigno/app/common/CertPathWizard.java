/*
 * Builds and validates X.509 certification paths for a certificate through an injected
 * CertificateChecker, and moves through a series of attempts that add extra certificates when the
 * checker alone fails. Extra certificates come from two pools, trusted lists and other sources,
 * which the constructors and add methods fill. buildAndValidateCertPath sorts the pools into roots
 * and intermediates and calls the checker by reflection. When a trusted-list issuer is not
 * self-signed, the certificate CG returns for it, K_BIN and K_P goes in as an intermediate beneath
 * a root parsed at class load. Static helpers turn a result into an array ending with its trust
 * anchor, cut that array back to the trusted-list part, search for issuers, print chains and
 * register certificates in an A2ApiControl.
 */
package hu.telvilia.cryptosigno.app.common;

import hu.telvilia.cryptosigno.api.ApiException;
import hu.telvilia.cryptosigno.api.CertPathBuilderAndValidatorResult;
import hu.telvilia.cryptosigno.api.CertificateChecker;
import hu.telvilia.cryptosigno.api.IntermediateCertRegistry;
import hu.telvilia.cryptosigno.api.TrustAnchorRegistry;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.app.common.signing.SignatureAnalysisResult;
import hu.telvilia.jce.provider.addendum.CG;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Provider;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.security.auth.login.LoginException;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.cert.CERT_;
import telvilia.ext.Base64Decoder;
import telvilia.ext.Base64Encoder;
import telvilia.util.UTIL_;

/**
 * Instances keep mutable certificate pools and a logging flag, and share the static key store
 * bytes and root certificate. A build reads the pools, so changing them between builds changes
 * which steps can succeed.
 */
public class CertPathWizard extends AbstractObjectWithPropertyChangeSupport {

	// logger
	protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.CertPathWizard");

	// password of the cross-certification key store
	private static char[] K_P = "KEY_PASSWORD_PLACEHOLDER".toCharArray();

	// password decrypting the key store held in K_SB
	private static char[] S_P = "SESSION_PASSWORD_PLACEHOLDER".toCharArray();

	/**
	 * Holds Base64 text that the next static block decodes. Static initializers run in textual
	 * order, so this block must stay above the decoding block or the decoder would see an empty
	 * buffer.
	 */
	private static StringBuffer K_SB = new StringBuffer();
	static {
		K_SB.append("m11KQUL67CC9bg3PlFsFs7khHxcezshYId3dfplDZ/NJRTNju25zfrpfJBPuia5NZUFdUv6Pxikn");
		K_SB.append("hgBQ1SvgpOXc+jtiEqRfJ/UafW/aUINH7AjfO2JqWtS/7m3nlA9EKDYlyO9+A7OCsiBoambY+nIM");
		K_SB.append("UKFy06m5tl9ldn/CGLWP4toBDSOipCF/9qvh7+NXete6bh/aQgAPiMkG47rQ6taMnP/XxTSEUbGw");
		K_SB.append("iFNWkNm26d0ZyJWYb7HjdEj5xcdnA3RXYA6WLTTWYpp4HVop8Qb89X+ksmNwhAGxv1LZGAkGNkvr");
		K_SB.append("rE/sPiBRViynSKdIos9wYif230zXZBfcaM1H9WAz3wAOi2+GMOTQzf6WpqIKMRmvP4q4jaau2nac");
		K_SB.append("ouQ6HFMUSzc0i8nI2/R7PmvyRJp0LhHcI3DjdxflAhsfgG9WqXD/yPSb4mvn3kHmp6rJ7yXb9SCP");
		K_SB.append("s2PaerAyCDpPZ+BNFWpvU3AzugqbisFoiN7BlNrPwuwAKszayUQZ2LAltjrBxly6BauXE6P24k2V");
		K_SB.append("AITQyZRJD8S2EsWo/gC7A7fx7OhVzfP4RBfRpXUZaSZiXBDqZFoB6u6eRFLlfxvBCGcyZL+5SbEq");
		K_SB.append("fzLVtQXw7iqouFZL+4yAbOXqqz6tdrK+7S9haZ//ENwAIEmCPR4/wHMFnBdLgppHZ5/9c7tzM2V5");
		K_SB.append("fikkp4iGOQRy31bbdTtYxJbWzEPd8DO+eIk/VYuG74IoyJslpY6LKQerJ+8d8U46lEDqY9Lc4bNG");
		K_SB.append("ugCYTqlB0Oc9swAsI4goDioFiaMlXEWAFb1XYiB4T6UnrjsuKoXhQZpYs7+fFeKj6OBkkyWK6L8d");
		K_SB.append("xejtbwVyWnmcUOrujIRn8/cIgxPUjecQs2n+Dt6CCAdTtx2hZXR4wzkH3IpJhHEc0igPrYPiKa1/");
		K_SB.append("uzXpLLkHeVS5qa/1kbaMDYLfnuMuMK0wc4Kp/Ybxm32MCTR7GZdoJWcXk/3MSH9n3VYb6wxZlwPk");
		K_SB.append("P+DzacALVmsMrmtR2KA9m0ILtSlkse81noTZGU/2FuCElMuKdA3kbRWI6sXECfRA8NUOJ7P/KZsN");
		K_SB.append("V8Vt5w4S2gMUScHNK65Moh2n9SDaLS8pKPfD0XHP/Fly2INNgwOyiKzo8KHmWlJL39fnBtN5q6RC");
		K_SB.append("E3QcjvqYSDrp5+drkjugIJS3mt01GzjnULLSyvvOjTjmDkaBr5lmfqEGTzB2LHkfIcZ3Ic915zai");
		K_SB.append("tzhAHyXJ2vJ2u5/oGePXSWBxU0hc8V13/Y3Hb6yXgu7mC347dnSyNU9Dey6eREpNipN7LhvO/eEN");
		K_SB.append("X9WsqXyr6VxRsLA+CXxVXO8ITc6AdOiAs6/NEgmaWth73OrDf6ZBzKptLJZKuwXWgYkZuMFwaMpM");
		K_SB.append("TvYmwb6j9874T3DoaTsrc63/nCDCJP/2p2bTCkAb+6M23R4h03DpaFKIbWUJ/ex9qG+6pMbxV7yE");
		K_SB.append("jaIuHuR+Hv5SFNzvWAgtR3cWJkcyw9b8drsACzx1hbs3H/7E4PKvGCwqSfKbj4wk3llA6qPjaCB9");
		K_SB.append("FSOrJCyVRB/wdM0Iq34+T4qSfzFj7slyIyuqM4y6191ZjBel4oGiWNWt7hPNY92d9/BDdWTlwC34");
		K_SB.append("xjM6ZWJDKxgqRbSXvCvXhFsKUvjRiMLf+En0kCJtfidw9rZgssPHiPCnVxsupAM5lo+M+aqdyRy3");
		K_SB.append("1yim5BtXAgRn0+euU7GWEnRgDG4/sJZpE47gETvuLAeHYIA29GVwMgtxXRJ4kW4snVFCdayeLoHQ");
		K_SB.append("R4urYeE7J2yPNTEjiwZxPBq7bbJoM93GmOnBuLJdvjEsvnfp+LWmyPNwKq1BbVn07M1Ry5W8qED/");
		K_SB.append("GH4JSBHnbbcsV52QMVB0docuAFOr8unUhhhshbZgG6eH+lAAWa+jJSW5lJCkWgu94mg0OqL0E9GX");
		K_SB.append("nu564CE7I8oQWSGAe8Y+GCg5Op8XJiTdgX2TNdkjeFeiAZ8n63SutTiKDhkcR1fDnRdmCjuWb4Xy");
		K_SB.append("plOKBRs8RI4RoZ7D4eCUFZ6Oj3dYNVo9bYMafdV5KnpILJGrdjXgbNFm7RSvBqDaQWpwRsejMekx");
		K_SB.append("AR8++S2y+tqpzpTMV7qPrhZ3zZwGhx9Fn8X1ewUkNXupPbTR/HEpsSzj0ukdEtr6cfjRu5zmkcd+");
		K_SB.append("bTXdhu4Pwq6g2mKT+oQTOdTfsC4fihQzjb86DMVqQ8RdEjbe096lbYSXzKO/MFj4J4efATrIAuxa");
		K_SB.append("CjLOLNJFoNyenTqO7iU/ZSEgiBKT7dIedojjzctM7jhaRR3FTqzTpimPxdGG26v81vfn/gxhyz7z");
		K_SB.append("I8U6BTr3jXLs946mi/r/VkCiW/NjNWbFN76LbdzjlzQOhISWsv6r0RI34YoKcN+kZZKoPlMch6cY");
		K_SB.append("zY5ZX/ese/cqoN8HBzKTrp4qXSIQWPuGyN8OubPcNhIPhQC3zZ+nc+N9YO2UXynxihWI8inpudeL");
		K_SB.append("4nqxpT/tMorYGwzFf+OJKIPZ4WsHRnKvhy9BAR7Xrh7mXZRrRU3ATnkajkd4fRpWpYABJJvoNmWS");
		K_SB.append("rRizmfFgdAwXDXDsBcLWCR9XMzHQAyprNlNKJRIRmAi9lv9MRLGVq3vPvcyR/gjGGhqhkWfu1jRp");
		K_SB.append("4zJenQzFdg+4I48PzazhHTuRbKZueDSd5LHMncfQiReYpp8oFpJcexg7+XCrL3XP5ruUNKGIxRKy");
		K_SB.append("1kNKS690DAGAGD+J6hzfpRv4rno2n6jGfOtFpd9pSZx2uA3KZjsGhi9Brb6vfIFvkEeK0navnzZs");
		K_SB.append("LAA8W4oAj0yCtvU6gKOesdcZlfwF9ZEQGWyw7VbhoxYeQSWUuQsS57ISDCRRVdtk2zkanRiHlnxn");
		K_SB.append("R06oK7Brun3FAt9GIkT5AF0I9SeMLOAgIi2movWAWP7SXYiHsQyGGu/ATeg8jdYzH80OvDMb6aRF");
		K_SB.append("WTDNiqRbKXsnWmZ8dkJmUDw2+lxcQOSLix+SZtKDRJnnHTxWWMnbIcrO6h7t0+sxJkYYrrxMbNle");
		K_SB.append("cLvXVoDgwfmwzzT2lRf2jNsyPNvOj9TZFoibsbsUu+2n4Sy1zu7hXB69g1JXkDXXvascbQGHlqv0");
		K_SB.append("ibq4EbKlNwSDXBy1/td09EsOJJeOgCoQv66J/L0s3NhsmW+6vdXBnUt82gPx8T68rMu2zn1MqXQH");
		K_SB.append("8ZvHknMG1KyZa32uIR4Ybhsae1VGiDZWkLNKk8uZN6di5uaX7YXRMlo4mHtitIDGj+eMU6V67Okb");
		K_SB.append("UiZI5foXI0vWEW0otFSmPbFi1tNLQJidRBUGsgu2pKeAMzrbT73q+BoyEneUnA04qaA0qqLbVPeX");
		K_SB.append("BGlLAFJ4Syr14usK0wxapVZ8k6+d52bIHfE/14vlBT7xB3cDoL/KCYGgYP/+adwa3HZLCNnTdaZB");
		K_SB.append("jGncdHDcqxzphEYbTicMp7ezyWgVVCRAonfVV3VFfPRxmfZTV4Dq6gCjZ9wAqbetpLh/U0wURri0");
		K_SB.append("e06hAixVfU6lhHYmIB+Bdrx4QFrHCTgHxBK5UisacOsrEoAxItYQUIWGem+wuMzWOqin/M23eTT4");
		K_SB.append("wwy1mKc7OG1n4QMXni3KFtIfk+GM8wHtZrtzfRZo8YsBc9aIU25V7l7U1WUSkLWG02sRU0ptNTEQ");
		K_SB.append("c2sQvXH82wtQKq/j44zou/ZoG/rufXgQ2zgD8Oh8MZh/aj46Q2kbD8NQWAiPHQjWACa8HvYZgCkH");
		K_SB.append("afJaL0jioLSRAwpZJ5ys230vsW0l/k8QYaBFoYMErQ6Yn509xCEutJaMZGrISUy6bYTLUY+8udny");
		K_SB.append("E8uD2kVk8jKGgTvjWz8zCsPogl4lwMGxqrSNXrrrDrWF9bteF7ob4XNX4B/2tdEKwSm+2tLHFt+t");
		K_SB.append("lhVzKSFSGhOdmBXzx4MReTLVraV4uPeF5euTI57FnFNc1/HIzBf0lQLUaaczAgv5Fp3R1000yjwq");
		K_SB.append("HNp1uKghPmxHFEy0IPmBsWZ3q2O7Q4+QzKnB48UfKsd1JX3FwOvNXuZNRdwjwtyQmR7Lup3qcc9I");
		K_SB.append("PHcV8kl/KGzk6mzZ");
	}

	/**
	 * Decrypted key store bytes, later passed to CG under the key "CA_6". The field stays null if
	 * anything in the decoding block fails, because that failure is only logged.
	 */
	private static byte[] K_BIN = null;

	static {
		try {
			Base64Decoder t_Base64Decoder = new Base64Decoder();
			byte[] t_EncryptedKeyStoreBytes = t_Base64Decoder.decodeBuffer(K_SB.toString());
			ByteArrayInputStream t_BAIS = new ByteArrayInputStream(t_EncryptedKeyStoreBytes);
			ByteArrayOutputStream t_BAOS = new ByteArrayOutputStream();
			// Decrypts the Base64-decoded bytes with S_P, reading from the in-memory input stream
			// and writing the plain bytes into t_BAOS.
			SymmetricCryptoSupport.Decrypt(S_P, t_BAIS, t_BAOS);
			K_BIN = t_BAOS.toByteArray();
			// Empties the encoded text only after a successful decrypt. If the decrypt throws,
			// this line is skipped and the buffer keeps its content.
			K_SB.setLength(0);
		} catch (Throwable thr) {
			// Catches every Throwable, including Errors, so class loading still completes. K_BIN
			// then stays null, and any later step that uses it gets null.
			LOGGER.error("Fatal error at CertPathWizard static initializer", thr);
		}
	} // end static

	/**
	 * PEM text built with CRLF line breaks and parsed once in the block below. CRCA_CER stays null
	 * if parsing fails.
	 */
	private static StringBuffer CRCA_SB = new StringBuffer();
	private static X509Certificate CRCA_CER = null;
	static {
		CRCA_SB.append("-----BEGIN CERTIFICATE-----").append(UTIL_.CRLF);
		CRCA_SB.append("MIIEzzCCA7egAwIBAgIBATANBgkqhkiG9w0BAQsFADCBiDELMAkGA1UEBhMCSFUxETAPBgNVBAcM").append(UTIL_.CRLF);
		CRCA_SB.append("CEJ1ZGFwZXN0MRQwEgYDVQQKDAtQb2x5c3lzIEx0ZDEUMBIGA1UECwwLcG9seXN5cyAoUikxOjA4").append(UTIL_.CRLF);
		CRCA_SB.append("BgNVBAMMMUNEIDIwMDkvNzY3L0VDIENyb3NzIENlcnRpZmljYXRpb24gUm9vdCBieSBUTEVkaXQw").append(UTIL_.CRLF);
		CRCA_SB.append("IBcNNzkxMjI3MjMwMDAwWhgPMjA3OTEyMjcyMzAwMDBaMIGIMQswCQYDVQQGEwJIVTERMA8GA1UE").append(UTIL_.CRLF);
		CRCA_SB.append("BwwIQnVkYXBlc3QxFDASBgNVBAoMC1BvbHlzeXMgTHRkMRQwEgYDVQQLDAtwb2x5c3lzIChSKTE6").append(UTIL_.CRLF);
		CRCA_SB.append("MDgGA1UEAwwxQ0QgMjAwOS83NjcvRUMgQ3Jvc3MgQ2VydGlmaWNhdGlvbiBSb290IGJ5IFRMRWRp").append(UTIL_.CRLF);
		CRCA_SB.append("dDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBALPScoNUto1eX4ilCvVcP6hKZKvuzpt2").append(UTIL_.CRLF);
		CRCA_SB.append("0M86rWBkShhFIEozot/nqjwWPLOVGAMiHFL0cLMcxluuJwN4+ZilnX4/I5LUGs2WWJcCBB7c4+7v").append(UTIL_.CRLF);
		CRCA_SB.append("yWqMj3qSoNiH7ikRGCwHoJzj4u8FOg6pcquLvQMsLNePesqJZPv7nEd8mmuAT4dSAeR7p8/2ZXlM").append(UTIL_.CRLF);
		CRCA_SB.append("czA8iFNFO66J87OXc6l9wuTdHlq7+ICgPHNaFc0APP7z1PNjbd7CewtVD5EQpslCdzHSpQqRpI0k").append(UTIL_.CRLF);
		CRCA_SB.append("DsKJX86bz0z4IYHoRPlR5nkyIDkY5u04irAZ2fwwT+O/ZwxDMGZn600f/Q5m4hv+rXsTOWdGPiik").append(UTIL_.CRLF);
		CRCA_SB.append("R3gbbPkCAwEAAaOCAT4wggE6MIG1BgNVHSMEga0wgaqAFJ2ywA6OZtPnygj9QLKQIg+zdgg3oYGO").append(UTIL_.CRLF);
		CRCA_SB.append("pIGLMIGIMQswCQYDVQQGEwJIVTERMA8GA1UEBwwIQnVkYXBlc3QxFDASBgNVBAoMC1BvbHlzeXMg").append(UTIL_.CRLF);
		CRCA_SB.append("THRkMRQwEgYDVQQLDAtwb2x5c3lzIChSKTE6MDgGA1UEAwwxQ0QgMjAwOS83NjcvRUMgQ3Jvc3Mg").append(UTIL_.CRLF);
		CRCA_SB.append("Q2VydGlmaWNhdGlvbiBSb290IGJ5IFRMRWRpdIIBATAdBgNVHQ4EFgQUnbLADo5m0+fKCP1AspAi").append(UTIL_.CRLF);
		CRCA_SB.append("D7N2CDcwDgYDVR0PAQH/BAQDAgEGMDoGA1UdEQQzMDGBEXRsZWRpdEBwb2x5c3lzLmV1hhxodHRw").append(UTIL_.CRLF);
		CRCA_SB.append("Oi8vd3d3LnBvbHlzeXMuZXUvdGxlZGl0MBUGA1UdEwEB/wQLMAkBAf8CBH////8wDQYJKoZIhvcN").append(UTIL_.CRLF);
		CRCA_SB.append("AQELBQADggEBAFJQeEa+HFGLUlt3fosOl2VGurOnTUaC2p9uUbB0TrfZlbukm4Zs38faQGB1F5vG").append(UTIL_.CRLF);
		CRCA_SB.append("yYnTt8vRSoWQ+hlF2N7uTnjDePkp5WAKhsOWqyvy6CNuBC9fjpgF1mNNDIr4GY4mwn37UbXASb6W").append(UTIL_.CRLF);
		CRCA_SB.append("VdILthEYfLuvi9VOsulK+YeJlgORX4rUeDPCyEThzpOLF+3NzaXXcUHUV/m+HRXKnVxtd/10c2zh").append(UTIL_.CRLF);
		CRCA_SB.append("+qt7O6dqT/6QbAhvUj7aEo995w/7uwGnSAJCkuMP++bP3NCkyrbKShRdJ+TvV2IvzL7pBj68oMyS").append(UTIL_.CRLF);
		CRCA_SB.append("ErWIZJ2fsxX7TURo5+a/9ug2pMQrt3Cgd4b1LezCjpx7WIp3p/4=").append(UTIL_.CRLF);
		CRCA_SB.append("-----END CERTIFICATE-----").append(UTIL_.CRLF);

		try {
			// CERT_.CertificateFromString parses the PEM text. The cast assumes the parsed
			// certificate is X.509; a ClassCastException here would be caught and logged like any
			// other failure.
			CRCA_CER = (X509Certificate) CERT_.CertificateFromString(CRCA_SB.toString());
			// Cleared only after the parse succeeds, so the PEM text stays in memory when parsing
			// fails.
			CRCA_SB.setLength(0);

		} catch (Throwable thr) {
			LOGGER.error("Fatal error at CertPathWizard static initializer", thr);
		}
	} // end static

	/**
	 * Initialized after the preceding static block because static initializers run in order, so it
	 * sees the parsed certificate, or null if parsing failed. Step 4 and step 5 add this
	 * certificate as an extra root, and partialCertChainEndingOnTL compares the chain's last entry
	 * with it.
	 */
	public static final X509Certificate CROSS_CA_ROOT_CERTIFICATE = CRCA_CER;

	/**
	 * Raw lists. The constructors and add methods put only distinct X509Certificate objects here,
	 * but the set methods copy whatever the caller passes.
	 */
	protected ArrayList AdditionalCertificatesFromTrustedLists;
	protected ArrayList AdditionalCertificatesFromOtherSources;
	protected CertificateChecker CertificateChecker;
	/**
	 * Gates only the LOGGER debug output of the build and trim methods. Logging listeners receive
	 * events whatever this flag is.
	 */
	protected boolean LoggingEnabled;

	/**
	 * Every certificate from the analysis results goes into the other-sources pool, and the
	 * trusted-list pool starts empty. A null list throws NullPointerException inside
	 * CollectionFromAnalysisResultList before the main constructor runs.
	 */
	public CertPathWizard(CertificateChecker t_CertificateChecker, List t_AnalysisResultList, StringBuffer t_Log) {
		this(t_CertificateChecker, (Collection) null, CollectionFromAnalysisResultList(t_AnalysisResultList), t_Log);
	} // end constructor

	/**
	 * Copies the two input collections into fresh lists, so later changes to the caller's
	 * collections do not affect this object. A report of what happened to each element is appended
	 * to t_Log when it is non-null.
	 */
	public CertPathWizard(CertificateChecker t_CertificateChecker, Collection t_AdditionalCertificatesFromTrustedLists, Collection t_AdditionalCertificatesFromOtherSources, StringBuffer t_Log) {
		StringBuffer t_SB = new StringBuffer();

		// The checker is required because every build attempt calls into it.
		if (t_CertificateChecker == null) {
			throw new NullPointerException("null certificatechecker");
		}

		CertificateChecker = t_CertificateChecker;
		AdditionalCertificatesFromTrustedLists = new ArrayList();
		AdditionalCertificatesFromOtherSources = new ArrayList();
		LoggingEnabled = false;

		// A null or empty collection adds nothing and writes no section header.
		if (t_AdditionalCertificatesFromTrustedLists != null && t_AdditionalCertificatesFromTrustedLists.size() > 0) {
			t_SB.append("--- AdditionalCertificatesFromTrustedLists ---").append("\n");
			// t_Size counts every element, skipped ones included, so lines read like "2/5
			// duplicated: ..." against the full input size.
			int t_Size = t_AdditionalCertificatesFromTrustedLists.size();
			Iterator t_Iterator = t_AdditionalCertificatesFromTrustedLists.iterator();
			int t_iCount = 0;
			while (t_Iterator.hasNext()) {
				Object t_Object = t_Iterator.next();
				if (t_Object instanceof X509Certificate) {
					X509Certificate t_Cert = (X509Certificate) t_Object;
					// Certificate.equals compares encoded forms, so an identical certificate that
					// appears twice is kept once and logged as duplicated.
					if (!AdditionalCertificatesFromTrustedLists.contains(t_Cert)) {
						AdditionalCertificatesFromTrustedLists.add(t_Cert);
						t_SB.append(t_iCount + 1).append("/").append(t_Size).append(" added: ").append(Util.CertificateDescription(t_Cert)).append("\n");
					} else {
						t_SB.append(t_iCount + 1).append("/").append(t_Size).append(" duplicated: ").append(Util.CertificateDescription(t_Cert)).append("\n");
					}
				} else {
					// Elements that are not X509Certificate are dropped and described with
					// toString.
					t_SB.append(t_iCount + 1).append("/").append(t_Size).append(" skipped: ").append(t_Object).append("\n");
				}
				t_iCount++;
			}
		}

		if (t_AdditionalCertificatesFromOtherSources != null && t_AdditionalCertificatesFromOtherSources.size() > 0) {
			t_SB.append("--- AdditionalCertificatesFromOtherSources ---").append("\n");
			int t_Size = t_AdditionalCertificatesFromOtherSources.size();
			Iterator t_Iterator = t_AdditionalCertificatesFromOtherSources.iterator();
			int t_iCount = 0;
			while (t_Iterator.hasNext()) {
				Object t_Object = t_Iterator.next();
				if (t_Object instanceof X509Certificate) {
					X509Certificate t_Cert = (X509Certificate) t_Object;
					if (!AdditionalCertificatesFromOtherSources.contains(t_Cert)) {
						AdditionalCertificatesFromOtherSources.add(t_Cert);
						t_SB.append(t_iCount + 1).append("/").append(t_Size).append(" added: ").append(Util.CertificateDescription(t_Cert)).append("\n");
					} else {
						t_SB.append(t_iCount + 1).append("/").append(t_Size).append(" duplicated: ").append(Util.CertificateDescription(t_Cert)).append("\n");
					}
				} else {
					t_SB.append(t_iCount + 1).append("/").append(t_Size).append(" skipped: ").append(t_Object).append("\n");
				}
				t_iCount++;
			}
		}

		// The closing rule is written only when at least one certificate was kept across both
		// pools.
		if (AdditionalCertificatesFromTrustedLists.size() + AdditionalCertificatesFromOtherSources.size() > 0) {
			t_SB.append("----------------------------------------------").append("\n");
		}

		if (t_Log != null) {
			t_Log.append(t_SB);
		}
	} // end constructor

	public void setLoggingEnabled(boolean t_Enabled) {
		LoggingEnabled = t_Enabled;
	}

	public boolean isLoggingEnabled() {
		return LoggingEnabled;
	}

	/**
	 * Same as the two-argument form but discards the report.
	 */
	public void addAdditionalCertificatesFromTrustedLists(Collection t_Cert) {
		addAdditionalCertificatesFromTrustedLists(t_Cert, (StringBuffer) null);
	}

	/**
	 * Adds to the existing trusted-list pool with the same filtering and duplicate check as the
	 * constructor. The closing rule is written whenever the input is non-empty, even if nothing
	 * was added.
	 */
	public void addAdditionalCertificatesFromTrustedLists(Collection t_Cert, StringBuffer t_Log) {
		StringBuffer t_SB = new StringBuffer();

		if (t_Cert != null && t_Cert.size() > 0) {
			t_SB.append("--- Added to AdditionalCertificatesFromTrustedLists ---").append("\n");
			int t_Size = t_Cert.size();
			Iterator t_Iterator = t_Cert.iterator();
			int t_iCount = 0;
			while (t_Iterator.hasNext()) {
				Object t_Object = t_Iterator.next();
				if (t_Object instanceof X509Certificate) {
					X509Certificate t_Cert1 = (X509Certificate) t_Object;
					if (!AdditionalCertificatesFromTrustedLists.contains(t_Cert1)) {
						AdditionalCertificatesFromTrustedLists.add(t_Cert1);
						t_SB.append(t_iCount + 1).append("/").append(t_Size).append(" added: ").append(Util.CertificateDescription(t_Cert1)).append("\n");
					} else {
						t_SB.append(t_iCount + 1).append("/").append(t_Size).append(" duplicated: ").append(Util.CertificateDescription(t_Cert1)).append("\n");
					}
				} else {
					t_SB.append(t_iCount + 1).append("/").append(t_Size).append(" skipped: ").append(t_Object).append("\n");
				}
				t_iCount++;
			}
			t_SB.append("-------------------------------------------------------").append("\n");
		}

		if (t_Log != null) {
			t_Log.append(t_SB);
		}
	}

	/**
	 * Replaces the pool with a new list and copies the collection without type filtering or
	 * duplicate checks. Null or empty input leaves an empty pool.
	 */
	public void setAdditionalCertificatesFromTrustedLists(Collection t_Cert) {
		AdditionalCertificatesFromTrustedLists = new ArrayList();
		if (t_Cert != null && t_Cert.size() > 0) {
			AdditionalCertificatesFromTrustedLists.addAll(t_Cert);
		}
	}

	/**
	 * Returns the live list, so a caller's changes alter later builds and trimming.
	 */
	public Collection getAdditionalCertificatesFromTrustedLists() {
		return AdditionalCertificatesFromTrustedLists;
	}

	/**
	 * Same as the two-argument form but discards the report.
	 */
	public void addAdditionalCertificatesFromOtherSources(Collection t_Cert) {
		addAdditionalCertificatesFromOtherSources(t_Cert, (StringBuffer) null);
	}

	/**
	 * Same rules as the trusted-list add method, applied to the other-sources pool.
	 */
	public void addAdditionalCertificatesFromOtherSources(Collection t_Cert, StringBuffer t_Log) {
		StringBuffer t_SB = new StringBuffer();

		if (t_Cert != null && t_Cert.size() > 0) {
			t_SB.append("--- Added to AdditionalCertificatesFromOtherSources ---").append("\n");
			int t_Size = t_Cert.size();
			Iterator t_Iterator = t_Cert.iterator();
			int t_iCount = 0;
			while (t_Iterator.hasNext()) {
				Object t_Object = t_Iterator.next();
				if (t_Object instanceof X509Certificate) {
					X509Certificate t_Cert1 = (X509Certificate) t_Object;
					if (!AdditionalCertificatesFromOtherSources.contains(t_Cert1)) {
						AdditionalCertificatesFromOtherSources.add(t_Cert1);
						t_SB.append(t_iCount + 1).append("/").append(t_Size).append(" added: ").append(Util.CertificateDescription(t_Cert1)).append("\n");
					} else {
						t_SB.append(t_iCount + 1).append("/").append(t_Size).append(" duplicated: ").append(Util.CertificateDescription(t_Cert1)).append("\n");
					}
				} else {
					t_SB.append(t_iCount + 1).append("/").append(t_Size).append(" skipped: ").append(t_Object).append("\n");
				}
				t_iCount++;
			}
			t_SB.append("-------------------------------------------------------").append("\n");
		}

		if (t_Log != null) {
			t_Log.append(t_SB);
		}
	}

	/**
	 * Replaces the pool and copies everything as given, with no filtering or duplicate check.
	 */
	public void setAdditionalCertificatesFromOtherSources(Collection t_Cert) {
		AdditionalCertificatesFromOtherSources = new ArrayList();
		if (t_Cert != null && t_Cert.size() > 0) {
			AdditionalCertificatesFromOtherSources.addAll(t_Cert);
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public Collection getAdditionalCertificatesFromOtherSources() {
		return AdditionalCertificatesFromOtherSources;
	}

	public CertificateChecker getCertificateChecker() {
		return CertificateChecker;
	}

	/**
	 * Builds the path with the two-date fallback and flattens it into an array of path
	 * certificates followed by the trust anchor certificate.
	 */
	public X509Certificate[] buildCertChain(X509Certificate t_Cert) { // returns null if no cert path could be built
		CertPathBuilderAndValidatorResult t_Result = buildAndValidateCertPath(t_Cert);
		if (t_Result == null) {
			return (X509Certificate[]) null;
		} else {
			StringBuffer t_SB = new StringBuffer();
			X509Certificate[] t_Path = null;

			try {
				CertPath t_CertPath = t_Result.getBuilderResult().getCertPath();
				List t_CertList = t_CertPath.getCertificates();

				int t_nCount = t_CertList.size();
				// One extra slot holds the anchor. For example, a path of 2 certificates gives an
				// array of 3 with the anchor at index 2.
				t_Path = new X509Certificate[t_nCount + 1];

				Iterator t_Iterator = t_CertList.iterator();
				int t_iCount = 0;
				while (t_Iterator.hasNext()) {
					Object t_Object = t_Iterator.next();
					t_Path[t_iCount++] = (X509Certificate) t_Object;
				}

				t_Path[t_iCount] = t_Result.getTrustAnchor().getTrustedCert();
			} catch (CertPathBuilderException thr) {
				t_SB.setLength(0);
				t_SB.append("Got exception in buildCertChain").append("\n").append(CommonUtils.ShortStackTraceWithTab(thr));
				LOGGER.debug(t_SB.toString());
			} catch (CertPathValidatorException thr) {
				t_SB.setLength(0);
				t_SB.append("Got exception in buildCertChain").append("\n").append(CommonUtils.ShortStackTraceWithTab(thr));
				LOGGER.debug(t_SB.toString());
			}
			return t_Path;
		}
	}

	/**
	 * Tries validation at two moments inside the certificate's validity period. For example, with
	 * notBefore 10:00 and notAfter 18:00 it first uses 10:01 and, only if that gives null, 17:59.
	 * The certificate must be non-null.
	 */
	public CertPathBuilderAndValidatorResult buildAndValidateCertPath(X509Certificate t_Cert) {
		Calendar calendar1 = new GregorianCalendar();
		Date fn = null;
		calendar1.setTime(t_Cert.getNotBefore());
		calendar1.add(Calendar.MINUTE, +1);
		fn = calendar1.getTime();
		// The second date is tried only when the first attempt returns null, not when it returns a
		// result.
		CertPathBuilderAndValidatorResult t_Result = buildAndValidateCertPath(t_Cert, fn);
		if (t_Result != null) {
			return t_Result;
		} else {
			calendar1.setTime(t_Cert.getNotAfter());
			calendar1.add(Calendar.MINUTE, -1);
			fn = calendar1.getTime();
			t_Result = buildAndValidateCertPath(t_Cert, fn);
			return t_Result;
		}
	}

	/**
	 * Tries up to four attempts in order: the checker alone, then the sorted pools, then a
	 * trusted-list issuer chain, then the target itself as a trusted-list entry. The first attempt
	 * that returns normally ends the method with its result, even if that result is null. A throw
	 * moves on to the next attempt.
	 */
	public CertPathBuilderAndValidatorResult buildAndValidateCertPath(X509Certificate t_Cert, Date t_InTime) {
		// Listener presence is read once and used for the whole call.
		boolean logginglisteners = (hasLoggingListeners());
		StringBuffer t_SB = new StringBuffer();

		// When this capability check fails, nothing is attempted and null is returned.
		if (!CommonUtils.IsXAdES141Available()) {
			if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
				LOGGER.debug("buildAndValidateCertPath returns null because A2-API v2.3.0 or higher is not available");
			}
			if (logginglisteners) {
				fireLoggingEvent(SEVERE, "buildAndValidateCertPath returns null because A2-API v2.3.0 or higher is not available");
			}
			return null;
		} else {
			CertPathBuilderAndValidatorResult t_Result = null;
			// The message is built only when the debug log or a listener will use it. This pattern
			// repeats for each later message.
			if ((isLoggingEnabled() && LOGGER.isDebugEnabled()) || logginglisteners) {
				t_SB.setLength(0);
				t_SB.append("CertPathWizard.buildAndValidateCertPath called with ").append(CG.CertificateDescription(t_Cert));
				t_SB.append(", date: ").append(Util.FormatDate(t_InTime));
				if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
					LOGGER.debug(t_SB.toString());
				}
				if (logginglisteners) {
					fireLoggingEvent(FINEST, t_SB);
				}
			}
			String step = "CertPathWizard.buildAndValidateCertPath step 1";
			try {
				if ((isLoggingEnabled() && LOGGER.isDebugEnabled()) || logginglisteners) {
					t_SB.setLength(0);
					t_SB.append(step).append(" ...");
					if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
						LOGGER.debug(t_SB.toString());
					}
					if (logginglisteners) {
						fireLoggingEvent(FULLY, t_SB);
					}
				}
				// Step 1 passes null for both extra collections and -1 as operation type, so only
				// what the checker already knows is used.
				t_Result = BuildAndValidateCertPathWithoutRevocationCheck(CertificateChecker, t_Cert, t_InTime, -1, (Collection) null, (Collection) null);

				if ((isLoggingEnabled() && LOGGER.isDebugEnabled()) || logginglisteners) {
					t_SB.setLength(0);
					t_SB.append("Build and validation is successful in ").append(step).append(".\n");
					if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
						LOGGER.debug(t_SB.toString());
					}
					if (logginglisteners) {
						fireLoggingEvent(FINEST, t_SB);
					}
				}
				return t_Result;
			} catch (Throwable t_Thr) {
				if ((isLoggingEnabled() && LOGGER.isDebugEnabled()) || logginglisteners) {
					t_SB.setLength(0);
					t_SB.append("Got throwable in ").append(step).append(":").append("\n").append(CommonUtils.ShortStackTraceWithTab(t_Thr));
					if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
						LOGGER.debug(t_SB.toString());
					}
					if (logginglisteners) {
						fireLoggingEvent(FULLY, t_SB);
					}
				}
			}

			ArrayList t_AdditionalRootCertificates = new ArrayList();
			ArrayList t_AdditionalIntermediateCertificates = new ArrayList();
			ArrayList t_AdditionalEndCertificates = new ArrayList();
			ArrayList t_AdditionalOtherCertificates = new ArrayList();

			// certificates from other sources never act as roots
			ArrayList t_OtherSourceRootCertificates = new ArrayList();
			ArrayList t_OtherSourceIntermediateCertificates = new ArrayList();
			ArrayList t_OtherSourceEndCertificates = new ArrayList();
			ArrayList t_OtherSourceOtherCertificates = new ArrayList();

			step = "CertPathWizard.buildAndValidateCertPath step 2";
			try {
				if ((isLoggingEnabled() && LOGGER.isDebugEnabled()) || logginglisteners) {
					t_SB.setLength(0);
					t_SB.append(step).append(" ...");
					if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
						LOGGER.debug(t_SB.toString());
					}
					if (logginglisteners) {
						fireLoggingEvent(FULLY, t_SB);
					}
				}

				// SortOutCertificates splits each pool into four lists. Only roots from trusted
				// lists become extra trusted certificates.
				CommonUtils.SortOutCertificates(AdditionalCertificatesFromTrustedLists, t_AdditionalRootCertificates, t_AdditionalIntermediateCertificates, t_AdditionalEndCertificates, t_AdditionalOtherCertificates);
				CommonUtils.SortOutCertificates(AdditionalCertificatesFromOtherSources, t_OtherSourceRootCertificates, t_OtherSourceIntermediateCertificates, t_OtherSourceEndCertificates, t_OtherSourceOtherCertificates);
				// Intermediates from both pools are merged, and only this merged list and the
				// trusted-list roots are passed to the checker.
				t_AdditionalIntermediateCertificates.addAll(t_OtherSourceIntermediateCertificates);
				t_AdditionalEndCertificates.addAll(t_OtherSourceEndCertificates);
				// The end and other lists receive certificates here but are only printed. They are
				// never handed to the checker.
				t_AdditionalOtherCertificates.addAll(t_OtherSourceRootCertificates);
				t_AdditionalOtherCertificates.addAll(t_OtherSourceOtherCertificates);

				if ((isLoggingEnabled() && LOGGER.isDebugEnabled()) || logginglisteners) {
					t_SB.setLength(0);
					if (t_AdditionalRootCertificates.size() > 0) {
						t_SB.append(CommonUtils.PrintCertificatesFrom(t_AdditionalRootCertificates, "additional root certificates"));
					}
					if (t_AdditionalIntermediateCertificates.size() > 0) {
						t_SB.append(CommonUtils.PrintCertificatesFrom(t_AdditionalIntermediateCertificates, "additional intermediate certificates"));
					}
					// Snapshot taken before the end and other certificates are appended. Listeners
					// get only roots and intermediates, while the debug log gets all four lists.
					StringBuffer t_SB1 = new StringBuffer();
					t_SB1.append(t_SB);
					if (t_AdditionalEndCertificates.size() > 0) {
						t_SB.append(CommonUtils.PrintCertificatesFrom(t_AdditionalEndCertificates, "additional end certificates"));
					}
					if (t_AdditionalOtherCertificates.size() > 0) {
						t_SB.append(CommonUtils.PrintCertificatesFrom(t_AdditionalOtherCertificates, "additional other certificates"));
					}
					if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
						LOGGER.debug(t_SB.toString());
					}
					if (logginglisteners) {
						fireLoggingEvent(ALL, t_SB1);
					}
				}

				// Step 2 validates with the merged intermediates and the trusted-list roots as
				// extra trusted certificates.
				t_Result = BuildAndValidateCertPathWithoutRevocationCheck(CertificateChecker, t_Cert, t_InTime, -1, t_AdditionalIntermediateCertificates, t_AdditionalRootCertificates);

				if ((isLoggingEnabled() && LOGGER.isDebugEnabled()) || logginglisteners) {
					t_SB.setLength(0);
					t_SB.append("Build and validation is successful in ").append(step).append(".\n");
					if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
						LOGGER.debug(t_SB.toString());
					}
					if (logginglisteners) {
						fireLoggingEvent(FINEST, t_SB);
					}
				}
				return t_Result;
			} catch (Throwable t_Thr) {
				if ((isLoggingEnabled() && LOGGER.isDebugEnabled()) || logginglisteners) {
					t_SB.setLength(0);
					t_SB.append("Got throwable in ").append(step).append(":").append("\n").append(CommonUtils.ShortStackTraceWithTab(t_Thr));
					if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
						LOGGER.debug(t_SB.toString());
					}
					if (logginglisteners) {
						fireLoggingEvent(FULLY, t_SB);
					}
				}
			}

			step = "CertPathWizard.buildAndValidateCertPath step 4";
			// Steps 4 and 5 run only when the trusted-list pool is non-empty, since both look up
			// certificates in it.
			if (AdditionalCertificatesFromTrustedLists.size() > 0) {
				try {
					if ((isLoggingEnabled() && LOGGER.isDebugEnabled()) || logginglisteners) {
						t_SB.setLength(0);
						t_SB.append(step).append(" ...");
						if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
							LOGGER.debug(t_SB.toString());
						}
						if (logginglisteners) {
							fireLoggingEvent(FULLY, t_SB);
						}
					}

					// Walks the issuer chain of the target inside the trusted-list pool only. A
					// null result skips step 4 without any build attempt.
					X509Certificate t_LastKnownIssuer = FindLastKnownIssuer(t_Cert, AdditionalCertificatesFromTrustedLists);
					if (t_LastKnownIssuer != null) {
						if (!CommonUtils.IsSelfSigned(t_LastKnownIssuer)) {
							// The root and intermediate lists still hold their step 2 content, so
							// step 4 adds to them rather than starting fresh.
							t_AdditionalRootCertificates.add(CROSS_CA_ROOT_CERTIFICATE);
							SortedMap t_SortedMap = new TreeMap();
							t_SortedMap.put("InputCertificate", t_LastKnownIssuer);
							t_SortedMap.put("KeepOriginalSKIofInputCertificate", new Boolean(false));
							t_SortedMap.put("CA_6", K_BIN); // must contain KeyStore in binary format
							t_SortedMap.put("CA_5", new String(K_P)); // must contain key password as string
							CG t_CG = new CG(t_SortedMap);
							StringBuffer t_Log = new StringBuffer();
							// gcc writes its messages into t_Log, which is later copied into the
							// debug message. The certificate it returns becomes an extra
							// intermediate.
							X509Certificate t_NewCert = t_CG.gcc(t_Log);

							t_AdditionalIntermediateCertificates.add(t_NewCert);

							if ((isLoggingEnabled() && LOGGER.isDebugEnabled()) || logginglisteners) {
								t_SB.setLength(0);
								t_SB.append(t_Log).append(" ").append(CG.CertificateDescription(t_NewCert)).append(".");
								if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
									LOGGER.debug(t_SB.toString());
								}
								if (logginglisteners) {
									fireLoggingEvent(FULLY, t_SB);
								}
							}
						} else {
							// A self-signed last known issuer is added directly as an extra
							// trusted root.
							t_AdditionalRootCertificates.add(t_LastKnownIssuer);
						}

						t_Result = BuildAndValidateCertPathWithoutRevocationCheck(CertificateChecker, t_Cert, t_InTime, -1, t_AdditionalIntermediateCertificates, t_AdditionalRootCertificates);

						if ((isLoggingEnabled() && LOGGER.isDebugEnabled()) || logginglisteners) {
							t_SB.setLength(0);
							t_SB.append("Build and validation is successful in ").append(step).append(".\n");
							if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
								LOGGER.debug(t_SB.toString());
							}
							if (logginglisteners) {
								fireLoggingEvent(FINEST, t_SB);
							}
						}
						// Returns after a normal build. If anything above throws, control goes to
						// the catch and then on to step 5.
						return t_Result;
					}
				} catch (Throwable t_Thr) {
					if ((isLoggingEnabled() && LOGGER.isDebugEnabled()) || logginglisteners) {
						t_SB.setLength(0);
						t_SB.append("Got throwable in ").append(step).append(":").append("\n").append(CommonUtils.ShortStackTraceWithTab(t_Thr));
						if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
							LOGGER.debug(t_SB.toString());
						}
						if (logginglisteners) {
							fireLoggingEvent(FULLY, t_SB);
						}
					}
				}
			}

			step = "CertPathWizard.buildAndValidateCertPath step 5";
			if (AdditionalCertificatesFromTrustedLists.size() > 0) {
				try {
					if ((isLoggingEnabled() && LOGGER.isDebugEnabled()) || logginglisteners) {
						t_SB.setLength(0);
						t_SB.append(step).append(" ...");
						if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
							LOGGER.debug(t_SB.toString());
						}
						if (logginglisteners) {
							fireLoggingEvent(FULLY, t_SB);
						}
					}

					X509Certificate t_LastKnownIssuer = null;
					// Step 5 covers a target that is itself in the trusted-list pool, and treats
					// it as its own last known issuer.
					if (AdditionalCertificatesFromTrustedLists.contains(t_Cert)) {
						t_LastKnownIssuer = t_Cert;
					}
					if (t_LastKnownIssuer != null) {
						if (!CommonUtils.IsSelfSigned(t_LastKnownIssuer)) {
							// Step 4 may already have added the built-in root before throwing, so
							// it is added only when missing.
							if (!t_AdditionalRootCertificates.contains(CROSS_CA_ROOT_CERTIFICATE)) {
								t_AdditionalRootCertificates.add(CROSS_CA_ROOT_CERTIFICATE);
							}
							SortedMap t_SortedMap = new TreeMap();
							t_SortedMap.put("InputCertificate", t_LastKnownIssuer);
							t_SortedMap.put("KeepOriginalSKIofInputCertificate", new Boolean(false));
							t_SortedMap.put("CA_6", K_BIN); // must contain KeyStore in binary format
							t_SortedMap.put("CA_5", new String(K_P)); // must contain key password as string
							CG t_CG = new CG(t_SortedMap);
							StringBuffer t_Log = new StringBuffer();
							X509Certificate t_NewCert = t_CG.gcc(t_Log);

							t_AdditionalIntermediateCertificates.add(t_NewCert);

							if ((isLoggingEnabled() && LOGGER.isDebugEnabled()) || logginglisteners) {
								t_SB.setLength(0);
								t_SB.append(t_Log).append(" ").append(CG.CertificateDescription(t_NewCert)).append(".");
								if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
									LOGGER.debug(t_SB.toString());
								}
								if (logginglisteners) {
									fireLoggingEvent(FULLY, t_SB);
								}
							}
						} else {
							// A self-signed target found in the trusted-list pool is added as its
							// own trusted root.
							t_AdditionalRootCertificates.add(t_LastKnownIssuer);
						}

						t_Result = BuildAndValidateCertPathWithoutRevocationCheck(CertificateChecker, t_Cert, t_InTime, -1, t_AdditionalIntermediateCertificates, t_AdditionalRootCertificates);

						if ((isLoggingEnabled() && LOGGER.isDebugEnabled()) || logginglisteners) {
							t_SB.setLength(0);
							t_SB.append("Build and validation is successful in ").append(step).append(".\n");
							if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
								LOGGER.debug(t_SB.toString());
							}
							if (logginglisteners) {
								fireLoggingEvent(FINEST, t_SB);
							}
						}
						return t_Result;
					}
				} catch (Throwable t_Thr) {
					if ((isLoggingEnabled() && LOGGER.isDebugEnabled()) || logginglisteners) {
						t_SB.setLength(0);
						t_SB.append("Got throwable in ").append(step).append(":").append("\n").append(CommonUtils.ShortStackTraceWithTab(t_Thr));
						if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
							LOGGER.debug(t_SB.toString());
						}
						if (logginglisteners) {
							fireLoggingEvent(FULLY, t_SB);
						}
					}
				}
			}

			if ((isLoggingEnabled() && LOGGER.isDebugEnabled()) || logginglisteners) {
				// End
				t_SB.setLength(0);
				t_SB.append("CertPathWizard.buildAndValidateCertPath no success for ").append(CG.CertificateDescription(t_Cert));
				t_SB.append(", date: ").append(Util.FormatDate(t_InTime)).append("\n");
				if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
					LOGGER.debug(t_SB.toString());
				}
				if (logginglisteners) {
					fireLoggingEvent(FINEST, t_SB);
				}
			}
			// Every step that assigns t_Result also returns, so reaching this line means all
			// attempted steps threw or were skipped, and the value returned is null.
			return t_Result;
		}
	}

	/**
	 * Flattens the result with ToCertChain and then trims it. The result must be non-null, because
	 * ToCertChain calls getBuilderResult on it without a check.
	 */
	public X509Certificate[] partialCertChainEndingOnTL(CertPathBuilderAndValidatorResult t_Result) {
		return partialCertChainEndingOnTL(ToCertChain(t_Result));
	}

	/**
	 * Keeps the chain from the target up to the highest entry found in the trusted-list pool. The
	 * input must be non-null and non-empty, because its last element is read unconditionally.
	 */
	public X509Certificate[] partialCertChainEndingOnTL(X509Certificate[] t_FullCertChain) {
		boolean logginglisteners = (hasLoggingListeners());
		StringBuffer t_SB = new StringBuffer();
		if ((isLoggingEnabled() && LOGGER.isDebugEnabled()) || logginglisteners) {
			t_SB.setLength(0);
			t_SB.append("CertPathWizard.partialCertChainEndingOnTL:").append("\n");
			t_SB.append(PrintCertChain(t_FullCertChain, "input", "    "));
			if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
				LOGGER.debug(t_SB.toString());
			}
			if (logginglisteners) {
				fireLoggingEvent(FULLY, t_SB);
			}
		}

		ArrayList t_PartialCertChain = new ArrayList();
		int t_nCount = t_FullCertChain.length;
		int t_HighestTrustedCertIndex = -1;

		// Scans from the anchor end down toward the target, so the first hit is the highest
		// trusted-list entry.
		for (int t_iCount = t_nCount - 1; t_iCount >= 0; t_iCount--) {
			X509Certificate t_Cert = t_FullCertChain[t_iCount];
			if (AdditionalCertificatesFromTrustedLists.contains(t_Cert)) {
				t_HighestTrustedCertIndex = t_iCount;
				break;
			}
		}
		for (int t_iCount = 0; t_iCount <= t_HighestTrustedCertIndex; t_iCount++) {
			X509Certificate t_Cert = t_FullCertChain[t_iCount];
			t_PartialCertChain.add(t_Cert);
		}

		t_nCount = t_FullCertChain.length;
		// A chain ending in the built-in root came from step 4 or step 5 and is rebuilt below.
		if (t_FullCertChain[t_nCount - 1].equals(CROSS_CA_ROOT_CERTIFICATE)) {
			X509Certificate t_TargetCert = t_FullCertChain[0];
			boolean t_Found = false;
			if (!t_Found) {
				X509Certificate t_LastKnownIssuer = FindLastKnownIssuer(t_TargetCert, AdditionalCertificatesFromTrustedLists);
				if (t_LastKnownIssuer != null) {
					if (!CommonUtils.IsSelfSigned(t_LastKnownIssuer)) {
						t_Found = true;
						t_PartialCertChain.clear();
						// Drops the last two entries, the built-in root and the entry below it,
						// and puts the real issuer in their place. For example, [E, I, X, R]
						// becomes [E, I, issuer].
						t_HighestTrustedCertIndex = t_nCount - 3;
						for (int t_iCount = 0; t_iCount <= t_HighestTrustedCertIndex; t_iCount++) {
							X509Certificate t_Cert = t_FullCertChain[t_iCount];
							t_PartialCertChain.add(t_Cert);
						}
						t_PartialCertChain.add(t_LastKnownIssuer);
					}
				}
			} // end if
			if (!t_Found) {
				// If no non-self-signed issuer was found, a target that is itself in the pool
				// gives a one-element chain. Otherwise the result of the first scan is kept.
				if (AdditionalCertificatesFromTrustedLists.contains(t_TargetCert)) {
					t_Found = true;
					t_PartialCertChain.clear();
					t_PartialCertChain.add(t_TargetCert);
				}
			} // end if
		} // end if

		// Copies the list into an array in the same order.
		t_nCount = t_PartialCertChain.size();
		X509Certificate[] t_RetChain = new X509Certificate[t_nCount];
		Iterator t_It = t_PartialCertChain.listIterator();
		int t_iCount = 0;
		while (t_It.hasNext()) {
			X509Certificate t_Cert = (X509Certificate) t_It.next();
			t_RetChain[t_iCount++] = t_Cert;
		}

		if ((isLoggingEnabled() && LOGGER.isDebugEnabled()) || logginglisteners) {
			t_SB.setLength(0);
			t_SB.append(PrintCertChain(t_RetChain, "output", "    "));
			if (isLoggingEnabled() && LOGGER.isDebugEnabled()) {
				LOGGER.debug(t_SB.toString());
			}
			if (logginglisteners) {
				fireLoggingEvent(FULLY, t_SB);
			}
		}

		return t_RetChain;
	} // END

	/**
	 * Returns the first certificate in the collection whose subject equals the CRL issuer and
	 * whose signature check passes, or null if none does. The collection must be non-null, since
	 * its size is logged when debug is on.
	 */
	public static X509Certificate FindIssuer(X509CRL t_TargetCRL, Collection t_Collection) { // returns null if no issuer found

		StringBuffer t_SB = new StringBuffer();
		X509Certificate t_IssuerCertificate = (X509Certificate) null;

		if (LOGGER.isDebugEnabled()) {
			t_SB.setLength(0);
			t_SB.append("\tFindIssuer called with ").append(Util.CRLDescription(t_TargetCRL));
			t_SB.append(" and a Collection with size ").append(t_Collection.size());
			LOGGER.debug(t_SB.toString());
		}

		search: {
			try {
				X500Principal t_IssuerX500Principal = t_TargetCRL.getIssuerX500Principal();
				X509Certificate t_Cert = null;

				ArrayList t_IssuerList = new ArrayList();
				Iterator t_It = t_Collection.iterator();
				while (t_It.hasNext()) {
					Object t_Obj = t_It.next();
					t_Cert = null;

					// TrustAnchors are unwrapped to their certificate. An anchor without a
					// certificate yields null and is skipped.
					if (t_Obj instanceof TrustAnchor) {
						t_Cert = ((TrustAnchor) t_Obj).getTrustedCert();
					} else if (t_Obj instanceof X509Certificate) {
						t_Cert = (X509Certificate) t_Obj;
					} else {
						// Non-certificate elements are only logged. A null element would throw at
						// getClass, which ends the search with a null result.
						t_SB.setLength(0);
						t_SB.append("\t\tskipped object from Collection which is not an X.509 certificate: ");
						t_SB.append(t_Obj.getClass().getName()).append(" ").append(t_Obj);
						LOGGER.debug(t_SB.toString());
					}

					if (t_Cert != null && t_Cert.getSubjectX500Principal().equals(t_IssuerX500Principal)) {
						t_IssuerList.add(t_Cert);
					}
				} // end while (t_It.hasNext())

				t_It = t_IssuerList.listIterator();
				while (t_It.hasNext()) {
					t_Cert = (X509Certificate) t_It.next();
					// Matching by name alone is not enough, so each candidate is verified in
					// collection order and the first that signed the CRL wins.
					if (CommonUtils.IsSignedBy(t_TargetCRL, t_Cert)) {
						t_IssuerCertificate = t_Cert;
						break search;
					}
				}
			} catch (Throwable thr) {
				// Any failure ends the search. t_IssuerCertificate is set only just before the
				// break, so the method then returns null.
				thr.printStackTrace();
			}
		} // end search

		if (LOGGER.isDebugEnabled()) {
			t_SB.setLength(0);
			t_SB.append("\tFindIssuer returns ");
			if (t_IssuerCertificate == null) {
				t_SB.append("null");
			} else {
				t_SB.append(Util.CertificateDescription(t_IssuerCertificate));
			}
			LOGGER.debug(t_SB.toString());
		}

		return t_IssuerCertificate;
	}

	/**
	 * Same matching as the CRL form but for a certificate's issuer: subject name first, then
	 * signature check, first match in collection order. Any failure is swallowed and gives null.
	 */
	public static X509Certificate FindIssuer(X509Certificate t_TargetCertificate, Collection t_Collection) { // returns null if no issuer found
		StringBuffer t_SB = new StringBuffer();
		X509Certificate t_IssuerCertificate = (X509Certificate) null;

		if (LOGGER.isDebugEnabled()) {
			t_SB.setLength(0);
			t_SB.append("\tFindIssuer called with ").append(Util.CertificateDescription(t_TargetCertificate));
			t_SB.append(" and a Collection with size ").append(t_Collection.size());
			LOGGER.debug(t_SB.toString());
		}

		search: {
			try {
				X500Principal t_IssuerX500Principal = t_TargetCertificate.getIssuerX500Principal();
				X509Certificate t_Cert = null;

				ArrayList t_IssuerList = new ArrayList();
				Iterator t_It = t_Collection.iterator();
				while (t_It.hasNext()) {
					Object t_Obj = t_It.next();
					t_Cert = null;

					if (t_Obj instanceof TrustAnchor) {
						t_Cert = ((TrustAnchor) t_Obj).getTrustedCert();
					} else if (t_Obj instanceof X509Certificate) {
						t_Cert = (X509Certificate) t_Obj;
					} else {
						t_SB.setLength(0);
						t_SB.append("\t\tskipped object from Collection which is not an X.509 certificate: ");
						t_SB.append(t_Obj.getClass().getName()).append(" ").append(t_Obj);
						LOGGER.debug(t_SB.toString());
					}

					if (t_Cert != null && t_Cert.getSubjectX500Principal().equals(t_IssuerX500Principal)) {
						t_IssuerList.add(t_Cert);
					}
				} // end while (t_It.hasNext())

				t_It = t_IssuerList.listIterator();
				while (t_It.hasNext()) {
					t_Cert = (X509Certificate) t_It.next();
					if (CommonUtils.IsSignedBy(t_TargetCertificate, t_Cert)) {
						t_IssuerCertificate = t_Cert;
						break search;
					}
				}
			} catch (Throwable thr) {
			}
		} // end search

		if (LOGGER.isDebugEnabled()) {
			t_SB.setLength(0);
			t_SB.append("\tFindIssuer returns ");
			if (t_IssuerCertificate == null) {
				t_SB.append("null");
			} else {
				t_SB.append(Util.CertificateDescription(t_IssuerCertificate));
			}
			LOGGER.debug(t_SB.toString());
		}

		return t_IssuerCertificate;
	}

	public static X509Certificate FindLastKnownIssuer(X509Certificate t_TargetCertificate, Collection t_Collection) { // returns null if no issuer found
		StringBuffer t_SB = new StringBuffer();
		if (LOGGER.isDebugEnabled()) {
			t_SB.setLength(0);
			t_SB.append("FindLastKnownIssuer called with ").append(Util.CertificateDescription(t_TargetCertificate));
			t_SB.append(" and a Collection with size ").append(t_Collection.size());
			LOGGER.debug(t_SB.toString());
		}

		X509Certificate t_Issuer = FindIssuer(t_TargetCertificate, t_Collection);
		X509Certificate t_LastKnownIssuer = t_Issuer;
		ArrayList t_Visited = new ArrayList();
		while (t_Issuer != null) {
			t_Visited.add(t_Issuer);
			t_Issuer = FindIssuer(t_Issuer, t_Collection);
			// Stops on a cycle and keeps the last issuer found before the repeat.
			if (t_Issuer != null && t_Visited.contains(t_Issuer)) {
				break;
			}
			if (t_Issuer != null) {
				t_LastKnownIssuer = t_Issuer;
			}
			if (t_LastKnownIssuer != null) {
				// A self-signed issuer is the top of the chain, so the walk stops there rather
				// than finding that issuer again as its own issuer.
				if (CommonUtils.IsSelfSigned(t_LastKnownIssuer)) {
					break;
				}
			}
		} // end while

		if (LOGGER.isDebugEnabled()) {
			t_SB.setLength(0);
			t_SB.append("FindLastKnownIssuer returns ");
			if (t_LastKnownIssuer == null) {
				t_SB.append("null");
			} else {
				t_SB.append(Util.CertificateDescription(t_LastKnownIssuer));
			}
			LOGGER.debug(t_SB.toString());
		}

		return t_LastKnownIssuer;
	}

	/**
	 * Declared to throw only the two path exceptions. Every other failure, including reflection
	 * problems, comes out as CertPathBuilderException, except a NullPointerException thrown inside
	 * the checker.
	 */
	public static CertPathBuilderAndValidatorResult BuildAndValidateCertPathWithoutRevocationCheck(CertificateChecker cc, X509Certificate t_Cert, Date t_InTime,
			int t_OperationType, Collection t_ValidationCertificates, Collection t_TrustedCertificates) throws CertPathBuilderException, CertPathValidatorException {
		// Calls buildAndValidateCertPathWithoutRevocationCheck of the checker via reflection

		CertPathBuilderAndValidatorResult r_Result = null;

		// Loads the parameter types through the class loader of
		// CommonUtils.EmptyOperationCallback(), so the Class objects come from that loader when
		// the method is looked up.
		ClassLoader t_ClassLoader = CommonUtils.EmptyOperationCallback().getClass().getClassLoader();
		try {
			Class[] t_ParameterTypes = { t_ClassLoader.loadClass("java.security.cert.X509Certificate"), t_ClassLoader.loadClass("java.util.Date"), int.class,
					t_ClassLoader.loadClass("java.util.Collection"), t_ClassLoader.loadClass("java.util.Collection") };

			// The int operation type is boxed here, and Method.invoke unboxes it for the int
			// parameter.
			Object[] t_ParameterValues = { t_Cert, t_InTime, new Integer(t_OperationType), t_ValidationCertificates, t_TrustedCertificates };

			// getMethod finds only public methods of the checker's runtime class or its
			// supertypes. A missing method throws NoSuchMethodException, which is wrapped below.
			Method t_Method = cc.getClass().getMethod("buildAndValidateCertPathWithoutRevocationCheck", t_ParameterTypes);
			t_Method.setAccessible(true);
			Object t_Result = t_Method.invoke(cc, t_ParameterValues);

			// A result of another type throws ClassCastException, which the catch-all wraps as
			// CertPathBuilderException.
			r_Result = (CertPathBuilderAndValidatorResult) t_Result;

		} catch (InvocationTargetException thr) {
			// Unwraps exceptions thrown inside the checker so callers see the original
			// NullPointerException or path exception. Any other cause is wrapped. A throw from
			// this catch is not caught by the catch-all below.
			if (thr.getTargetException() instanceof NullPointerException) {
				throw (NullPointerException) thr.getTargetException();
			} else if (thr.getTargetException() instanceof CertPathBuilderException) {
				throw (CertPathBuilderException) thr.getTargetException();
			} else if (thr.getTargetException() instanceof CertPathValidatorException) {
				throw (CertPathValidatorException) thr.getTargetException();
			} else {
				throw new CertPathBuilderException("Unable to build cert path", thr.getTargetException());
			}
		} catch (Throwable thr) {
			// Lookup, access and cast failures are all reported as a builder failure, with the
			// original as the cause.
			CertPathBuilderException thr1 = new CertPathBuilderException("Unable to build cert path", thr);
			throw thr1;
		}
		return r_Result;

	} // END BuildAndValidateCertPathWithoutRevocationCheck

	/**
	 * Joins the certificates, AA certificates and TSVD certificates of every result into one list,
	 * keeping duplicates. The list and its elements must be non-null, and each element must be a
	 * SignatureAnalysisResult.
	 */
	public static Collection CollectionFromAnalysisResultList(List t_AnalysisResultList) {
		Collection t_AdditionalCertificatesFromOtherSources = new ArrayList();

		Iterator t_Iterator = t_AnalysisResultList.iterator();
		while (t_Iterator.hasNext()) {
			SignatureAnalysisResult t_Result = (SignatureAnalysisResult) t_Iterator.next();
			t_AdditionalCertificatesFromOtherSources.addAll(t_Result.getCertificates());
			t_AdditionalCertificatesFromOtherSources.addAll(t_Result.getAACertificates());
			t_AdditionalCertificatesFromOtherSources.addAll(t_Result.getTSVDCertificates());
		}

		return t_AdditionalCertificatesFromOtherSources;
	} // END CollectionFromAnalysisResultList(

	/**
	 * Same flattening as buildCertChain: path certificates followed by the anchor certificate. A
	 * getter exception is logged and the partly built array or null is returned. A null result
	 * throws NullPointerException.
	 */
	public static X509Certificate[] ToCertChain(CertPathBuilderAndValidatorResult t_Result) {
		StringBuffer t_SB = new StringBuffer();
		X509Certificate[] t_Path = null;

		try {
			CertPath t_CertPath = t_Result.getBuilderResult().getCertPath();
			List t_CertList = t_CertPath.getCertificates();

			int t_nCount = t_CertList.size();
			t_Path = new X509Certificate[t_nCount + 1];

			Iterator t_Iterator = t_CertList.iterator();
			int t_iCount = 0;
			while (t_Iterator.hasNext()) {
				Object t_Object = t_Iterator.next();
				t_Path[t_iCount++] = (X509Certificate) t_Object;
			}

			t_Path[t_iCount] = t_Result.getTrustAnchor().getTrustedCert();

		} catch (CertPathBuilderException thr) {
			t_SB.setLength(0);
			t_SB.append("Got exception in ToCertChain").append("\n").append(CommonUtils.ShortStackTraceWithTab(thr));
			LOGGER.debug(t_SB.toString());
		} catch (CertPathValidatorException thr) {
			t_SB.setLength(0);
			t_SB.append("Got exception in ToCertChain").append("\n").append(CommonUtils.ShortStackTraceWithTab(thr));
			LOGGER.debug(t_SB.toString());
		}

		return t_Path;
	}

	public static String PrintCertChain(X509Certificate[] t_CertChain, String t_Title) {
		return PrintCertChain(t_CertChain, t_Title, (String) null);
	}

	/**
	 * Header "--- title ---" falls back to "CertChain" when the title is empty. The footer is a
	 * run of dashes as long as the header with its newline. For example, title "input" gives 14
	 * dashes. The prefix goes only before certificate lines, and the footer has no trailing
	 * newline.
	 */
	public static String PrintCertChain(X509Certificate[] t_CertChain, String t_Title, String t_LinePrefix) {
		StringBuffer t_SB = new StringBuffer();
		t_SB.append("--- ");
		if (UTIL_.Empty(t_Title)) {
			t_SB.append("CertChain");
		} else {
			t_SB.append(t_Title);
		}
		t_SB.append(" ---").append("\n");

		int t_Len = t_SB.length();
		int t_nCount = 0;
		if (t_CertChain != null) {
			t_nCount = t_CertChain.length;
		}

		if (t_nCount > 0) {
			int t_Size = t_nCount;
			for (int t_iCount = 0; t_iCount < t_nCount; t_iCount++) {
				if (t_LinePrefix != null) {
					t_SB.append(t_LinePrefix);
				}
				t_SB.append(t_iCount + 1).append("/").append(t_Size).append(" ").append(Util.CertificateDescription(t_CertChain[t_iCount])).append("\n");
			}
		} else {
			// A null or zero-length chain prints "empty" between the header and footer.
			t_SB.append("empty").append("\n");
		}
		t_SB.append(UTIL_.Replicate("-", t_Len));
		return t_SB.toString();
	} // END PrintCertChain

	/**
	 * Same as the three-argument form but discards the report.
	 */
	public static int RegisterCertificatesInControl(A2ApiControl t_Control, List t_Certificates) throws LoginException, CertificateException, SignatureException, ApiException {
		return RegisterCertificatesInControl(t_Control, t_Certificates, (StringBuffer) null);
	} // END RegisterCertificatesInControl

	/**
	 * Registers self-signed certificates as trust anchors and intermediate certificates in the
	 * control's registries, and returns how many were newly added. The list must hold only
	 * X509Certificate and support removal, because handled certificates are removed from the
	 * caller's list.
	 */
	public static int RegisterCertificatesInControl(A2ApiControl t_Control, List t_Certificates, StringBuffer t_Log) throws LoginException, CertificateException, SignatureException,
			ApiException {
		StringBuffer t_SB = new StringBuffer();
		int t_Registered = 0;

		TrustAnchorRegistry t_TrustAnchorRegistry = t_Control.serviceGetTrustAnchorRegistry();
		IntermediateCertRegistry t_IntermediateCertRegistry = t_Control.serviceGetIntermediateCertRegistry();
		X509Certificate t_Cert = null;

		// Trust anchors
		ListIterator t_LI = t_Certificates.listIterator();
		while (t_LI.hasNext()) {
			t_Cert = (X509Certificate) t_LI.next();
			// Removed even when the registry already had it. The count rises only when add returns
			// null.
			if (CommonUtils.IsSelfSigned(t_Cert)) {
				Object t_Object = t_TrustAnchorRegistry.add(t_Cert);
				t_LI.remove();
				if (t_Object == null) {
					t_Registered++;
					t_SB.append(t_Registered).append(": ").append(Util.CertificateDescription(t_Cert)).append("\n");
				}
			}
		}

		// Intermediate CA certificates
		int t_MaxCount = 10;
		int t_iCount = 1;
		while (t_iCount < t_MaxCount && t_Certificates.size() != 0) {
			t_LI = t_Certificates.listIterator();
			while (t_LI.hasNext()) {
				t_Cert = (X509Certificate) t_LI.next();
				// Certificates that are neither self-signed nor intermediate are never removed and
				// stay in the caller's list.
				if (CommonUtils.IsIntermediateCertificate(t_Cert)) {
					Object t_Object = t_IntermediateCertRegistry.add(t_Cert);
					t_LI.remove();
					if (t_Object == null) {
						t_Registered++;
						t_SB.append(t_Registered).append(": ").append(Util.CertificateDescription(t_Cert)).append("\n");
					}
				}
			}
			t_iCount++;
		}

		if (t_Log != null) {
			t_Log.append(t_SB);
		}

		return t_Registered;
	} // END RegisterCertificatesInControl

	/**
	 * Only loads a JCE provider by class name, installs it with Security.addProvider, and creates
	 * an encoder and decoder. Any failure is printed to standard output with its stack trace.
	 */
	public static void main(String[] args) {
		Object object = null;
		X509Certificate t_Cert = null;
		X509Certificate t_InputCert = null;
		SortedMap t_SortedMap = null;
		CG t_CG = null;
		StringBuffer t_Log = new StringBuffer();
		Calendar calendar = null;
		try {
			object = Class.forName("hu.telvilia.jce.provider.TelviliaCryptoProvider").newInstance();
			Provider p = (Provider) object;
			Security.addProvider(p);

			Base64Encoder t_Base64Encoder = new Base64Encoder();
			Base64Decoder t_Base64Decoder = new Base64Decoder();
		} catch (Throwable thr) {
			System.out.println("Got throwable " + thr);
			thr.printStackTrace();
		} // END try ... catch

	} // END main

} // END class
