/*
 * Holds the parsed VCAP_APPLICATION JSON; PCFAddressResolver reads it with Jackson and joins its
 * uris into the comma-separated address it registers. Unknown JSON keys are skipped instead of
 * failing the read.
 */
package com.sylatix.apie.synapse.aperture.util.pcf;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Represents the contents of VCAP_APPLICATION, containing descriptors about this app.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PCFVcapApplication {
    @JsonProperty("application_name")
    private String applicationName;
    /**
     * Stays null when the JSON has no "uris" key.
     */
    @JsonProperty("uris")
    private String[] uris;
    @JsonProperty("application_uris")
    private String[] applicationUris;

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * Package-private because only the resolver in this package reads it.
     */
    String[] getUris() {
        return uris;
    }

    public void setUris(String[] uris) {
        this.uris = uris;
    }

    public String[] getApplicationUris() {
        return applicationUris;
    }

    public void setApplicationUris(String[] applicationUris) {
        this.applicationUris = applicationUris;
    }
}
