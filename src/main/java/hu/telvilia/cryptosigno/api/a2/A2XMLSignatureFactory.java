/*
 * Creates and checks XML digital signatures. Each signing entry point checks the signer
 * certificate's usage. It then either takes a certificate chain or builds and validates one that
 * ends in the trust anchor. For every non-anchor certificate it collects the first CRL that is
 * valid at the time checker's current time, and passes the document, key, chain and CRLs to a new
 * A2XMLSignature. Verification entry points read or locate a ds:Signature element and hand it to
 * A2XMLSignature.verifySignature, mostly turning exceptions into an INVALID report. The provider,
 * sign context and verify context of the latest call are stored in fields that the A2XMLSignature
 * built from this factory can reach, so concurrent calls on one instance overwrite each other's
 * contexts.
 */
package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.CertPathBuilderAndValidatorResult;
import hu.telvilia.cryptosigno.api.InvalidMimeTypeException;
import hu.telvilia.cryptosigno.api.InvalidXMLSignatureException;
import hu.telvilia.cryptosigno.api.UnknownCertificateIssuerException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.XMLDocumentHandler;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLMultipleSignature;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureVerificationResult;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.SortedMap;

import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class A2XMLSignatureFactory extends XMLSignatureFactory {
	
	/**
	 * Receives the exceptions recorded by VerificationReport.addException when a verification
	 * fails.
	 */
	protected static Log log = LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.A2XMLSignatureFactory");

	/**
	 * Held as the implementation type because of the cast in the constructor. It supplies the
	 * certificate usage check, the time checker, the CRL registry and the certificate path checker
	 * used below.
	 */
	A2ApiControlImpl apiControl;
	Provider provider;
	/**
	 * Overwritten by every signing call and, for verifyContext, by every verifying call. Each
	 * value stays in place after the call returns.
	 */
	XMLSignContext signContext;
	XMLVerifyContext verifyContext;
	/**
	 * When true, every signing and verifying call runs System.gc() in its finally block, whether
	 * or not the call succeeded. It starts false.
	 */
	private boolean collectGarbage = false;
	
	/**
	 * Allocated with initial capacity 2 only when cacheEnabled holds. Because the field is
	 * package-visible, A2XMLSignature instances that get this factory can reach it.
	 */
	Hashtable cache;
	/**
	 * Field initializers run before the constructor body, so this is already true when the
	 * constructor tests it.
	 */
	private boolean cacheEnabled = true;
	
	/**
	 * Set only by the constructor that takes a status list. The other constructors leave it null.
	 */
	A2TrustServiceStatusListObject trustServiceStatusList;


	/**
	 * Reached through this() so that the field initializers run. Outside callers must use a
	 * constructor that takes an apiControl.
	 */
	private A2XMLSignatureFactory() {
		
	}
	
	/**
	 * Fixes the type to "A2", so this constructor never throws UnsupportedOperationException.
	 */
	A2XMLSignatureFactory(A2ApiControl apiControl)
			throws NullPointerException, UnsupportedOperationException {
		this(apiControl, "A2");
	}

	/**
	 * The type is compared without regard to case, so "a2" is accepted and stored as "A2". A null
	 * type throws NullPointerException and any other value throws UnsupportedOperationException.
	 */
	A2XMLSignatureFactory(A2ApiControl apiControl, String type)
			throws NullPointerException, UnsupportedOperationException {
		this();
		if (type == null) throw new NullPointerException("null type");
		if (!type.equalsIgnoreCase("A2"))
			throw new java.lang.UnsupportedOperationException("Not supported type: " + type);
		// An apiControl of another A2ApiControl implementation fails here with ClassCastException.
		// A null apiControl passes the cast and fails only later, when a method dereferences it.
		this.apiControl = (A2ApiControlImpl)apiControl;
		this.type = type.toUpperCase();
		this.provider = null;
		this.signContext = null;
		this.verifyContext = null;
		
		if (cacheEnabled) {
			cache = new Hashtable(2);
		}
	}

	A2XMLSignatureFactory(A2ApiControl apiControl,
			A2TrustServiceStatusListObject trustServiceStatusList)
		throws NullPointerException, UnsupportedOperationException {
		this(apiControl);
		this.trustServiceStatusList = trustServiceStatusList;
	}
	
	/**
	 * Expects certChain[0] to be the signer's certificate and the last element to be the trust
	 * anchor. The output file is never written here: only its URL is used, as the base URI of the
	 * new signature document.
	 */
	public Document createSignatureDocument(
			XMLSignContext signContext,
			File output, PrivateKey privKey, X509Certificate[] certChain,
			Provider provider)
		throws 
		InvalidKeyException, MalformedURLException, BadApiUsageException,	InvalidMimeTypeException, ApiXMLException,
		InvalidXMLSignatureException, NullPointerException
	{
		// An empty chain is also reported as NullPointerException, so callers handling bad input
		// only need to catch one type.
		if (signContext == null) throw new NullPointerException("null signcontext");
		if (output == null) throw new NullPointerException("null outputfile");
		if (privKey == null) throw new NullPointerException("null signerprivatekey");
		if (certChain == null) throw new NullPointerException("null certchain");
		if (certChain.length == 0) throw new NullPointerException("empty certchain");
		
		// Runs before any document is created, so a certificate rejected here leaves nothing
		// behind.
		apiControl.checkCertificateUsage(1, certChain[0]);

		Document signatureDocument = null;

		// Any failure while obtaining the document handler or creating the empty document surfaces
		// as BadApiUsageException.
		try {
			XMLDocumentHandler db = Util.GetXMLDocumentHandler();
			signatureDocument = db.newDocument();
		} catch (Exception ex) {
			throw new BadApiUsageException(ex);
		}

		// Stored before A2XMLSignature is created, because that object receives this factory and
		// can read these fields. provider and signContext are not null-checked and may be null.
		this.provider = provider;
		this.signContext = signContext;

		// toURI().toURL() turns the file path into a file: URL. A MalformedURLException propagates
		// to the caller.
		String baseURI = output.toURI().toURL().toString();

		// collect the CRLs valid at the current time for each non-root certificate
		X509CRL[] finalCRLs;

			// The current time comes from the API's time checker, not directly from the system
			// clock.
			Date cur = apiControl.timeChecker.getDate2();
			Vector crlv = new Vector();

			// The last chain element is the trust anchor and gets no CRL, so a one-element chain
			// yields an empty CRL array. Only the first CRL whose validity window contains the
			// current time is kept for each certificate. A certificate with no such CRL adds
			// nothing and raises no error. Both bounds are strict, so a CRL whose thisUpdate
			// equals the current time is not taken. A CRL without nextUpdate has no upper bound.
			for (int ci=0; ci<certChain.length-1; ci++) {
				X509Certificate crts = certChain[ci];
				boolean found = false;
				try {
					// An unknown issuer aborts the whole signing as ApiXMLException. A certificate
					// whose CRLs are all out of date does not abort it.
					X509CRL[] crllst = apiControl.crlRegistry.getCRLsForTargetCert(crts);
					//loop through the crl(s) to find a good one (valid time)
					for (int i=0; !found && i<crllst.length; i++) {
						X509CRL crl = crllst[i];
						if (cur.after(crl.getThisUpdate())
								&& (crl.getNextUpdate() == null || cur.before(crl.getNextUpdate()))) {
							crlv.addElement(crl);
							found = true;
						}
					}
				} catch (UnknownCertificateIssuerException e) {
					throw new ApiXMLException(e);
				}
			}

			// Only the found CRLs are copied, so their positions need not match certificate
			// positions. For a chain of signer, intermediate and root where only the signer's
			// issuer has a current CRL, the array has length 1.
			finalCRLs = new X509CRL[crlv.size()];
	
			for (int i=0; i<finalCRLs.length; i++) {
				finalCRLs[i] = (X509CRL)crlv.elementAt(i);
			}

		A2XMLSignature dsig;
		try {
			// A fresh A2XMLSignature is built per call. It reads the provider and context stored
			// above through this factory.
			dsig = new A2XMLSignature(this);
			dsig.signDocument(signatureDocument, baseURI,
					privKey,
					certChain,
					finalCRLs);
		} finally {
			// Runs whether signing succeeds or throws.
			if (this.collectGarbage) {
				System.gc();
			}
		}

		return signatureDocument;
	}

	/**
	 * Builds a chain from the signer certificate, then delegates to the chain-taking overload.
	 * Certificate path building and validation failures propagate as CertPathBuilderException or
	 * CertPathValidatorException.
	 */
	public Document createSignatureDocument(
			XMLSignContext signContext,
			File output, PrivateKey privKey, X509Certificate signerCert,
			Provider provider)
		throws 
			InvalidKeyException, MalformedURLException, BadApiUsageException,
			InvalidMimeTypeException, ApiXMLException, InvalidXMLSignatureException,
			CertPathBuilderException, CertPathValidatorException, NullPointerException
	{
		// Done before path building so that an unusable certificate fails fast. The delegate
		// repeats the check on certChain[0].
		apiControl.checkCertificateUsage(1, signerCert);

		CertPathBuilderAndValidatorResult cpbvr = apiControl.certificateChecker.buildAndValidateCertPath(signerCert,
				1);

		List certs = cpbvr.getBuilderResult().getCertPath().getCertificates();
		// One extra slot holds the trust anchor's certificate. A built path of 2 certificates
		// yields an array of 3, with the anchor at index 2, which matches the delegate's rule that
		// the last element gets no CRL.
		X509Certificate[] certChain = new X509Certificate[certs.size()+1];

		int cc=0;
		for (Iterator it=certs.iterator(); it.hasNext();) {
			certChain[cc++] = (X509Certificate)it.next();
		}
		certChain[cc] = cpbvr.getTrustAnchor().getTrustedCert();

		return createSignatureDocument(signContext, output, privKey, certChain, provider);
	}


	/**
	 * Adds a signature beside the existing ones in signature. The base URI comes from that
	 * existing signature rather than from a file. reffs is passed on unchanged and is not checked
	 * here.
	 */
	public XMLMultipleSignature addParallelSignature(
			XMLMultipleSignature signature, String[] reffs,
			XMLSignContext signContext,
			PrivateKey privKey, X509Certificate[] certChain,
			Provider provider)
		throws 
			InvalidKeyException, MalformedURLException, BadApiUsageException,
			InvalidMimeTypeException, ApiXMLException, InvalidXMLSignatureException,
			NullPointerException
	{
		// Unlike createSignatureDocument, signContext is not null-checked.
		if (signature == null) throw new NullPointerException("null multiplesignature");
		if (privKey == null) throw new NullPointerException("null signerprivatekey");
		if (certChain == null) throw new NullPointerException("null certchain");
		if (certChain.length == 0) throw new NullPointerException("empty certchain");
		
		apiControl.checkCertificateUsage(1, certChain[0]);

		this.provider = provider;
		this.signContext = signContext;

		String baseURI = signature.getBaseURI();

		// collect the CRLs valid at the current time for each non-root certificate
		X509CRL[] finalCRLs;

		// Uses the same CRL selection as the chain-taking createSignatureDocument: per non-anchor
		// certificate, the first CRL whose thisUpdate is strictly before and nextUpdate (if any)
		// strictly after this time.
		Date cur = apiControl.timeChecker.getDate2();
		Vector crlv = new Vector();

		for (int ci=0; ci<certChain.length-1; ci++) {
			X509Certificate crts = certChain[ci];
			boolean found = false;
			try {
				X509CRL[] crllst = apiControl.crlRegistry.getCRLsForTargetCert(crts);
				//loop through the crl(s) to find a good one (valid time)
				for (int i=0; !found && i<crllst.length; i++) {
					X509CRL crl = crllst[i];
					if (cur.after(crl.getThisUpdate())
							&& (crl.getNextUpdate() == null || cur.before(crl.getNextUpdate()))) {
						crlv.addElement(crl);
						found = true;
					}
				}
			} catch (UnknownCertificateIssuerException e) {
				throw new ApiXMLException(e);
			}
		}

		finalCRLs = new X509CRL[crlv.size()];

		for (int i=0; i<finalCRLs.length; i++) {
			finalCRLs[i] = (X509CRL)crlv.elementAt(i);
		}

		A2XMLSignature dsig;
		try {
			// The updated multiple signature is whatever A2XMLSignature.addParallelSignature
			// returns. The garbage collection flag is honoured even when that call throws.
			dsig = new A2XMLSignature(this);
			XMLMultipleSignature resultSignature =
					dsig.addParallelSignature(signature,
					reffs,
					privKey,
					certChain,
					finalCRLs);

			return resultSignature;
		} finally {
			if (this.collectGarbage) {
				System.gc();
			}
		}
	}

	/**
	 * Same chain building as the certificate-taking createSignatureDocument, with the trust anchor
	 * appended last, then delegation to the chain-taking overload.
	 */
	public XMLMultipleSignature addParallelSignature(
			XMLMultipleSignature signature, String[] reffs,
			XMLSignContext signContext,
			PrivateKey privKey, X509Certificate signerCert,
			Provider provider)
		throws 
		InvalidKeyException, MalformedURLException, BadApiUsageException,	InvalidMimeTypeException, ApiXMLException,
		InvalidXMLSignatureException, CertPathBuilderException, CertPathValidatorException, NullPointerException
	{
		apiControl.checkCertificateUsage(1, signerCert);

		CertPathBuilderAndValidatorResult cpbvr = apiControl.certificateChecker.buildAndValidateCertPath(signerCert,
				1);

		List certs = cpbvr.getBuilderResult().getCertPath().getCertificates();
		X509Certificate[] certChain = new X509Certificate[certs.size()+1];

		int cc=0;
		for (Iterator it=certs.iterator(); it.hasNext();) {
			certChain[cc++] = (X509Certificate)it.next();
		}
		certChain[cc] = cpbvr.getTrustAnchor().getTrustedCert();

		return addParallelSignature(signature, reffs, signContext, privKey, certChain, provider);

	}
	
	/**
	 * Countersigns the given signature element inside signature. Both the element and the multiple
	 * signature must be non-null, and the base URI again comes from signature.
	 */
	public XMLMultipleSignature addCounterSignature(
			XMLMultipleSignature signature, Element sigElement,
			XMLSignContext signContext,
			PrivateKey privKey, X509Certificate[] certChain,
			Provider provider)
		throws 
			InvalidKeyException, MalformedURLException, BadApiUsageException, ApiXMLException,
			InvalidXMLSignatureException, NullPointerException
	{
		if (signature == null) throw new NullPointerException("null multiplesignature");
		if (sigElement == null) throw new NullPointerException("null signatureelement");
		if (privKey == null) throw new NullPointerException("null signerprivatekey");
		if (certChain == null) throw new NullPointerException("null certchain");
		if (certChain.length == 0) throw new NullPointerException("empty certchain");
		
		apiControl.checkCertificateUsage(1, certChain[0]);

		this.provider = provider;
		this.signContext = signContext;

		String baseURI = signature.getBaseURI();

		// collect the CRLs valid at the current time for each non-root certificate
		X509CRL[] finalCRLs;

			// Same CRL selection as in createSignatureDocument. An unknown issuer aborts with
			// ApiXMLException.
			Date cur = apiControl.timeChecker.getDate2();
			Vector crlv = new Vector();

			for (int ci=0; ci<certChain.length-1; ci++) {
				X509Certificate crts = certChain[ci];
				boolean found = false;
				try {
					X509CRL[] crllst = apiControl.crlRegistry.getCRLsForTargetCert(crts);
					//loop through the crl(s) to find a good one (valid time)
					for (int i=0; !found && i<crllst.length; i++) {
						X509CRL crl = crllst[i];
						if (cur.after(crl.getThisUpdate())
								&& (crl.getNextUpdate() == null || cur.before(crl.getNextUpdate()))) {
							crlv.addElement(crl);
							found = true;
						}
					}
				} catch (UnknownCertificateIssuerException e) {
					throw new ApiXMLException(e);
				}
			}

			finalCRLs = new X509CRL[crlv.size()];

			for (int i=0; i<finalCRLs.length; i++) {
				finalCRLs[i] = (X509CRL)crlv.elementAt(i);
			}

		A2XMLSignature dsig;
		try {
			dsig = new A2XMLSignature(this);
			XMLMultipleSignature resultSignature =
					dsig.addCounterSignature(signature,
					sigElement,
					privKey,
					certChain,
					finalCRLs);

			return resultSignature;
		} finally {
			if (this.collectGarbage) {
				System.gc();
			}
		}
	}

	/**
	 * Builds the chain from the signer certificate as the other certificate-taking overloads do,
	 * then delegates to the chain-taking addCounterSignature.
	 */
	public XMLMultipleSignature addCounterSignature(
			XMLMultipleSignature signature, Element sigElement,
			XMLSignContext signContext,
			PrivateKey privKey, X509Certificate signerCert,
			Provider provider)
		throws 
		InvalidKeyException, MalformedURLException, BadApiUsageException, ApiXMLException,
		InvalidXMLSignatureException, CertPathBuilderException, CertPathValidatorException, NullPointerException
	{
		apiControl.checkCertificateUsage(1, signerCert);

		CertPathBuilderAndValidatorResult cpbvr = apiControl.certificateChecker.buildAndValidateCertPath(signerCert,
				1);

		List certs = cpbvr.getBuilderResult().getCertPath().getCertificates();
		X509Certificate[] certChain = new X509Certificate[certs.size()+1];

		int cc=0;
		for (Iterator it=certs.iterator(); it.hasNext();) {
			certChain[cc++] = (X509Certificate)it.next();
		}
		certChain[cc] = cpbvr.getTrustAnchor().getTrustedCert();

		return addCounterSignature(signature, sigElement, signContext, privKey, certChain, provider);
	}

	/**
	 * Every failure becomes an INVALID report rather than an exception, apart from a null file.
	 * That includes a null verifyContext, because the NullPointerException thrown by
	 * verifySignatureStream is caught here.
	 */
	public XMLSignatureVerificationResult verifySingleSignature(
			XMLVerifyContext verifyContext, File signatureFile)
		throws NullPointerException
	{
		if (signatureFile == null) throw new NullPointerException("null signaturefile");
		// Returned as it stands only when verification throws. On success it is replaced by the
		// result of the delegated call.
		XMLSignatureVerificationResult res = new VerificationReport();
		InputStream xmlsigRes = null;
		try {
			xmlsigRes = new FileInputStream(signatureFile);
			res = verifySingleSignature(verifyContext, xmlsigRes, signatureFile.toURI().toURL().toString());
		} catch (Exception ex) {
			((VerificationReport)res).setStatus("INVALID");
			((VerificationReport)res).addException("verifySingleSignature", 1, ex, log);
		} finally {
			// The file stream is opened here, so it is closed here too, on success and failure
			// alike.
			closeQuietly(xmlsigRes);
		}
		return res;
	}

	/**
	 * Swallows exceptions from close so that they cannot replace the verification result or a
	 * pending exception.
	 */
	private static void closeQuietly(InputStream in) {
		if (in == null) return;
		try {
			in.close();
		} catch (Exception e) {
			// nothing more to do
		}
	}

	/**
	 * The caller keeps ownership of the stream: it is neither closed here nor by
	 * verifySignatureStream. Null arguments throw NullPointerException directly instead of giving
	 * an INVALID report.
	 */
	public XMLSignatureVerificationResult verifySingleSignature(
			XMLVerifyContext verifyContext, InputStream signatureInputStream,
			String baseURI)
		throws NullPointerException
	{
		return verifySignatureStream(verifyContext, signatureInputStream, baseURI, null);

	}

	/**
	 * Needs a non-null key. A null key is raised as InvalidKeyException inside the try, so it
	 * yields an INVALID report before the file is opened. If verification reports that the
	 * signature changed, the file is overwritten with the new XML.
	 */
	public XMLSignatureVerificationResult verifySingleSignature(
			XMLVerifyContext verifyContext, File signatureFile,
			PublicKey defaultPublicKey)
		throws NullPointerException
	{
		if (signatureFile == null) throw new NullPointerException("null signaturefile");
		XMLSignatureVerificationResult res = new VerificationReport();
		InputStream xmlsigRes = null;
		try {
			if (defaultPublicKey == null) throw new InvalidKeyException("null publickey");
			xmlsigRes = new FileInputStream(signatureFile);
			res = verifySignatureStream(verifyContext, xmlsigRes, signatureFile.toURI().toURL().toString(), defaultPublicKey);
			if (res.isChangedDuringVerification()) {
				// The read stream must be closed before the same file is opened for writing.
				// Setting it to null keeps the finally block from closing it a second time.
				closeQuietly(xmlsigRes);
				xmlsigRes = null;
				FileOutputStream out = new FileOutputStream(signatureFile);
				try {
					// res now holds the verification result, so a failure while writing marks that
					// result INVALID and records the exception with code 2.
					res.saveXMLTo(out);
				} finally {
					out.close();
				}
			}
		} catch (Exception ex) {
			((VerificationReport)res).setStatus("INVALID");
			((VerificationReport)res).addException("verifySingleSignature", 2, ex, log);
		} finally {
			closeQuietly(xmlsigRes);
		}
		return res;
	}

	/**
	 * Verifies only the first ds:Signature of the document. Argument checks and error reporting
	 * are done by verifySignatureDocument.
	 */
	public XMLSignatureVerificationResult verifySingleSignature(
			XMLVerifyContext verifyContext, Document xmlsig,
			String baseURI, PublicKey defaultPublicKey)
	throws NullPointerException {
		return verifySignatureDocument(verifyContext, xmlsig, baseURI, defaultPublicKey);
	}
	
	/**
	 * A null defaultPublicKey is allowed and is passed on to A2XMLSignature. Null context, element
	 * or base URI throw before the try, so the caller gets an exception instead of an INVALID
	 * report.
	 */
	public XMLSignatureVerificationResult verifySignatureElement(
			XMLVerifyContext verifyContext, Element sigElement, String baseURI, PublicKey defaultPublicKey)
	throws NullPointerException
	{
		if (verifyContext == null) throw new NullPointerException("null verifycontext");
		if (sigElement == null) throw new NullPointerException("null sigelement");
		if (baseURI == null) throw new NullPointerException("null baseuri");
		this.verifyContext = verifyContext;
		XMLSignatureVerificationResult res = new VerificationReport();

		A2XMLSignature dsig;
		try {
			dsig = new A2XMLSignature(this);
			return dsig.verifySignature(sigElement, baseURI, defaultPublicKey);
		} catch (Exception e) {
			((VerificationReport)res).setStatus("INVALID");
			((VerificationReport)res).addException("verifySignatureElement", 1, e, log);
			return res;
		} finally {
			if (this.collectGarbage) {
				System.gc();
			}
		}
	}

	public XMLSignatureVerificationResult verifySignatureElement(
			XMLVerifyContext verifyContext, Element sigElement, String baseURI)
	throws NullPointerException {
		return verifySignatureElement(verifyContext, sigElement, baseURI, (PublicKey)null);
	}

	/**
	 * A null signature throws NullPointerException at getBaseURI, before verifySignatureElement
	 * checks anything.
	 */
	public XMLSignatureVerificationResult verifyMultipleSignatureElement(
			XMLVerifyContext verifyContext, XMLMultipleSignature signature, Element sigElement, PublicKey defaultPublicKey)
	throws NullPointerException
	{
		return verifySignatureElement(verifyContext, sigElement, signature.getBaseURI(), defaultPublicKey);
	}

	public XMLSignatureVerificationResult verifyMultipleSignatureElement(
			XMLVerifyContext verifyContext, XMLMultipleSignature signature, Element sigElement)
	throws NullPointerException
	{
		return verifySignatureElement(verifyContext, sigElement, signature.getBaseURI());
	}

	/**
	 * Verifies only the element that signature reports as added last, with no default public key.
	 */
	public XMLSignatureVerificationResult verifyLastAddedElementInMultipleSignature(
			XMLVerifyContext verifyContext, XMLMultipleSignature signature)
	throws NullPointerException
	{
		if (verifyContext == null) throw new NullPointerException("null verifycontext");
		if (signature == null) throw new NullPointerException("null multiplesignature");
		this.verifyContext = verifyContext;
		XMLSignatureVerificationResult res = new VerificationReport();

		A2XMLSignature dsig;
		try {
			dsig = new A2XMLSignature(this);
			return dsig.verifySignature(signature.getLastAddedSignatureElement(),
					signature.getBaseURI(), (PublicKey)null);
		} catch (Exception e) {
			((VerificationReport)res).setStatus("INVALID");
			((VerificationReport)res).addException("verifyLastAddedElementInMultipleSignature", 1, e, log);
			return res;
		} finally {
			if (this.collectGarbage) {
				System.gc();
			}
		}
	}

	/**
	 * Each element from exploreSignatureIds is verified twice, in key order. The first pass
	 * recovers the signer certificate; the second verifies against that certificate's public key,
	 * and only that result is kept. A signature with no elements returns "VALID".
	 */
	public String verifyMultipleSignature(
			XMLVerifyContext verifyContext, XMLMultipleSignature signature, List verificationResults)
	throws NullPointerException, ApiXMLException, BadApiUsageException, IllegalArgumentException,
	TransformerException	
	{
		String finalResult = "VALID";

		if (signature == null) throw new NullPointerException("null multiplesignature");
		if (verificationResults == null) throw new NullPointerException("null verificationresults");
		// Results are appended in element order, so a non-empty list would misalign them with the
		// signatures.
		if (verificationResults.size() != 0) throw new BadApiUsageException("verificationresults list size must be 0");

		SortedMap idl = signature.exploreSignatureIds();
		for (Iterator it = idl.values().iterator(); it.hasNext(); ) {
			Element sigElement = (Element)it.next();
			XMLSignatureVerificationResult res = verifySignatureElement(
					verifyContext, sigElement, signature.getBaseURI());

			X509Certificate cert = res.getSignerOrSigningCertificate();
			if (cert == null) {
				// Aborts the whole check. Results for elements verified earlier stay in
				// verificationResults.
				throw new IllegalArgumentException("XML signature doesn't contain the signer certificate");
			}

			res = verifySignatureElement(
					verifyContext, sigElement, signature.getBaseURI(), cert.getPublicKey());

			verificationResults.add(res);
			// Folds each element's result into the running overall result, starting from "VALID".
			finalResult = XMLSignatureFactory.MultipleVerificationResult(finalResult, res.getResult());
		}

		return finalResult;
	}

	/**
	 * Shared by the stream and file variants. The argument checks sit outside the try, so they
	 * throw. Reading or verification failures return an INVALID report recorded under code 1.
	 */
	private XMLSignatureVerificationResult verifySignatureStream(
			XMLVerifyContext verifyContext, InputStream signatureInputStream,
			String baseURI, PublicKey defaultPublicKey) {

		if (verifyContext == null) throw new NullPointerException("null verifycontext");
		if (signatureInputStream == null) throw new NullPointerException("null InputStream");
		if (baseURI == null) throw new NullPointerException("null xmlsigfileurl");
		this.verifyContext = verifyContext;
		XMLSignatureVerificationResult res = new VerificationReport();
		InputStream xmlsigRes = null;
		try {
			xmlsigRes = signatureInputStream;
			// Parses the stream and returns its signature element. A parse failure lands in the
			// catch below.
			Element sigElement = Util.ReadSignatureElementFrom(xmlsigRes);
			sigElement.getOwnerDocument();
			A2XMLSignature dsig;

			dsig = new A2XMLSignature(this);

			return dsig.verifySignature(sigElement, baseURI, defaultPublicKey);

		} catch (Exception ex) {
			((VerificationReport)res).setStatus("INVALID");
			((VerificationReport)res).addException("verifySingleSignature_", 1, ex, log);
			return res;
		} finally {
			if (this.collectGarbage) {
				System.gc();
			}
		}
	}

	/**
	 * Argument checks throw. Failures while locating or verifying the element give an INVALID
	 * report recorded under code 2.
	 */
	private XMLSignatureVerificationResult verifySignatureDocument(
			XMLVerifyContext verifyContext, Document xmlsigDoc, String baseURI,
			PublicKey defaultPublicKey) {
		if (verifyContext == null) throw new NullPointerException("null verifycontext");
		if (xmlsigDoc == null) throw new NullPointerException("null xmlsigdoc");
		if (baseURI == null) throw new NullPointerException("null baseuri");
		this.verifyContext = verifyContext;
		XMLSignatureVerificationResult res = new VerificationReport();
		try {
			// verify the first ds:Signature element of the document
			Element sigElement = (Element)XPathAPI.selectSingleNode(xmlsigDoc, 
					"//ds:Signature[1]",
					Util.CreateDSctx(xmlsigDoc, "ds",
							"http://www.w3.org/2000/09/xmldsig#"));
			A2XMLSignature dsig;
			dsig = new A2XMLSignature(this);
			return dsig.verifySignature(sigElement, baseURI, defaultPublicKey);
		} catch (Exception ex) {
			((VerificationReport)res).setStatus("INVALID");
			((VerificationReport)res).addException("verifySingleSignature_", 2, ex, log);
			return res;
		} finally {
			if (this.collectGarbage) {
				System.gc();
			}
		}
	}
	
}
