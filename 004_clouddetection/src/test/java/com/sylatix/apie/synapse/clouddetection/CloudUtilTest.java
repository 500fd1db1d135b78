/*
 * Checks that CloudUtil reports no provider and no cloud when neither the Cloud Foundry nor the
 * Docker marker variable is set.
 */
package com.sylatix.apie.synapse.clouddetection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sylatix.apie.synapse.clouddetection.constants.CloudDetectionConstants;

import org.junit.jupiter.api.Test;

class CloudUtilTest {

    @Test
    void noneWithoutTheEnvironmentVariables() {
        // Skips the test, rather than failing it, on a host where either variable is set.
        assumeTrue(System.getenv(CloudDetectionConstants.CLOUDFOUNDRY_ENVIRONMENT_IDENTIFIER) == null
                && System.getenv(CloudDetectionConstants.DOCKER_ENVIRONMENT_IDENTIFIER) == null);
        assertEquals(CloudProvider.NONE, CloudUtil.getInstance().getCloudProvider());
        assertFalse(CloudUtil.getInstance().runningInCloud());
    }
}
