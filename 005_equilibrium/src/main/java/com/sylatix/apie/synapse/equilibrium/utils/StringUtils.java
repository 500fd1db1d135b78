package com.sylatix.apie.synapse.equilibrium.utils;

/**
 * A collection of utility methods for String handling
 * 
 */
public final class StringUtils {

    private StringUtils() {
        // Throwing also blocks creating an instance through reflection.
        throw new UnsupportedOperationException("This is a static class");
    }

    /**
     * Check for the emptiness on the string.
     * 
     * @param str
     *            - the string to check.
     * @return <code>true</code> indicates the string is empty.
     */
    public static boolean isEmpty(String str) {
        // Null counts as empty; whitespace such as " " does not.
        return str == null || str.length() == 0;
    }

}
