// Replacement for ksoap2 (not served): see README, stubs/.
package org.ksoap2.serialization;

import java.util.Hashtable;

/** An object that a SOAP request can carry as indexed, named properties. */
public interface KvmSerializable {
    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable properties, PropertyInfo info);
}
