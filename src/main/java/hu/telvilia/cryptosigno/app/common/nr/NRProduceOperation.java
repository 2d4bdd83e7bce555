package hu.telvilia.cryptosigno.app.common.nr;

import hu.telvilia.cryptosigno.api.ApiException;
import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.InvalidXMLSignatureException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiModel;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.nr.AbstractNRTokenSigner;
import hu.telvilia.cryptosigno.api.nr.NRTokenClientSideSigner;
import hu.telvilia.cryptosigno.api.nr.NRTokenSigner;
import hu.telvilia.cryptosigno.api.nr.xml.IdGenerator;
import hu.telvilia.cryptosigno.api.nr.xml.eanr.TokenListType;
import hu.telvilia.cryptosigno.api.nr.xml.objects.Token;
import hu.telvilia.cryptosigno.app.common.AbstractOperation;
import hu.telvilia.cryptosigno.app.common.OperationCallback;
import hu.telvilia.cryptosigno.app.common.gui.LoginGUIComponentVisibilityPropertyChangeListener;
import hu.telvilia.cryptosigno.app.common.signing.SigningOperation;

import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.security.DigestException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.login.LoginException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import telvilia.ext.client.AppAssistant;

/**
 * 
 * Contains common properties and implementation details for producing NR tokens. <br>
 *
 */
public abstract class NRProduceOperation extends AbstractOperation {
	
	/**
	 * This is the Commons Logging logger. 
	 */
	protected static Log LOGGER = LogFactory.getLog(NRProduceOperation.class.getName());

	/**
	 * 
	 * This property have to point to the working folder to use.<br>
	 * Default is null. Can be set with setWorkingFolder().
	 * 
	 */
	protected File WorkingFolder;
	
	/**
	 * 
	 * This property have to contain the name of the output file.<br>
	 * Default is null. Can be set with setOutputFileName().
	 * 
	 */
	protected String OutputFileName;
	
	/**
	 * 
	 * Alternatively to the end result file (OutputFileName), the result can be written to a stream.<br>
	 * The property is necessary only if you want to write the result to the stream provided.<br> 
	 * Takes precedence over OutputFileName when set.<br>
	 * 
	 */
	protected OutputStream OutputStream;
	
	/**
	 * Contains the TokenListType to add the Token. <br>
	 * If it is null, a TokenListType will be created. <br> 
	 */
	protected TokenListType TokenListType;
	
	/**
	 * 
	 * Input Token to be processed.<br>
	 * 
	 */
	protected Token Token;
	/**
	 * TokenSigner to be used.<br>
	 */
	protected NRTokenSigner TokenSigner;
	
	/**
	 * SigningOperation to be used.<br>
	 */
	protected SigningOperation  SigningOperation;
	
	/**
	 * Constructor for the callback based version of the operation.<br>
	 * 
	 * @param callback OperationCallback interface implementor.
	 * @throws NullPointerException If the callback is null. 
	 */
	public NRProduceOperation(OperationCallback callback) throws NullPointerException {
		// SigningOperation is not assigned here and stays null.
		super(callback);
		this.WorkingFolder = null;
		this.OutputFileName = null;
		this.OutputStream = null;
		this.TokenListType = null;
		this.Token = null;
		this.TokenSigner = null;
	}
	/**
	 * Constructor using the callback of the given SigningOperation.<br>
	 * 
	 * Initialize fields. <br>
	 * 
	 * @param signingoperation SigningOperation to use.
	 * @param token Token to process.
	 * @param outputfilename Name of filename where to store.
	 * @throws NullPointerException If signingOperation was null;
	 */
	public NRProduceOperation(SigningOperation signingoperation, Token token, String outputfilename) throws  NullPointerException  {
		// signingoperation is dereferenced in the super() argument, so a null one throws
		// NullPointerException before any field is set.
		super(signingoperation.getOperationCallback());
		setModalDialog(signingoperation.getModalDialog());
		this.WorkingFolder = signingoperation.getWorkingFolder();
		this.OutputFileName = outputfilename;
		this.OutputStream = null;
		this.TokenListType = null;
		this.Token = token;
		// The signer is built from the signing operation's control and sign context, so the token
		// is signed with the same session.
		this.TokenSigner = new NRTokenClientSideSigner(signingoperation.getControl(), new XMLSignContext(signingoperation.getSignContext(), false));
		this.SigningOperation = signingoperation;
	}
	/**
	 * Constructor for the callback based version of the operation.<br>
	 * 
	 * Initialize fields. <br>
	 * 
	 * @param callback OperationCallback interface implementor.
	 * @param signingoperation SigningOperation to use.
	 * @param token Token to process.
	 * @param outputfilename Name of filename where to store.
	 * @throws NullPointerException If signingOperation was null;
	 */
	public NRProduceOperation(OperationCallback callback, SigningOperation signingoperation, Token token, String outputfilename) throws NullPointerException  {
		super(callback);
		setModalDialog(signingoperation.getModalDialog());
		this.WorkingFolder = signingoperation.getWorkingFolder();
		this.OutputFileName = outputfilename;
		this.OutputStream = null;
		this.TokenListType = null;
		this.Token = token;
		this.TokenSigner = new NRTokenClientSideSigner(signingoperation.getControl(), new XMLSignContext(signingoperation.getSignContext(), false));
		this.SigningOperation = signingoperation;
	}



	/**
	 *  Sets the working folder to use.<br>
	 * 
	 * @param workingfolder Sets the folder to use as working folder.
	 */
	public void setWorkingFolder(File workingfolder) {
		this.WorkingFolder = workingfolder;
	}
	/**
	 *  Gets the working folder.<br>
	 * 
	 * @return workingfolder Gets the folder used as working folder.
	 */
	public File getWorkingFolder() {
		return this.WorkingFolder;
	}
	/**
	 * 
	 * Set the name of the output file to write.<br>
	 * 
	 * @param outputfilename Name of the output file to write.
	 */
	public void setOutputFileName(String outputfilename) {
		this.OutputFileName = outputfilename;
	}
	/**
	 * 
	 * Get the name of the output file to write.<br>
	 * 
	 */
	public String getOutputFileName() {
		return this.OutputFileName;
	}
	/**
	 * 
	 * Set the OutputStream to write.<br>
	 * 
	 * @param outputstream OutputStream to write.
	 */
	public void setOutputStream(OutputStream outputstream) {
		this.OutputStream = outputstream;
	}
	/**
	 * 
	 * Get the OutputStream to write.<br>
	 * 
	 */
	public OutputStream getOutputStream() {
		return this.OutputStream;
	}
	/**
	 * 
	 * Gets the OutputStream.<br>
	 * 
	 * @return OutputStream or null if not set.
	 */
	protected OutputStream getProperOutputStream() throws FileNotFoundException {

		// An explicitly set stream always wins and the same instance is returned on every call.
		// Otherwise each call opens a new FileOutputStream on WorkingFolder/OutputFileName, which
		// creates or truncates the file. So checkParameters() already touches the file before
		// perform() opens it again.
		if(OutputStream != null) return this.OutputStream;

		// Both folder and name are needed. If either is null the method returns null, and
		// checkParameters() turns that into a BadApiUsageException.
		if( (WorkingFolder!=null) && (OutputFileName!=null) )
			return new FileOutputStream(new File(WorkingFolder,OutputFileName));

		return null; 
	}

	/**
	 * 
	 * Set the TokenListType to add the Token.<br>
	 * 
	 * @param tokenlisttype List of tokens where to append the new Token
	 */
	public void setTokenListType(TokenListType tokenlisttype) {
		this.TokenListType = tokenlisttype;
	}

	/**
	 * 
	 * Get the TokenListType to add the Token.<br>
	 * 
	 */
	public TokenListType getTokenListType() {

		// This getter has a side effect: it pushes the current TokenSigner into the list, so the
		// list signs with whatever signer is set now.
		if(TokenListType!=null) {
			TokenListType.setTokenSigner(TokenSigner);
		}

		return this.TokenListType;
	}

	/**
	 * 
	 * Set the Token.<br>
	 * 
	 * @param token The token to handle.
	 */
	public void setToken(Token token) {
		this.Token = token;
	}
	/**
	 * 
	 * Get the Token.<br>
	 * 
	 */
	public Token getToken() {
		return this.Token;
	}

	/**
	 * 
	 * Set the TokenSigner.<br>
	 * 
	 * @param tokensigner The TokenSigner to handle.
	 */
	public void setTokenSigner(NRTokenSigner tokensigner) {
		this.TokenSigner = tokensigner;

		// Called only for its side effect, so an existing list picks up the new signer.
		getTokenListType();
	}
	/**
	 * 
	 * Get the TokenSigner.<br>
	 * 
	 */
	public NRTokenSigner getTokenSigner() {
		return this.TokenSigner;
	}

	/**
	 * 
	 * 
	 * Get the SigningOperation.<br>
	 * 
	 * @return the signingOperation
	 */
	public SigningOperation getSigningOperation() {
		return this.SigningOperation;
	}
	/**
	 * 
	 * Checks parameters settings.<br>
	 * 
	 */
	@Override
	public void checkParameters() throws BadApiUsageException {

		try{
			// The output is checked first, so the output file may already be created even when the
			// token or signer check fails next. FileNotFoundException is wrapped so callers see
			// only BadApiUsageException.
			OutputStream checkstream = getProperOutputStream();
			if(checkstream==null) {
				throw new BadApiUsageException("getProperOutputStream() is null");
			}
			if(checkstream != this.OutputStream) {
				try { checkstream.close(); } catch(IOException ioe) {}
			}
		}catch(FileNotFoundException fnfe) {
			throw new BadApiUsageException(fnfe);
		}
		if(getToken()==null) {
			throw new BadApiUsageException("getToken() is null");
		}
		if(getTokenSigner()==null) {
			throw new BadApiUsageException("getTokenSigner() is null");
		}
	}

	/**
	 * 
	 * Perform the operation.<br>
	 * 
	 */
	@Override
	public void performOperation() throws BadApiUsageException {

		// Check parameters
		checkParameters();

		// Create the runnable
		Runnable r = new Runnable() {
			// Nothing is thrown out of run(). The result, the caught Exception, or any other
			// Throwable wrapped in a RuntimeException is always handed to end().
			public void run() {
				PropertyChangeListener listener = null;
				A2ApiModel model = null;
				boolean ok = false;
				Object resultobject = null;
				try {
					// The login-visibility listener is registered only with a dialog and an
					// AbstractNRTokenSigner. A failure to register on either model is ignored.
					if((getModalDialog() != null)&&(getTokenSigner() instanceof AbstractNRTokenSigner))  {
						AbstractNRTokenSigner tokensigner = (AbstractNRTokenSigner)getTokenSigner();
						model = tokensigner.getControl().getA2ApiModel();
						listener = new LoginGUIComponentVisibilityPropertyChangeListener(getModalDialog());
						try {	
							model.addLoginGUIComponentVisibilityPropertyChangeListener(listener);
						}catch(BadApiUsageException baue) {}
						try {
							model.getSigModel().addLoginGUIComponentVisibilityPropertyChangeListener(listener);
						}catch(BadApiUsageException baue) {}
					}
					resultobject = perform();
					ok = true;
				}catch(Exception e) {
					resultobject = e;
				}catch(Throwable t) {
					resultobject = new RuntimeException(t);
				}finally {
					try {
						// model is non-null only if the registration branch ran, so removal
						// happens exactly when adding was attempted. Removal errors are swallowed
						// so that end() is still reached.
						if((ModalDialog != null)&&(model != null)) {
							try {	
								model.removeLoginGUIComponentVisibilityPropertyChangeListener(listener);
							}catch(BadApiUsageException baue) {}
							try {
								model.getSigModel().removeLoginGUIComponentVisibilityPropertyChangeListener(listener);
							}catch(BadApiUsageException baue) {}
						}
					}catch(ApiException ae) {}
				}
				end(resultobject);
			}
		};

		// Begin
		begin(r);
	}

	/**
	 * 
	 * Perform the operation and returns the result Object.<br>
	 * 
	 */
	@Override
	public Object performOperationOnThisThread() throws BadApiUsageException {

		Object resultobject = null;

		// Check parameters
		checkParameters();

		// Perform
		PropertyChangeListener listener = null;
		A2ApiModel model = null;
		boolean ok = false;
		try {
			// begin(null) starts the operation with no runnable, because the work runs right here
			// on the calling thread.
			begin((Runnable)null);

			if((getModalDialog() != null)&&(getTokenSigner() instanceof AbstractNRTokenSigner))  {
				AbstractNRTokenSigner tokensigner = (AbstractNRTokenSigner)getTokenSigner();
				model = tokensigner.getControl().getA2ApiModel();
				listener = new LoginGUIComponentVisibilityPropertyChangeListener(getModalDialog());
				try {	
					model.addLoginGUIComponentVisibilityPropertyChangeListener(listener);
				}catch(BadApiUsageException baue) {}
				try {
					model.getSigModel().addLoginGUIComponentVisibilityPropertyChangeListener(listener);
				}catch(BadApiUsageException baue) {}
			}

			resultobject = perform();
			ok = true;
		}catch(Exception e) {
			resultobject = e;
		}catch(Throwable t) {
			resultobject = new RuntimeException(t);
		}finally {
			try {
				if((ModalDialog != null)&&(model != null)) {
					try {	
						model.removeLoginGUIComponentVisibilityPropertyChangeListener(listener);
					}catch(BadApiUsageException baue) {}
					try {
						model.getSigModel().removeLoginGUIComponentVisibilityPropertyChangeListener(listener);
					}catch(BadApiUsageException baue) {}
				}
			}catch(ApiException ae) {}
		}
		end(resultobject);

		// Returns either the produced Document or the caught exception. Callers have to check the
		// type instead of relying on a throw.
		return resultobject;
	}

	/**
	 * 
	 * Produces the token document and writes it to the output.<br>
	 * 
	 */
	protected Object perform() throws BadApiUsageException, IOException, NoSuchAlgorithmException, DigestException, InvalidKeyException, URISyntaxException, ApiXMLException, InvalidXMLSignatureException, LoginException, ApiException, CertPathBuilderException, CertPathValidatorException, Exception {

		String MessageBackupTitle = null;
		String MessageBackup = null;
		String ProgressBarTitleMessageBackup = null;
		StringBuffer resultmessage = new StringBuffer();
		AppAssistant assistant = null;

		boolean withgui = withGUI();

		if(withgui) {
			ModalDialog.setProgressBarIndeterminate(true);
			
			
			assistant = ModalDialog.getAssistant();	
			// Texts go through the assistant's translateIt before being shown in the dialog.
			ModalDialog.setTitle(assistant.translateIt("Elektronikus tértivevény"));
			ModalDialog.setMessage(assistant.translateIt("Előkészítés ..."));
		}

		OutputStream pos = getProperOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(pos);
		try {

		
		if(withgui) {
			ModalDialog.setTitle(assistant.translateIt("Elektronikus tértivevény"));
			ModalDialog.setMessage(assistant.translateIt("Bizonyíték készítése ..."));
			String message = assistant.translateIt("Bizonyíték készítése ...");
		}
		
		// Create IDGenerator
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss.SSS");
		// The ID prefix is an underscore plus the current time to the millisecond, in the shape
		// "_yyyy.MM.dd.HH.mm.ss.SSS". Two runs within the same millisecond get the same prefix.
		String randompattern = "_"+sdf.format(new Date());
		IdGenerator idgenerator = new IdGenerator(randompattern);

		Document document = null;

		// Check if TokenListType already exists
		TokenListType tokenlisttype = getTokenListType();
		// With no list yet, a one-token list and a new document are built. The list is stored in
		// the field, so the next perform() on this object appends to it instead.
		if(tokenlisttype == null) {

			// Create TokenListType
			List tokenlist = new ArrayList();
			tokenlist.add(getToken());
			tokenlisttype = new TokenListType(tokenlist, getTokenSigner());

			// Create document
			DocumentBuilderFactory docbuildfact = DocumentBuilderFactory.newInstance();
			// The namespace setting must be made before newDocumentBuilder(), because a builder
			// keeps the factory settings it was created with.
			docbuildfact.setNamespaceAware(true);
			DocumentBuilder dbuilder = docbuildfact.newDocumentBuilder();
			document = dbuilder.newDocument();

			// Create DOM
			Element tokenlisttypeelement = tokenlisttype.createElement(document, idgenerator);
			document.appendChild(tokenlisttypeelement);

			// Store it
			TokenListType = tokenlisttype;

		}else {

			// Create DOM and add new Token
			Element tokenlisttypeelement = tokenlisttype.createElementWithNewToken(getToken(), idgenerator);
			// The new token goes into the list's existing DOM, so the document written and
			// returned is the list's own owner document, not a new one.
			document = tokenlisttypeelement.getOwnerDocument();
		}

		// Write down document	
		Util.WriteTo(document, bos, true);

		// Clean up
		bos.close();
		bos = null;
		pos.close();
		pos = null;

		// Return
		return document;
		} finally {
			if(bos != null) bos.close();
			if(pos != null) pos.close();
		}
	}

	/**
	 * 
	 * Cleans up the operation.<br>
	 * 
	 */
	public void cleanUp(boolean ok) {
		// Do nothing
	}
}
