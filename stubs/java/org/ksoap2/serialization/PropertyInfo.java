// Replacement for ksoap2 (not served): see README, stubs/.
package org.ksoap2.serialization;

/** The name and type of one property of a KvmSerializable. */
public class PropertyInfo {
    public static final Class<?> BOOLEAN_CLASS = Boolean.class;
    public static final Class<?> INTEGER_CLASS = Integer.class;

    public String name;
    public Object type;
}
