/*
 * Base for CMS generators that holds the output stream, the algorithm identifiers and the produced
 * content for subclasses. init and update take a DigestProvider and throw InternalError here, so
 * every subclass that is driven through them must override both.
 */
package telvilia.tsa.asn.cms;

import java.io.OutputStream;

import telvilia.tsa.asn.common.AlgorithmIdentifier;


public class CmsGenerator {

	protected OutputStream outputStream;

	protected AlgorithmIdentifier[] algorithms;

	protected Object content;

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public AlgorithmIdentifier[] getAlgorithms() {
		return algorithms;
	}


	public void setAlgorithms(AlgorithmIdentifier[] algorithms) {
		this.algorithms = algorithms;
	}

	public Object getContent() {
		return content;
	}

	protected void init(DigestProvider digestProvider) throws CMSException {
		throw new InternalError("abstract method");
	}

	protected void update(DigestProvider digestProvider) throws CMSException {
		throw new InternalError("abstract method");
	}
}
