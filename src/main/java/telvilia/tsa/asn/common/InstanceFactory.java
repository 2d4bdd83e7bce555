/*
 * Provides a registry whose createInstance builds objects reflectively through each class's
 * no-argument constructor, turning reflective failures into InternalErrorException; getOrCreate
 * and register pass their arguments unchanged to InstanceRegistry.
 */
package telvilia.tsa.asn.common;

import telvilia.tsa.util.InstanceRegistry;
import telvilia.tsa.util.InternalErrorException;

final class InstanceFactory extends InstanceRegistry {

     protected InstanceFactory() {}

     protected Object createInstance(Class cls) {
         try {
             // Requires a no-argument constructor this code can access; an abstract class or
             // interface lands in the catch clauses below.
             return cls.newInstance();
         }
         catch (InstantiationException x) {
             // Checked reflection failures are rethrown unchecked, with the original exception
             // kept as the cause.
             throw new InternalErrorException(
                 "Unable to create object in package telvilia.tsa.asn.common", x);
         }
         catch (IllegalAccessException x) {
             throw new InternalErrorException(
                 "Unable to create object in package telvilia.tsa.asn.common", x);
         }
     }

     protected Object getOrCreate(Class key, Object useThis, boolean immediately)
         throws InstantiationException {
         return super.getOrCreate(key, useThis, immediately);
     }

     protected void register(Class key, Object value, Class useThis) {
         super.register(key, value, useThis);
     }
}
