package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.CertPathBuilderAndValidatorResult;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.XMLSignatureCreationSupport;
import hu.telvilia.cryptosigno.api.a2.xas.A1XMLOfflineResolver;
import hu.telvilia.cryptosigno.api.a2.xas.A1XMLResolverLocalFilesystem;
import hu.telvilia.cryptosigno.api.a2.xas.A2XMLResolverReference;
import hu.telvilia.cryptosigno.api.a2.xas.XASSignature;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLMultipleSignature;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignature;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.ReferenceResolver;
import hu.telvilia.cryptosigno.api.a2.xml.objects.OfflineResource;
import hu.telvilia.cryptosigno.api.a2.xml.objects.Transforms;
import hu.telvilia.cryptosigno.api.a2.xml.xades.AttrAuthoritiesCertValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.RevocationValuesType;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PublicKey;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.SignedInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class A2XMLSignature extends XMLSignature {

	protected static Log log = LogFactory
			.getLog("hu.telvilia.cryptosigno.api.a2.A2XMLSignature");

	private String c14nAlgorithmURI = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

	private A2XMLSignatureFactory context;

	private XASSignature xasSignature;

	private int mode;

	private Signature signatureEngine;

	private Transforms transforms;

	private Date validationTime;

	private Date signingTime;

	private Vector elementReferences;

	private Element qualifyingProperties;

	private Element signedProperties;

	private Element signatureElement;

	private AttrAuthoritiesCertValuesType attrAuthoritiesCertValues;

	private RevocationValuesType revocationValues;

	private VerificationReport certificateSource;

	private boolean completed;

	private String randomIdPattern;

	private boolean cacheHit;

	private boolean complete;

	private boolean checkSignatureTimeStamp;

	private Vector trustAnchors;

	private ArrayList timeStamps;

	private ArrayList referenceList;

	private XMLMultipleSignature multipleSignature;

	private ArrayList dataObjectReferences2;


	private ArrayList acHolderPkcs;

	VerificationReport verifySignature(Element signatureElement, String baseURI,
			PublicKey validatingKey) {

		StringBuffer b = new StringBuffer();
		if (log.isDebugEnabled()) {
			b.append("\n.........................................................................................\n");
			b.append("\t\tBEGIN: A2XMLSignature.verifySignature");
			b.append("\nSignature element: ");
			b.append(XMLUtils.GetIdOf(signatureElement));
			b.append("\nBase URI: ");
			b.append(baseURI);
			b.append("\nImmediate verification: ");
			b.append((validatingKey == null));
			b.append("\n. . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . .\n");
			log.debug(b.toString());
		}
		validationTime = context.apiControl.timeChecker.getDate2();
		completed = false;
		if (validatingKey == null) {
			completed = true;
		}

		certificateSource = new VerificationReport();
		timeStamps = new ArrayList();
		referenceList = new ArrayList();
		XMLVerifyContext verifyContext = getVerifyContext();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss.SSS");

		randomIdPattern = (new StringBuffer()).append("_")
				.append(sdf.format(new Date())).toString();
		if (getVerifyContext().getStandardAuxData("RandomIdPattern") instanceof String) {
			randomIdPattern = (String) getVerifyContext().getStandardAuxData(
					"RandomIdPattern");
		} 
		try {
			xasSignature = parseSignature(signatureElement, baseURI,
					validatingKey);
			int xadesCount = XMLUtils.AllChildCountWithNamespace(
					signatureElement, "http://uri.etsi.org/01903/v1.3.2#");
			if (xadesCount > 0)
				certificateSource.setIndex(2);
			int xades12Count = XMLUtils.AllChildCountWithNamespace(
					signatureElement, "http://uri.etsi.org/01903/v1.2.2#");

			if ((xadesCount > 0) && (xades12Count > 0)) {
				certificateSource
						.appendInvalidVerification(
								"verifySignature",
								0,
								"XML signature contains XAdES v1.2.2 and v1.3.2 namespace also",
								log);
				throw new ApiXMLException(
						"XML signature contains XAdES v1.2.2 and v1.3.2 namespace also");
			}
			String xadesSignatureVersion = XMLUtils
					.GetCommentFromIgnoreEmptyLines(getElement());
			if (xadesSignatureVersion != null) {
				if (xadesSignatureVersion
						.indexOf("http://www.melasz.hu/uri/ready/xades/v.1.0.0") > -1)
					certificateSource
							.setIndex(0);
				else if (xadesSignatureVersion
						.indexOf("http://www.melasz.hu/uri/ready/xades/v.2.0.0") > -1) {
					certificateSource
							.setIndex(3);
				}
			}
			if (xadesSignatureVersion == null) {
				if ((verifyContext.getFormatType() == 0)
						&& (xadesCount == 0)) {
					certificateSource
							.setIndex(0);
				}

				if ((verifyContext.getFormatType() == 3)
						&& (xadesCount > 0)) {
					certificateSource
							.setIndex(3);
				}
			}

			configureResolvers(xasSignature, verifyContext, dataObjectReferences2);

			certificateSource.setIndex(xasSignature.getSignatureIndex());

			certificateSource.setSignatureName(xasSignature.getSignedInfo().getSignatureMethodURI());

			extractSignedText();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// serialize the whole document, starting from its root
			Node node = xasSignature.getElement();
			while (node.getParentNode() != null) {
				node = node.getParentNode();
			}
			Util.WriteTo(node, baos, true);
			certificateSource.setMessage(new String(baos.toByteArray(),
					"UTF-8"));

			boolean result = false;

			KeyInfo keyInfo = xasSignature.getKeyInfo();

			PublicKey publicKey = null;

			if (context.cache == null) {
				if (validatingKey == null) {
					if (keyInfo == null) {
						certificateSource
								.appendInvalidVerification(
										"verifySignature",
										2,
										"XML signature doesn't contain KeyInfo element",
										log);
						throw new InvalidKeyException(
								"XML signature doesn't contain KeyInfo element");
					}
					publicKey = xasSignature.getKeyInfo().getPublicKey();

					if (publicKey == null) {
						certificateSource
								.appendInvalidVerification(
										"verifySignature",
										1,
										"XML signature doesn't contain public key",
										log);
						throw new InvalidKeyException(
								"XML signature doesn't contain public key");
					}

					try {
						result = xasSignature.checkSignatureValue(publicKey);
					} catch (Exception e) {
					}
				} else {
					try {
						publicKey = validatingKey;
						result = xasSignature.checkSignatureValue(validatingKey);
					} catch (Exception e) {
					}
				}
			}

			if (context.cache != null) {
				if (validatingKey == null) {
					if (keyInfo == null) {
						certificateSource
								.appendInvalidVerification(
										"verifySignature",
										2,
										"XML signature doesn't contain KeyInfo element",
										log);
						throw new InvalidKeyException(
								"XML signature doesn't contain KeyInfo element");
					}
					publicKey = xasSignature.getKeyInfo().getPublicKey();

					if (publicKey == null) {
						certificateSource
								.appendInvalidVerification(
										"verifySignature",
										1,
										"XML signature doesn't contain public key",
										log);
						throw new InvalidKeyException(
								"XML signature doesn't contain public key");
					}

					try {
						result = xasSignature.checkSignatureValue(publicKey);
						context.cache.put("sigok", new Boolean(result));
						if (log.isDebugEnabled()) {
							b.setLength(0);
							b.append("~~~~~ CACHE.PUT('sigok',");
							b.append(result);
							b.append(")");
							log.debug(b.toString());
						}
					} catch (Exception e) {
					}
				} else {
					try {
						publicKey = validatingKey;
						boolean cached = false;
						if (context.cache.get("sigok") != null) {
							Boolean answer = (Boolean) context.cache.get("sigok");
							result = answer.booleanValue();
							cached = true;
							if (log.isDebugEnabled()) {
								b.setLength(0);
								b.append("~~~~~ CACHE.GET('sigok')=");
								b.append(answer);
								log.debug(b.toString());
							}
						}
						if (!cached) {
							result = xasSignature.checkSignatureValue(validatingKey);
						}
					} catch (Exception e) {
					}
				}
			}
			String problem = checkReferenceHashes();
			if ((Util.Empty(problem)) && (result == false)) {
				problem = "XMLDSIG 3.2.2 core signature validation failed";
			}

			if (result == false) {
				certificateSource
						.appendInvalidVerification(
								"verifySignature",
								3,
								(new StringBuffer())
										.append("Signature tampered: ")
										.append(problem).toString(), log);

			}

			loadKeyInfo(publicKey);

			certificateSource.setVerified(false);

			if (certificateSource.getSignerOrSigningCertificate() != null) {
				boolean b_ = (Util
						.ContainsQcCompliance(certificateSource
								.getSignerCertificate()));
				certificateSource.setVerified(b_);
			}

			if (certificateSource.getSignerOrSigningCertificate() != null) {
				try {
					if (verifyContext.getSignaturePolicy() == null) {
						context.apiControl.certificateChecker.checkKeyUsage(
								certificateSource.getSignerCertificate(),
								2);
					} else {
						verifyContext.getSignaturePolicy().checkKeyUsage(
								certificateSource.getSignerCertificate());
					}
				} catch (Exception ex) {
					throw new InvalidKeyException(ex.getMessage());
				}
			}

			checkTimeStampRequirements(verifyContext);

			if ((verifyContext.getFormatType() == 1)
					|| (verifyContext.getFormatType() == 2))
				if (XMLUtils
						.SelectObjectWithQualifyingProperties(xasSignature
								.getElement()) == null) {

					certificateSource.setValidity(result);
					return certificateSource;
				}

			boolean formatOK = true;

				if (!checkFormat())
					formatOK = false;
				if (!parseQualifyingProperties())
					formatOK = false;
				if (!verifySignedProperties())
					formatOK = false;
				if (!parseSignedInfo())
					formatOK = false;

				parseTimeStampProperties();

				processSignatureTimeStamps(verifyContext);

				addRefsAndValues();

				if (!completed) {
					XMLUtils.AmendSignatureElementWithUnsignedSignaturePropertiesElement(xasSignature.getElement(), getC14nAlgorithmUri());
				}

				requestRefsOnlyTimeStamp();

				completeAtVerify();

				parseArchiveTimeStamps();

				if (!verifyByFormat())
					formatOK = false;

				addArchiveTimeStamp();

				ByteArrayOutputStream baos2 = new ByteArrayOutputStream();

				Node node2 = xasSignature.getElement();
				while (node2.getParentNode() != null) {
					node2 = node2.getParentNode();
				}
				Util.WriteTo(node2, baos2, true);
				certificateSource.setMessage(new String(baos2.toByteArray(),
						"UTF-8"));

				if (!completed) {
					if (context.trustServiceStatusList == null) {
						CertPathBuilderAndValidatorResult result2 = this.context.apiControl.certificateChecker
								.validateCertificatePath(
										certificateSource
												.getSignerOrSigningCertificate(),
										signingTime, -1, false, trustAnchors);
						certificateSource.setCertPathResult(result2);
						boolean pathKeyOk = xasSignature
								.checkSignatureValue((Key) result2
										.getPublicKey());
						result = (result && pathKeyOk);
					} else {
						boolean keyOk = xasSignature
								.checkSignatureValue(validatingKey);
						result = (result && keyOk);
					}
				}

			ArrayList onePunkto = new ArrayList();
			if (!completed) {
				boolean revocationOk = checkRevocation(onePunkto, Util
						.Empty(certificateSource.getIncompleteInfo()));
				result = (result && revocationOk);
			}
			boolean b2 = checkSignatureStatus(null);

			result = (result && b2);

			if (!Util.Empty(certificateSource.getInvalidInfo())) {
				result = false;
			}

			if (!completed) {
				boolean b3 = checkTimeStampsAndRevocation(onePunkto);
				result = (result && b3);
			}
			if (formatOK) {
				certificateSource.setValidity(result);
			} else {
				certificateSource.appendInvalidVerification("verifySignature",
						4, "Not MMM format", log);
				certificateSource.setValidity(false);
			}

			if ((certificateSource.getResult() == "VALID")
					&& (!Util.Empty(certificateSource.getIncompleteInfo())))
				certificateSource
						.setStatus("INCOMPLETE");
		} catch (Exception ex) {
			certificateSource.setStatus("INVALID");
			certificateSource.addException("verifySignature", 5, ex, log);
		}
		if (log.isDebugEnabled()) {
			b.setLength(0);
			b.append("\n. . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . .\n");
			b.append("\t\tEND: A2XMLSignature.verifySignature");
			b.append("\nSignature element: ");
			b.append(XMLUtils.GetIdOf(signatureElement));
			b.append("\nBase URI: ");
			b.append(baseURI);
			b.append("\nImmediate verification: ");
			b.append((validatingKey == null));
			b.append(new StringBuffer().append("\nVerification result: ")
					.append(certificateSource.getResult()).toString());
			b.append("\n.........................................................................................\n");
			log.debug(b.toString());
		}
		return certificateSource;
	}

	private XASSignature createSignature(Document doc, String baseURI,
			String signatureMethodAlgorithm, String digestAlgorithm)
			throws ApiXMLException {

		XASSignature signatureElement = null;
		try {
			signatureElement = new XASSignature(doc, baseURI, signatureMethodAlgorithm,
					digestAlgorithm);
			signatureElement.setSigningMode(true); /*
														 * this signature
														 * created for signing
														 */
			this.mode = 0;
			initCanonicalizationMethod();
		} catch (Exception ex) {
			throw new ApiXMLException("Unable to create XMLSignature", ex);
		}
		return signatureElement;
	}

	private XASSignature parseSignature(Element signatureElement, String baseURI,
			PublicKey key) throws ApiXMLException {

		XASSignature xmlSig = null;
		StringBuffer b = new StringBuffer();
		try {
			this.mode = 1;
			initCanonicalizationMethod();
			if (context.cache == null) {
				xmlSig = new XASSignature(signatureElement, baseURI);

				xmlSig.setSigningMode(false); /*
															 * this signature
															 * created for
															 * verification
															 */
			}
			if (context.cache != null) {
				if (key == null) {
					xmlSig = new XASSignature(signatureElement, baseURI);
					xmlSig.setSigningMode(false);
					context.cache.put("xmlsig", xmlSig);
					if (log.isDebugEnabled()) {
						b.setLength(0);
						b.append("~~~~~ CACHE.PUT('xmlsig',");
						b.append(getElementDescription(xmlSig));
						b.append(")");
						log.debug(b.toString());
					}
				} else {
					if (context.cache.get("xmlsig") == null) {
						xmlSig = new XASSignature(signatureElement, baseURI);
						xmlSig.setSigningMode(false);
						context.cache.put("xmlsig", xmlSig);
						if (log.isDebugEnabled()) {
							b.setLength(0);
							b.append("~~~~~ CACHE.PUT('xmlsig',");
							b.append(getElementDescription(xmlSig));
							b.append(")");
							log.debug(b.toString());
						}
					} else {
						xmlSig = (XASSignature) context.cache.get("xmlsig");
						if (log.isDebugEnabled()) {
							b.setLength(0);
							b.append("~~~~~ CACHE.GET('xmlsig')=");
							b.append(getElementDescription(xmlSig));
							log.debug(b.toString());
						}
					}
				}
			}
		} catch (Exception ex) {
			throw new ApiXMLException("Unable to parse into XMLSignature", ex);
		}
		return xmlSig;
	}

	/**
	 * Returns the base URI.
	 * 
	 * @return base URI
	 */
	public String getBaseURI() {
		return xasSignature.getBaseURI();
	}

	/**
	 * Returns the document that owns this signature.
	 * 
	 * @return <code>Document</code> that owns this signature
	 */
	public Document getOwnerDocument() {
		return this.xasSignature.getElement().getOwnerDocument();
	}

	/**
	 * Returns the enveloping <code>Signature</code> element for this signature.
	 * 
	 * @return <code>Element</code> for this signature
	 */
	public Element getElement() {
		return this.xasSignature.getElement();
	}

	public XMLSignContext getSignContext() {
		return context.signContext;
	}

	public XMLVerifyContext getVerifyContext() {
		return context.verifyContext;
	}

	public XMLSignatureContext getSignatureContext() {
		if (this.mode == 1) {
			return context.verifyContext;
		} else {
			return context.signContext;
		}
	}

	private static void configureResolvers(XASSignature sig,
			XMLSignatureContext sc, ArrayList resolvers) {

		Vector we = XMLSignatureFactory.GetOffLineResources();
		int c = we.size();
		if (c > 0) {
			for (int i = 0; i < c; i++) {
				OfflineResource or = (OfflineResource) we.elementAt(i);
				A1XMLOfflineResolver.Register(or.getRemoteURI(), or
						.getLocalFileName(), or.getMimeType());
			}
		} else {
			A1XMLOfflineResolver.ClearAll();
		}

		Vector searchDirs = sc.getSearchDirectories();
		int searchDirCount = searchDirs.size();
		if (searchDirCount > 0) {
			A1XMLResolverLocalFilesystem sr = new A1XMLResolverLocalFilesystem();
			for (int i = 0; i < searchDirCount; i++) {
				sr.addSearchDirectory((String) searchDirs.elementAt(i));
			}
			sig.addResolver(sr);
			resolvers.add(sr);
		}
		forwardResolverProperties(sig);
		Vector refResolvers = sc.getReferenceResolvers();

		c = refResolvers.size();
		for (int i = 0; i < c; i++) {
			ReferenceResolver ar = (ReferenceResolver) refResolvers.elementAt(i);
			A2XMLResolverReference arr = new A2XMLResolverReference(ar);

			sig.addResolver(arr);
			resolvers.add(arr);
		}
	}

	private static void forwardResolverProperties(XASSignature sig) {
		SignedInfo si = sig.getSignedInfo();
		Properties ps = XMLSignatureCreationSupport.GetProperties();
		for (Enumeration e = ps.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			String va = ps.getProperty(key);
			si.setResolverProperty(key, va);
			if (log.isDebugEnabled())
				log.debug((new StringBuffer())
						.append("A2XMLSignature: forwarding: key=").append(key)
						.append(", value=").append(va).toString());
		}
	}

	private void writeOutput(String operationResult)
			throws BadApiUsageException {
		XMLSignContext context = getSignContext();
		if (context.getFormatType() == 0) {
			checkSha1Profile(operationResult);
		} else if (context.getFormatType() == 3) {
			checkSha256Profile(operationResult);
		}
	}

}
