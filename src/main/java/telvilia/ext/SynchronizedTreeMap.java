/*
 * Wraps five TreeMap operations (put, remove, get, clear, size) in blocks synchronized on one
 * shared lock object. Only these five are overridden, so a caller that iterates or combines
 * several calls must synchronize on getLock() itself.
 */
package telvilia.ext;

import java.util.TreeMap;

public class SynchronizedTreeMap extends TreeMap {

    protected Object Lock = new Object();

    @Override
    public Object put(Object key, Object value) {
        Object retval = null;
        synchronized (Lock) {
            retval = super.put(key, value);
        }
        return retval;
    }

    @Override
    public Object remove(Object key) {
        Object retval = null;
        synchronized (Lock) {
            retval = super.remove(key);
        }
        return retval;
    }

    @Override
    public Object get(Object key) {
        Object retval = null;
        synchronized (Lock) {
            retval = super.get(key);
        }
        return retval;
    }

    @Override
    public void clear() {
        synchronized (Lock) {
            super.clear();
        }
    }

    @Override
    public int size() {
        int size = -1;
        synchronized (Lock) {
            size = super.size();
        }
        return size;
    }

    /**
     * Returns the same object the overridden methods lock on, so an outside synchronized block on
     * it excludes them.
     */
    public Object getLock() {
        return Lock;
    }
}
