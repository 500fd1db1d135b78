package com.sylatix.apie.synapse.prism.util;

import com.sylatix.apie.synapse.prism.Header;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHeaders;
import org.apache.http.ParseException;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a utility class that can be used to extract specific information from HTTP headers.
 */
public final class PrismHeaderUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(PrismHeaderUtil.class);

    /**
     * Private constructor.
     */
    private PrismHeaderUtil() {

    }

    /**
     * Get the charset declared in the Content-Type header.
     *
     * @param headers the list of headers.
     * @return the charset, or null if there is none.
     */
    public static Charset getCharsetFromHeaders(List<Header> headers) {
        // Null when the header is missing, unparseable, or has no charset parameter.
        ContentType contentType = getContentTypeFromHeaders(headers);
        if (contentType != null) {
            return contentType.getCharset();
        }
        return null;
    }

    /**
     * Parse the Content-Type header.
     *
     * @param headers the list of headers.
     * @return the content type, or null if it is missing or cannot be parsed.
     */
    public static ContentType getContentTypeFromHeaders(List<Header> headers) {
        String contentTypeString = getHeaderValue(HttpHeaders.CONTENT_TYPE, headers);
        if (contentTypeString != null) {
            try {
                // Parse failures are logged and become null, so callers cannot tell a malformed
                // header from a missing one.
                return ContentType.parse(contentTypeString);
            } catch (IllegalArgumentException | ParseException e) {
                LOGGER.error("Failed to parse content type of " + contentTypeString, e );
                return null;
            }
        } else {
            LOGGER.debug("Could not find {} header.", HttpHeaders.CONTENT_TYPE);
            return null;
        }
    }

    /**
     * Get the value of the first header with the given name, ignoring case.
     *
     * @param headerName the header name to look for.
     * @param headers    the list of headers.
     * @return the header value, or null if not found.
     */
    public static String getHeaderValue(String headerName, List<Header> headers) {
        // A null name returns null rather than throwing, but the headers list itself must not be
        // null. Only the first match is returned, and later duplicates are ignored.
        if (headerName != null) {
            for (Header header : headers) {
                // Header names are compared ignoring case, as HTTP defines them. A header with a
                // null name never matches.
                if (headerName.equalsIgnoreCase(header.getName())) {
                    return header.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Get all instances of the header name from the list of headers.
     *
     * @param headerName the header name to look for.
     * @param headers    the list of headers.
     * @return the matching headers.
     */
    public static List<Header> getHeaders(String headerName, List<Header> headers) {
        // Always a new list, empty when the name is null or nothing matches, and in the order of
        // the input.
        List<Header> returnHeaders = new ArrayList<>();
        if (headerName != null) {
            for (Header header : headers) {
                if (headerName.equalsIgnoreCase(header.getName())) {
                    returnHeaders.add(header);
                }
            }
        }
        return returnHeaders;
    }
}
