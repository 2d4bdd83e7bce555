package hu.telvilia.cryptosigno.api.a2;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignature;
import hu.telvilia.cryptosigno.api.a2.xml.objects.ProperCRLInfo;
import hu.telvilia.cryptosigno.api.a2.xml.xades.AttrAuthoritiesCertValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CertIDType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CertificateValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.RevocationValuesType;
import hu.telvilia.cryptosigno.api.a2.xas.XASSignature;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * An XML signature that builds certificate paths and gathers revocation check data for its signing
 * certificate.
 */
class A2XMLSignature extends XMLSignature
{

	/**
	 * logging support
	 */
	protected static Log log = LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.A2XMLSignature");

	private String c14nAlgorithmURI = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

	private A2XMLSignatureFactory context;

	private XASSignature xasSignature;

	/**
	 * When 1, certificates embedded in the XAdES structure of the signature
	 * are used as additional certificates.
	 */
	private int mode;

	private Element signatureElement;
	private RevocationValuesType revocationValues;

	private VerificationReport certificateSource;

	private java.util.Vector trustAnchors;

	/**
	 * Returns an empty list unless mode is 1 and a certificate source is set. Plain certificates
	 * come first, then attribute authority certificates. Duplicates are dropped by equals within
	 * each group, but not across the two groups.
	 */
	private List collectCertificates() {

		List certificates = new ArrayList();

		if (mode == 1 && certificateSource != null) {

			List certificates1 = new ArrayList();
			List certificates2 = new ArrayList();

			if (certificateSource.getCertificates().size() == 0 || certificateSource.getCertificates().size() > 0) {

				try {
					getOwnerDocument();
					String baseURI = xasSignature.getBaseURI();

					/*
					 * get the set of certificates from the
					 * xades:CertificateValues container
					 */
					X509Certificate[] certificateValuesX509Certificates = null;

					Element certificateValuesElement = XMLUtils.SelectCertificateValuesFromSignature(xasSignature
							.getElement());
					if (certificateValuesElement != null) {
						try {
							certificateValuesX509Certificates = new CertificateValuesType(certificateValuesElement,
									baseURI).getCertificates();

							for (int i = 0, length = certificateValuesX509Certificates.length; i < length; i++) {
								X509Certificate x509Certificate = certificateValuesX509Certificates[i];
								if (!certificates1.contains(x509Certificate)) {
									certificates1.add(x509Certificate);
								}
							}
						} catch (Exception exception) {
							exception.printStackTrace();
						}
					}

					/*
					 * get the set of certificates from the
					 * xades:CompleteCertificateRefs container
					 */
					Element completeCertificateRefsElement = XMLUtils
							.SelectCompleteCertificateRefsFromSignature(xasSignature.getElement());
					if (completeCertificateRefsElement != null) {

						Element certRefs = XMLUtils.GetChildElementOf(
								completeCertificateRefsElement, getC14nAlgorithmUri(), "CertRefs", 0);

						int count = 0;
						if (certRefs != null) {
							count = XMLUtils.ChildCountOf(certRefs, getC14nAlgorithmUri(), "Cert");
						}
						for (int i = 0; i < count; i++) {
							try {
								// References are resolved against the certificates read from
								// CertificateValues, so that container must be read first. When it
								// is absent or fails to parse, null is passed and only the
								// reference itself is available.
								CertIDType cert = new CertIDType(XMLUtils.GetChildElementOf(certRefs,
										getC14nAlgorithmUri(), "Cert", i), baseURI, context.apiControl,
										certificateValuesX509Certificates, (StringBuffer) null);
								try {
									// A reference whose digest check or resolution throws is left
									// out of the result.
									cert.checkDigest();
									X509Certificate x509Certificate = cert.getCertificate();
									if (!certificates1.contains(x509Certificate)) {
										certificates1.add(x509Certificate);
									}
								} catch (Exception exception) {
									// ignored: reference is skipped
								}
							} catch (Exception exception) {
								// ignored: reference is skipped
							}
						}
					}

					/*
					 * get the set of attribute certificates from the
					 * xades:AttrAuthoritiesCertValues container
					 */
					X509Certificate[] attrAuthoritiesCertValuesX509Certificates = null;

					Element attrAuthoritiesCertValuesElement = XMLUtils
							.SelectAttrAuthoritiesCertValuesFromSignature(xasSignature.getElement());
					if (attrAuthoritiesCertValuesElement != null) {
						try {
							attrAuthoritiesCertValuesX509Certificates = new AttrAuthoritiesCertValuesType(
									attrAuthoritiesCertValuesElement, baseURI).getCertificates();
							for (int i = 0, length = attrAuthoritiesCertValuesX509Certificates.length; i < length; i++) {
								X509Certificate x509Certificate = attrAuthoritiesCertValuesX509Certificates[i];
								if (!certificates2.contains(x509Certificate)) {
									certificates2.add(x509Certificate);
								}
							}
						} catch (Exception exception) {
							// ignored
						}
					}

					/*
					 * get the set of attribute certificates from the
					 * xades:AttributeCertificateRefs container
					 */
					Element attributeCertificateRefsElement = XMLUtils
							.SelectAttributeCertificateRefsFromSignature(xasSignature.getElement());
					if (attributeCertificateRefsElement != null) {
						Element attrCertRefs = XMLUtils.GetChildElementOf(
								attributeCertificateRefsElement, getC14nAlgorithmUri(), "CertRefs", 0);
						int count = 0;
						if (attrCertRefs != null) {
							count = XMLUtils.ChildCountOf(attrCertRefs, getC14nAlgorithmUri(), "Cert");
						}
						for (int i = 0; i < count; i++) {
							try {
								// Attribute certificate references are resolved against the
								// AttrAuthoritiesCertValues certificates read above, or against
								// null when there are none.
								CertIDType attrCert = new CertIDType(XMLUtils.GetChildElementOf(attrCertRefs,
										getC14nAlgorithmUri(), "Cert", i), baseURI, context.apiControl,
										attrAuthoritiesCertValuesX509Certificates, (StringBuffer) null);
								try {
									attrCert.checkDigest();
									X509Certificate x509Certificate = attrCert.getCertificate();
									if (!certificates2.contains(x509Certificate)) {
										certificates2.add(x509Certificate);
									}
								} catch (Exception exception) {
									// ignored: reference is skipped
								}
							} catch (Exception exception) {
								// ignored: reference is skipped
							}
						}
					}
				}

				catch (Throwable exception) {
					// ignored: whatever was collected so far is used
				}
			}

			// When nothing was found, the empty list created at the start is returned.
			if (certificates1.size() > 0 || certificates2.size() > 0) {

				certificates = new ArrayList();
				certificates.addAll(certificates1);
				certificates.addAll(certificates2);
			}
		}

		return certificates;
	}

	/**
	 * The embedded certificates are collected again on every call. When none are found, null is
	 * passed instead of an empty list.
	 */
	private X509Certificate findIssuerCertificate(X509Certificate x509Certificate) {

		List additionalCertificates = null;

		// modify additional certificates according to mode
		if (mode == 1 && certificateSource != null) {
			List collectedCertificates = collectCertificates();
			if (collectedCertificates.size() > 0) {
				additionalCertificates = new ArrayList();
				additionalCertificates.addAll(collectedCertificates);
			}
		}

		return context.apiControl.certificateChecker.issuerOfCertificate(x509Certificate, additionalCertificates);
	}

	/**
	 * Returns the path certificates not already in initialCertificates, plus the looked-up issuer.
	 * collectedCertificates, when not null, receives all of them, including ones already in
	 * initialCertificates. A null certificate gives an empty list and collects nothing.
	 */
	private List buildCertificatePath(X509Certificate x509Certificate, Date date, List initialCertificates,
			List collectedCertificates) throws CertPathBuilderException {
		ArrayList newCertificates = new ArrayList();
		java.util.Vector currentTrustAnchors = null;

		// trust anchors come from the configuration; certificates embedded in the
		// xades structure of the signature are only used for issuer lookup
		currentTrustAnchors = trustAnchors;

		try {
			if (x509Certificate != null) {
				CertPath signingCertificatePath = context.apiControl.certificateChecker
						.buildCertPath(x509Certificate, date, -1, false, currentTrustAnchors);

				java.util.Vector signingCertificates = new java.util.Vector();

				signingCertificates.addAll(signingCertificatePath.getCertificates());

				int lastIndex = signingCertificates.size() - 1;

				// try to append the issuer of the last certificate on the path
				try {
					// The issuer of the last path certificate is looked up among the configured
					// and embedded certificates. If that lookup throws, the path stays as the
					// builder returned it.
					signingCertificates.add(findIssuerCertificate((X509Certificate) signingCertificates.get(lastIndex)));
				} catch (Exception exception) {
					// ignored
				}

				for (Object element : signingCertificates) {
					X509Certificate signingCertificate = (X509Certificate) element;
					if (!initialCertificates.contains(signingCertificate)) {
						newCertificates.add(signingCertificate);
					}
					if (collectedCertificates != null) {
						collectedCertificates.add(signingCertificate);
					}
				}
			}

			return newCertificates;
		}

		catch (Throwable throwable) {
			throw throwable;
		}
	}

	/**
	 * Returns one ProperCRLInfo per certificate on the signing certificate's path, with the
	 * signing certificate first. A null certificate gives an empty list.
	 */
	private List collectCRLInfo(X509Certificate x509Certificate, int caLevel, Date tProcTime, int secDelta,
			Date tContTime) throws CertPathBuilderException {
		List crlInfoList = new ArrayList();

		if (x509Certificate == null) {
			return crlInfoList;
		}

		/*
		 * List x509Certificates found on certificate path. First item is the
		 * signing certificate.
		 */
		List x509Certificates = new ArrayList();

		// re-validate signing certificate for collecting CRL info
		if (tContTime == null)
			tContTime = tProcTime;
		// The returned list is not used here. An empty initial list and a non-null collector make
		// x509Certificates receive every path certificate in path order.
		buildCertificatePath(x509Certificate, tContTime, new ArrayList(), x509Certificates);

		int size = x509Certificates.size();
		for (int i = 0; i < size; i++) {
			X509Certificate x509Certificate1 = (X509Certificate) x509Certificates.get(i);

			x509Certificate1.getIssuerX500Principal().getName();

			int caLev;
			Date tProvedRevTime;
			boolean cafield;
			// Only the signing certificate gets the shifted time. For example, with secDelta 15
			// and tProcTime 10:00, tProvedRevTime is 10:15 with cafield true and caLevel kept.
			// With secDelta 0 the time stays 10:00, cafield is false and caLev is 0, the same as
			// for every other certificate on the path.
			if (i == 0) {
				// the signing certificate: proved revocation time is shifted by secDelta minutes
				caLev = caLevel;
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(tProcTime);
				calendar.add(Calendar.MINUTE, secDelta);
				tProvedRevTime = calendar.getTime();
				cafield = true;
				if (secDelta == 0) {
					cafield = false;
					caLev = 0;
				}
			} else {
				caLev = 0;
				tProvedRevTime = tProcTime;
				cafield = false;
			}

			crlInfoList.add(new ProperCRLInfo(x509Certificate1, caLev, cafield, tProvedRevTime));
		}

		return crlInfoList;
	}

}
