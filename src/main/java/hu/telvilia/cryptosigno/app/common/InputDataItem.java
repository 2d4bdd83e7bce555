package hu.telvilia.cryptosigno.app.common;

/** An input of any type for any class and any argument of method.
 * The object is immutable.
 * It can come from API, GUI or CONFIG file.
 * API itens may be MANDATORY or optional.
 */
public class InputDataItem {
	
	public final static String TYPE_GUI = "GUI";
	public final static String TYPE_CONFIG = "CONFIG";
	public final static String TYPE_API = "API";
	
	protected String ForClass;
	protected String ForMember;
	protected String DataObjectClass;
	protected Object DataObject;
	protected String InputType;
	protected boolean IsMandatory;
	

	/** Construct the object.
	 * The class name is taken from the data object.
	 * @param forClass The class name for which this object has been intended.
	 * @param forMember The name (or signature) of member of the class 
	 * @param dataObject Object of any type whose class is as the DataObjectClass is
	 */
	public InputDataItem(String forClass, String forMember, Object dataObject) throws NullPointerException {
		this(forClass, forMember, dataObject.getClass().getName(), dataObject);
	}

	/** Construct the object. 
	 * @param forClass The class name for which this object has been intended.
	 * @param forMember The name (or signature) of member of the class 
	 * @param dataObjectClass The class name of the data object
	 * @param dataObject Object of any type whose class is as the DataObjectClass is
	 */
	public InputDataItem(String forClass, String forMember, String dataObjectClass, Object dataObject) throws NullPointerException {
		if (forClass == null) {
			throw new NullPointerException("null forclass");
		}
		if (forMember == null) {
			throw new NullPointerException("null formember");
		}
		if (dataObjectClass == null) {
			throw new NullPointerException("null dataobjectclass");
		}
		this.ForClass = forClass;
		this.ForMember = forMember;
		this.DataObjectClass = dataObjectClass;
		this.DataObject = dataObject;
	}

	/** This constructor is for gui/config/... fields with name and value as subpart of the field.
	 * @param forClass
	 * @param forMember
	 * @param dataObjectClass
	 * @param inputType API or GUI or CONFIG
	 * @param isMandatory
	 * @throws NullPointerException
	 * @throws IllegalArgumentException
	 */
	public InputDataItem(String forClass, String forMember, String dataObjectClass, String inputType, boolean isMandatory) throws NullPointerException, IllegalArgumentException {
		this(forClass, forMember, dataObjectClass, null);
		if ( ! TYPE_API.equals(inputType) && ! TYPE_GUI.equals(inputType) && ! TYPE_CONFIG.equals(inputType)) {
			throw new IllegalArgumentException("Invalid inputtype: "+inputType);
		}
		this.InputType = inputType;
		this.IsMandatory = isMandatory;
	}
	
	public String keyExpression() {
		return KeyExpression(ForClass, ForMember);
	}

	public String getForClass() {
		return ForClass;
	}

	public String getForMember() {
		return ForMember;
	}

	public Object getDataObject() {
		return DataObject;
	}

	public String getDataObjectClass() {
		return DataObjectClass;
	}
	
	public String getInputType() {
		return InputType;
	}

	public boolean isMandatory() {
		return IsMandatory;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[InputDataItem: ");
		sb.append(ForClass);
		sb.append(".");
		sb.append(ForMember);
		if (InputType == null) { // API
			sb.append(", ");
			sb.append(DataObject);
			sb.append(", ");
			sb.append(DataObjectClass);
		} else { // GUI/CONFIG
			sb.append(", ");
			if (IsMandatory) {
				sb.append("mandatory");
			} else {
				sb.append("optional");
			}
			sb.append(", ");
			sb.append(InputType);
			sb.append(", ");
			sb.append(DataObjectClass);
		}
		sb.append("]");
		return sb.toString();
	}

	
	public static String KeyExpression(String forClass, String forMember) {
		StringBuffer sb = new StringBuffer();
		sb.append(forClass);
		sb.append(".");
		sb.append(forMember);
		return sb.toString();
	}

}
