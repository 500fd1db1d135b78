/*
 * Abstract checked exception base that declares nothing beyond its serialization version.
 */
package com.sylatix.apie.synapse.aperture.exception;

public abstract class SynapseInitializationException extends Exception {

    private static final long serialVersionUID = -912466325036925917L;

}
