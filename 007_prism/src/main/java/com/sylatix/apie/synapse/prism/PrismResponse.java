package com.sylatix.apie.synapse.prism;

import com.sylatix.apie.synapse.nucleus.constant.HeaderConstants;
import com.sylatix.apie.synapse.prism.exception.PrismResponseException;
import com.sylatix.apie.synapse.prism.util.PrismHeaderUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * This class defines a PrismResponse. Use PrismResponse.builder for building.
 */
public class PrismResponse {

	/**
	 * Code Example: PrismResponse api =
	 * PrismResponse.builder().namespaceUri("namespaceUriString").serviceName("uriServiceName")
	 * .serviceQName(qname).uri(uri).responder("responderServiceName").header("myHeaderName",
	 * "myHeaderValue") .responseHeaders(headers).responseCode(responseCode)
	 * .responseMessage(message).responseContentLength(length) .responseEntity(entityBytes)
	 * .build();
	 */
	private String namespaceUri;
	private String serviceName;
	private QName serviceQName;
	private URI uri;
	private int responseCode;
	private List<Header> responseHeaders;
	private String responseMessage;
	private long responseContentLength;
	private String responder;
	private byte[] responseEntity;

    /**
     * Basic Constructor
     *
     * @param builder with information already set by the caller
     */
    private PrismResponse(final Builder builder) {
        // Fields are taken by reference from the builder, so the header list and entity array are
        // shared with whatever the builder was given, not copied.
        this.namespaceUri = builder.namespaceUri;
        this.serviceName = builder.serviceName;
        this.serviceQName = builder.serviceQName;
        this.uri = builder.uri;
        this.responseCode = builder.responseCode;
        this.responseHeaders = builder.responseHeaders;
        this.responseMessage = builder.responseMessage;
        this.responder = builder.responder;
        this.responseEntity = builder.responseEntity;
        // A length of 0 counts as unset. With a body present it is replaced by the body's size, so
        // a 12-byte entity built without responseContentLength reports 12. Any nonzero length is
        // kept as given, even if it differs from the body size.
        if (this.responseEntity != null && builder.responseContentLength == 0) {
            this.responseContentLength = this.responseEntity.length;
        } else {
            this.responseContentLength = builder.responseContentLength;
        }
    }

	public String getNamespaceUri() {
		return this.namespaceUri;
	}

	public String getServiceName() {
		return this.serviceName;
	}

	public QName getServiceQName() {
		return this.serviceQName;
	}

	public URI getUri() {
		return this.uri;
	}

	public int getResponseCode() {
		return this.responseCode;
	}

	public List<Header> getResponseHeaders() {
		return this.responseHeaders;
	}

	/**
	 * @return all headers passed to the {@link PrismResponse}.
	 */
	public List<Header> getHeaders() {
		// This is the same list as getResponseHeaders() and it is returned without copying, so
		// changes made by the caller show up in this response.
		return this.responseHeaders;
	}

	/**
	 * @param headerName
	 *            the name of the header.
	 * @return the first header of name headerName if it exists
	 */
	public Header getHeader(final String headerName) {
		// Names match case-insensitively and the first match in list order wins. A null name
		// returns null rather than matching anything.
		if (headerName != null) {
			for (Header header : this.responseHeaders) {
				if (headerName.equalsIgnoreCase(header.getName())) {
					return header;
				}
			}
		}
		return null;
	}

	/**
	 * @param headerName
	 *            the name of the header.
	 * @return the headers with the name headerName.
	 */
	public List<Header> getHeaders(final String headerName) {
		// This never returns null. A null name or no match gives an empty list, and duplicate
		// headers are all kept in list order.
		List<Header> matchingHeaders = new ArrayList<Header>();
		if (headerName != null) {
			for (Header header : this.responseHeaders) {
				if (headerName.equalsIgnoreCase(header.getName())) {
					matchingHeaders.add(header);
				}
			}
		}
		return matchingHeaders;
	}

	/**
	 * @return the correlation ID of the response, null if no correlation ID was set.
	 */
	public String getCorrelationId() {

		Header correlationHeader = this.getHeader(HeaderConstants.CORRELATION_ID_HEADER_NAME);

		// An empty header value is treated the same as a missing header.
		if (correlationHeader != null && correlationHeader.getValue().length() > 0) {
			return correlationHeader.getValue();
		} else {
			return null;
		}
	}

	public String getResponseMessage() {
		return this.responseMessage;
	}

	public String getResponder() {
		return this.responder;
	}

	/**
	 * Returns the body of the response, as a String.
	 * 
	 * @return the body decoded with the charset from the headers, or the platform default; null if there is no body
	 */
	public String getResponseEntityAsString() {
		if (this.responseEntity == null) {
			return null;
		}
		// Without a charset in the headers the JVM's default charset is used, so the decoded text
		// can differ between hosts.
		Charset charset = PrismHeaderUtil.getCharsetFromHeaders(this.responseHeaders);
		if (charset != null) {
			return new String(this.responseEntity, charset);
		} else {
			return new String(this.responseEntity);
		}
	}

	/**
	 * Returns the body of the response as bytes.
	 * 
	 * @return the raw body, or null if there is no body
	 */
	public byte[] getResponseEntityAsByteArray() {
		return this.responseEntity;
	}

	public long getResponseContentLength() {
		return this.responseContentLength;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {

		private String namespaceUri;
		private String serviceName;
		private QName serviceQName;
		private URI uri;
		private int responseCode;
		private String responseMessage;
		/**
		 * The list starts empty so header() can append without responseHeaders() being called
		 * first.
		 */
		private List<Header> responseHeaders = new ArrayList<Header>();
		private long responseContentLength;
		private String responder;
		private byte[] responseEntity;

		private Builder() {}

		/**
		 * Method to configure the namespace of the service. If both namespaceUri and serviceName are
		 * set, then a qualified name is constructed.
		 * 
		 * @param namespaceUri
		 *            namespace uri
		 * @return builder
		 */
		public Builder namespaceUri(final String namespaceUri) {
			this.namespaceUri = namespaceUri;
			// The qualified name is built only once both parts are present, so namespaceUri and
			// serviceName may be set in either order. A null namespace is stored in the QName as
			// the empty namespace.
			if (this.serviceName != null && !this.serviceName.isEmpty()) {
				this.serviceQName = new QName(namespaceUri, this.serviceName);
			}
			return this;
		}

		/**
		 * Method to configure the name of the service. If both namespaceUri and serviceName are set,
		 * then a qualified name is constructed.
		 * 
		 * @param serviceName
		 *            name of the service
		 * @return builder
		 */
		public Builder serviceName(final String serviceName) {
			this.serviceName = serviceName;
			if (this.namespaceUri != null && !this.namespaceUri.isEmpty()) {
				// The QName is rebuilt only when the namespace is non-empty; otherwise
				// serviceQName keeps whatever value it had before.
				this.serviceQName = new QName(namespaceUri, serviceName);
			}
			return this;
		}

		public Builder serviceQName(final QName serviceQName) {
			this.serviceQName = serviceQName;
			// Setting a QName also overwrites both separate parts, so a later namespaceUri or
			// serviceName call rebuilds the QName from these values.
			this.namespaceUri = serviceQName.getNamespaceURI();
			this.serviceName = serviceQName.getLocalPart();
			return this;
		}

		public Builder uri(final URI uri) {
			this.uri = uri;
			return this;
		}

		public Builder responder(final String responder) {
			this.responder = responder;
			return this;
		}

		public Builder uri(final String uri) {
			// The checked URISyntaxException is wrapped in the unchecked PrismResponseException so
			// builder chains need no try block.
			try {
				this.uri = new URI(uri);
				return this;
			} catch (URISyntaxException ex) {
				throw new PrismResponseException(ex);
			}
		}

		public Builder header(final String name, final String value) {
			Header header = new Header(name, value);
			this.responseHeaders.add(header);
			return this;
		}

		public Builder responseHeaders(final List<Header> responseHeaders) {
			// This replaces the list rather than merging with it. Headers added earlier through
			// header() are dropped, and later header() calls append to the list passed in here.
			this.responseHeaders = responseHeaders;
			return this;
		}

		public Builder responseCode(final int responseCode) {
			this.responseCode = responseCode;
			return this;
		}

		public Builder responseMessage(final String responseMessage) {
			this.responseMessage = responseMessage;
			return this;
		}

		public Builder responseContentLength(final long responseContentLength) {
			this.responseContentLength = responseContentLength;
			return this;
		}

		public Builder responseEntity(final byte[] responseEntity) {
			this.responseEntity = responseEntity;
			return this;
		}

		/**
		 * Builds a PrismResponse object with all the variables you set.
		 * 
		 * @return PrismResponse
		 */
		public PrismResponse build() {
			// Building does not copy the builder's state, so calling build() twice gives responses
			// that share the same header list.
			return new PrismResponse(this);
		}
	}
}
