package hu.telvilia.cryptosigno.api;

/**
 * The data from database/file cannot be used to prepare an apiModel instance, cause
 * it is not appropriate for the rigid function mode targeted to the model.
 * 
 */
public class ApiModelInvalidDataForRigidModeException extends ApiModelException {
	
	/**
	 * All four constructors only delegate; the type itself marks data that is unusable for the
	 * targeted mode.
	 */
	public ApiModelInvalidDataForRigidModeException() { 
		super(); 
	}

	public ApiModelInvalidDataForRigidModeException(String msg) { 
		super(msg); 
	}

	public ApiModelInvalidDataForRigidModeException(String msg, Throwable nested) {
		super(msg, nested);
	}
	
	public ApiModelInvalidDataForRigidModeException(Throwable nested) {
		super(nested);
	}
	
}
