// Replacement for ksoap2 (not served): see README, stubs/.
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

/** A SOAP request: a method name in a namespace, and the properties added to it in order. */
public class SoapObject {
    private final String namespace;
    private final String name;
    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        properties.put(name, value);
        return this;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }
}
