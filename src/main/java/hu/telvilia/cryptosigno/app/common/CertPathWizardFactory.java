package hu.telvilia.cryptosigno.app.common;

import hu.telvilia.cryptosigno.api.CertificateChecker;
import hu.telvilia.cryptosigno.app.common.signing.SignatureAnalysis;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public class CertPathWizardFactory {

	protected static Log LOGGER = LogFactory.getLog(CertPathWizardFactory.class.getName());

	public CertPathWizard createCertPathWizard(CertificateChecker certificatechecker, Document document, String baseuri) {
		SignatureAnalysis signatureanalysis = new SignatureAnalysis();
		// Every signature in the document is analysed before the wizard is built.
		List results = signatureanalysis.analyzeAll(document, baseuri);
		StringBuffer log = new StringBuffer();
		CertPathWizard certpathwizard = new CertPathWizard(certificatechecker, results, log);
		// The constructor fills the log buffer, but it is printed, and wizard logging enabled,
		// only when debug logging is on.
		if( LOGGER.isDebugEnabled() ){
			LOGGER.debug("CertPathWizard created:\n"+log);
			certpathwizard.setLoggingEnabled(true);
		}
		return certpathwizard;
	}
}
