package com.sylatix.apie.synapse.prism.util;

import com.sylatix.apie.synapse.prism.Header;
import com.sylatix.apie.synapse.prism.PrismRequest;
import com.sylatix.apie.synapse.prism.exception.handler.entity.PrismExceptionErrors;

import java.io.StringWriter;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.http.HttpHeaders;
import org.apache.http.ParseException;
import org.apache.http.entity.ContentType;

/**
 * Class containing the utility methods to support PRISM Exceptions.
 */
public class PrismExceptionUtil {

    /**
     * private constructor to force static access.
     */
    private PrismExceptionUtil() {

    }

    /**
     * Get the accepts content type from the incoming prism request.
     *
     * @param prismRequest the incoming prism request.
     * @return the accepts content type.
     */
    public static ContentType getAcceptsContentType(PrismRequest prismRequest) {
        final List<Header> acceptHeaders = prismRequest.getHeaders(HttpHeaders.ACCEPT);
        return getAcceptsContentType(acceptHeaders);
    }

    /**
     * Get the accepts content type from the http servlet request.
     *
     * @param request the http servlet request.
     * @return the accepts content type.
     */
    public static ContentType getAcceptsContentType(HttpServletRequest request) {
        final List<Header> acceptHeaders = new ArrayList<>();
        StringBuilder valBuilder = new StringBuilder();
        // Several Accept header lines are joined into one comma-separated value. For example,
        // "application/xml" and "text/plain" become "application/xml,text/plain".
        for (String value : Collections.list(request.getHeaders(HttpHeaders.ACCEPT))) {
            valBuilder.append(value).append(',');
        }
        if (valBuilder.length() > 0) {
            // Drops the trailing comma. With no Accept headers the list stays empty, which yields
            // the JSON default.
            valBuilder.setLength(valBuilder.length() - 1);
            acceptHeaders.add(new Header(HttpHeaders.ACCEPT, valBuilder.toString()));
        }
        return getAcceptsContentType(acceptHeaders);
    }

    /**
     * Determine what type of content type is being requested based on the list of headers passed in.
     * @param headers the headers for the incoming request.
     * @return the response content type.
     */
    private static ContentType getAcceptsContentType(List<Header> headers) {
        ContentType responseContent = ContentType.APPLICATION_JSON;
        for (Header header : headers) {
            String value = header.getValue();
            // ContentType.parse keeps only the first media type in a value and ignores q-values.
            // So "text/html,application/xml" matches neither type and falls back to JSON.
            if (compareContentType(value, ContentType.APPLICATION_JSON)) {
                responseContent = ContentType.APPLICATION_JSON;
                break;
            }  else if (compareContentType(value, ContentType.APPLICATION_XML)) {
                responseContent = ContentType.APPLICATION_XML;
                break;
            }
        }
        return responseContent;
    }

    /**
     * Compare the value send inside the accept header with the expected content type.
     * @param value the value send inside the accept header.
     * @param contentType the expected content type.
     * @return true if the value matches the expected content-type. 
     */
    private static boolean compareContentType(String value, ContentType contentType) {
        // Only the mime type is compared, ignoring case and parameters such as charset. An empty
        // or unparseable value, or an unknown charset, matches no type.
        try {
            return value != null && ContentType.parse(value).getMimeType().equalsIgnoreCase(contentType.getMimeType());
        } catch (ParseException | UnsupportedCharsetException e) {
            return false;
        }
    }

    /**
     * Convert from the PrismExceptionErrors to a String value.
     *
     * @param errors the exception.
     * @return the String value to return to client.
     * @throws JAXBException if there's an error marshalling the response body.
     */
    public static String getXmlContent(PrismExceptionErrors errors) throws JAXBException {
        // A new JAXBContext is created on every call.
        final JAXBContext jaxbContext = JAXBContext.newInstance(PrismExceptionErrors.class);
        final Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
        // Fragment mode leaves out the XML declaration, so the result can be sent or embedded as
        // is.
        jaxbMarshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
        StringWriter stringWriter = new StringWriter();
        jaxbMarshaller.marshal(errors, stringWriter);

        return stringWriter.toString();
    }
}
