/*
 * An immutable name and value pair with no escaping. toString prints name=value as given, so a
 * value holding & or = appears unchanged.
 */
package com.sylatix.apie.synapse.prism;

/**
 * A query parameter: a name and a value.
 */
public class QueryParam {

    private final String name;
    private final String value;

    public QueryParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
