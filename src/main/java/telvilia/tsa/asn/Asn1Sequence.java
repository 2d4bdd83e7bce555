package telvilia.tsa.asn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import telvilia.tsa.util.ArrayEnumeration;
import telvilia.tsa.util.UTIL;

public class Asn1Sequence extends Asn1Type {
	private static final int INITIAL_CAPACITY = 5;
	protected Asn1Type[] items = new Asn1Type[INITIAL_CAPACITY];
	protected int count;
	
	/**
		Adds a listener to this sequence for listening after the named component is encoded. 
		@param listener Listener to be called when encoding completed.
		@param componentIndex index of the component after which to call.
		@param tag argument passed to the listener.
	*/
	public void addListener(EncodeListener listener, int componentIndex, int tag) {
		ListenerEntry entry = new ListenerEntry(listener, componentIndex, tag);
		if (listeners == null) {
			listeners = new ListenerEntry[1];
			listeners[0] = entry;
		} else {
			listeners = (ListenerEntry[])UTIL.ResizeArray(listeners, listeners.length + 1);
			 listeners[listeners.length -1] = entry;
		}
	}
	
	protected void encode(OutputStream os) throws IOException {
		if (ascending) {
			if (listeners == null) {
				for (int i = 0; i < count; i++) {
					DerCodec.encodeTo(items[i], os, false);
					}
				} else {
					// what if listener checks for state 3, but the item is item[4] ??
					ListenerEntry entry = null;
					// Listeners fire right after the component whose index equals their state, in
					// the order they were added. A listener whose index is at or past count is
					// never called.
					for (int i = 0; i < count; i++) {
						DerCodec.encodeTo(items[i], os, false);
						try {
							for (int j=0; j < listeners.length; j++) {
								entry = listeners[j];
								if (entry.getState() == i) entry.getListener().onEncode(this, entry.getArgument());
							}
						} catch (CodingException e) {
							// Only the message of the CodingException is carried over, so encode
							// can still throw IOException alone.
							throw new IOException("Error from EncodeListener: " + e.getMessage());
						}
					}
				}
			} else {
				// When not ascending, components are written last to first through encodeObject,
				// and no listener is called.
				for (int i = count-1; i >= 0; i--) {
					DerCodec.encodeObject(items[i], os);
				}
			}
	}
	
	protected void decode(int len, InputStream is) throws IOException, CodingException {
		int counted = 0;
		int[] cnt = { 0 };
		constructed = true;
		if (len < 0) {
			// indefinite length - read components until the 00 00 terminator
			indefinite = true;
			int c;
			// A zero byte where a tag would start begins the 00 00 end marker. Any other byte is
			// pushed back so readObject sees the whole tag. This needs a CountingInputStream.
			while ((c = is.read()) != 0) {
				if (c == -1) {
					throw new CodingException("DER decode: - unexpected EOF at indefinite length");
				}
				((CountingInputStream)is).unread(c);
				addComponent2(DerCodec.readObject(is, cnt));
			}
			// The second end-marker byte must also be zero.
			int len2 = is.read();	// length should be 0
			if (len2 != 0) {
				throw new CodingException("DER decode: - infinite length second byte is not 0");
			}
		} else {  
			// cnt[0] holds the bytes each readObject consumed. Reading stops once their total
			// reaches or passes len.
			while (counted < len) {
				addComponent2(DerCodec.readObject(is, cnt));
				counted += cnt[0];
			}
		}
	}
	
	public void setValue(Object array) {
		items = (Asn1Type[])array;
		// Every slot of the given array counts as a component.
		count = items.length;
		constructed = true;
	}

	public Object getValue() {
		return items;
	}
	
	/**
		Adds the next Asn1Type component of this ASN.1 type instance.
		@param component next Asn1Type component of this ASN.1 sequence type.
	*/
	public void addComponent2(Asn1Type component) {
		insert(component, count);
		constructed = true;
	}
	
	/**
		Inserts component at the given position.
		@param component component to be inserted in sequence.
		@param index index position of inserted component.
	*/
	public synchronized void insert(Asn1Type component, int index) {
		// Capacity doubles when full: 5, 10, 20.
		if (count >= items.length) {
			Asn1Type[] old = items; 
			items = new Asn1Type[Math.max(old.length*2, INITIAL_CAPACITY)];
			System.arraycopy(old, 0, items, 0, old.length);	
		}
		
		if (index != count) {
			// Shifts the tail right by one to open the slot. When index equals count, it appends
			// with no shift.
			System.arraycopy(items, index, items, index + 1, count - index);
		}
		items[index] = component;
		count++;
		constructed = true;
	}
	
	/**
	 	Returns the sequence component at given index.
	 	@param index zero based index of component.
		@return reference to indexed component.
	*/
	public Asn1Type getComponentAt2(int index) {
		if ( index >= count ){
			StringBuffer buf = new StringBuffer();
			buf.append( "Index out of range: " );
			buf.append( index );
			buf.append( " >= " );
			buf.append( count );
			throw new ArrayIndexOutOfBoundsException( buf.toString() );
		}
	
		return items[ index ];
	}
	
	public void set(int index, Asn1Type component) {
		// check range
		if (index >= count) {
			StringBuffer buf = new StringBuffer();
			buf.append("Index out of range: ");
			buf.append(index);
			buf.append(" >= ");
			buf.append(count);
			throw new ArrayIndexOutOfBoundsException( buf.toString() );
		}
		// set it
		items[index] = component;
		constructed = true;
	}

	public synchronized void remove(Asn1Type component) {
		for (int i = 0; i < count; i++) {
		// Only the first equal component is removed. With no match, nothing changes.
		if (component.equals( items[i] )){
			removeAt( i );
			return;
		}
	}
	}

	public synchronized void removeAt(int index) {
		if (index >= count) {
			StringBuffer buf = new StringBuffer();
			buf.append("Index out of range: ");
			buf.append(index);
			buf.append(" >= ");
			buf.append(count);
			throw new ArrayIndexOutOfBoundsException( buf.toString() );
		}
		items[ index ] = null;

		if ((count - index - 1) > 0) {
			System.arraycopy(items, index + 1, items, index, count - index - 1);
		}

		count--;
		// Clears the vacated last slot. With count 3, removing index 0 moves items 1 and 2 to 0
		// and 1, then nulls slot 2.
		items[count] = null;
	}
	public synchronized Enumeration elements() {
		return new ArrayEnumeration( items, count );
	}

	/** Same as addComponent2. */
	public void addComponent(Asn1Type component) {
		addComponent2(component);
	}

	/** Same as getComponentAt2. */
	public Asn1Type getComponentAt(int index) {
		return getComponentAt2(index);
	}

	/** Same as getComponentCount2. */
	public int getComponentCount() {
		return count;
	}

	public int getComponentCount2(){
	  return count;
	}
}
