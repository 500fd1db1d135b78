/*
 * Writes a QName as one JSON string of the form "{namespaceURI}localPart", so namespace "urn:x"
 * with local part "svc" becomes "{urn:x}svc".
 */
package com.sylatix.apie.synapse.prism.pdp;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import javax.xml.namespace.QName;

public class PDPQNameSerializer implements JsonSerializer<QName> {

    @Override
    public JsonElement serialize(QName qName, Type type, JsonSerializationContext jsonSerializationContext) {
        String strQname = "{" + qName.getNamespaceURI() + "}" + qName.getLocalPart();
        return new JsonPrimitive(strQname);
    }
}
