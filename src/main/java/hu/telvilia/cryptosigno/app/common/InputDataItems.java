package hu.telvilia.cryptosigno.app.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

/** List of InputDataItems
 * The key is by forClass, and forMember.
*/
@SuppressWarnings("serial")
public class InputDataItems extends TreeMap {
	
	String Name;
	
	public InputDataItems() {
	}
	
	public InputDataItems(String name) {
		this();
		Name = name;
	}

	public void put(InputDataItem inputDataItem) throws NullPointerException {
		if (inputDataItem == null) {
			throw new NullPointerException("null inputdataitem");
		}
		super.put(inputDataItem.keyExpression(), inputDataItem);
	}

	public InputDataItem remove(String forClass, String forMember) throws NullPointerException {
		return (InputDataItem) super.remove(InputDataItem.KeyExpression(forClass, forMember));
	}
	
	public InputDataItem getInputDataItem(String forClass, String forMember) throws NullPointerException {
		String key = InputDataItem.KeyExpression(forClass, forMember);
		return (InputDataItem) super.get(key);
	}
	
	/** Convenience method to get the object directly.
	 * @param forClass
	 * @param forMember
	 * @return the data object, or null if there is no such item
	 */
	public Object getInputDataObject(String forClass, String forMember) {
		Object object = null;
		InputDataItem inputDataItem = getInputDataItem(forClass, forMember);
		if (inputDataItem != null) {
			object = inputDataItem.getDataObject();
		}
		return object;
	}

	public String getName() {
		return Name;
	}
	
	
	/** Definition of input data, who needs it.
	 * Empty here; subclasses supply the entries.
	 * @return the registry
	 */
	public List getRegistry() {
		return new ArrayList();
	}
	
	/** Information as a list.
	 * @return the list as string
	 */
	public String info() {
		StringBuffer sb = new StringBuffer();
		sb.append("      <<< ");
		sb.append(getName()); 
		sb.append(" >>>\n");
		if (getRegistry().isEmpty()) {
			sb.append("No information is available.");
			sb.append("\n");
		} else {
			Iterator it = getRegistry().iterator();
			while (it.hasNext()) {
				sb.append(it.next().toString());
				sb.append("\n");
			}
		}
		sb.append("      <<< ");
		sb.append(" >>>\n");
		return sb.toString();
	}
	
	/** Check input data.
	 * The class of the object that is the value is compared to the class name.
	 * Mandatory data are checked separately.
	 * @thows IllegalArgumentException If state is wrong
	 */
	public void check() throws IllegalArgumentException {
		StringBuffer sb = new StringBuffer();
		Iterator it = getRegistry().iterator();
		while (it.hasNext()) {
			InputDataItem template = (InputDataItem)it.next(); 
			
			// MANDATORY?
			if (template.isMandatory() && getInputDataItem(template.getForClass(), template.getForMember()) == null) {
				sb.append("\tMissing mandatory input ");
				sb.append(template.keyExpression());
				sb.append("\n");
			}
			
			// DATA OBJECT TYPE MATCHING OR MANDATORY?
			Object object = getInputDataObject(template.getForClass(), template.getForMember());
			if (object != null) {
				boolean goodMatch = false;
				String className = object.getClass().getName();
				if (! className.equals(template.getDataObjectClass())) { 
					// does not match
					// does the class or the owner class implement it?
					try { goodMatch = Class.forName(template.getDataObjectClass()).isInstance(object); } catch (ClassNotFoundException e) { }
					Class clazz = object.getClass();
					Vector classes = new Vector();
					Class cl = clazz;
					while (cl != null) {
						classes.addElement(cl);
						cl = cl.getDeclaringClass();
					}
					Class[] declaredClasses = clazz.getDeclaredClasses(); 
					int n = declaredClasses.length;
					for (int i = 0; i < n; i++) {
						classes.addElement(declaredClasses[i]);
					} 
					
					n = classes.size();
					for (int i = 0; i < n; i++) {
						cl = (Class)classes.elementAt(i);
						if (cl.getName().equals(template.getDataObjectClass())) {
							goodMatch = true;
							break;
						}
					}
				} else {
					goodMatch = true;
				}
				
				if (! goodMatch) {
					sb.append("\tBad type for input ");
					sb.append(template.keyExpression());
					sb.append(" got ");
					sb.append(className);
					sb.append(", ");
					sb.append(" required: ");
					sb.append(template.getDataObjectClass());
					sb.append("\n");
				}
				
			}
		}
		
		if (sb.length() > 0) {
			StringBuffer sb2 = new StringBuffer();
			sb2.append("Bad ");
			sb2.append(getName());
			sb2.append("\n");
			sb.insert(0, sb2);
			throw new IllegalArgumentException(sb.toString());
		}
		
	}
	
	/** Conversion to string. For logging usage primarily.
	 * @see java.util.TreeMap#toString()
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("["); 
		if (Name == null) {
			sb.append("InputDataItems");
		} else {
			sb.append(Name);
		}
		sb.append(" ");
		sb.append(super.toString());
		sb.append("]");
		return sb.toString();
	}

	
}
