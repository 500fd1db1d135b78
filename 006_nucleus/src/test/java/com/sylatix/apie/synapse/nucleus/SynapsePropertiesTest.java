/*
 * Checks how SynapseProperties resolves values and how metric logging follows the platform
 * property. The static block writes a temporary properties file, points synapse.properties at it
 * and sets a system property that shadows one file key. Because that block runs at class
 * initialization, the values are in place before any test touches SynapseProperties.INSTANCE. The
 * tests then cover lookup precedence, name and tag validation, the platform-driven metric level,
 * and a metric proxy around a small Greeter bean.
 */
package com.sylatix.apie.synapse.nucleus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylatix.apie.synapse.nucleus.exception.InvalidPropertyNameException;
import com.sylatix.apie.synapse.nucleus.exception.MetricLoggerProxyException;
import com.sylatix.apie.synapse.nucleus.metrics.LoggableMetric;
import com.sylatix.apie.synapse.nucleus.metrics.MetricLevel;
import com.sylatix.apie.synapse.nucleus.metrics.MetricLoggerProxy;
import com.sylatix.apie.synapse.nucleus.properties.SynapseProperties;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SynapsePropertiesTest {

    static {
        try {
            Path file = Files.createTempFile("synapse", ".properties");
            // apie.platform=STAGE is what the metric-level test depends on. other.key is expected
            // to be neither loaded nor readable.
            Files.write(file, Arrays.asList("synapse.test.shadowed=file", "synapse.test.only.file=file", "other.key=x",
                    "apie.platform=STAGE"));
            System.setProperty("synapse.properties", file.toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The padding checks trimming: the test expects "system", not " system ".
        System.setProperty("synapse.test.shadowed", " system ");
    }

    @Test
    void aSystemPropertyWinsOverTheFile() {
        assertEquals("system", SynapseProperties.INSTANCE.getProperty("synapse.test.shadowed"));
        assertEquals("file", SynapseProperties.INSTANCE.getProperty("synapse.test.only.file"));
        assertEquals("default", SynapseProperties.INSTANCE.getProperty("synapse.test.absent", "default"));
        // other.key was written to the file, but it is expected to be missing from the loaded map.
        // Asking for it by name throws instead of returning null.
        assertNull(SynapseProperties.INSTANCE.getProperties().get("other.key"));
        assertThrows(InvalidPropertyNameException.class, () -> SynapseProperties.INSTANCE.getProperty("other.key"));
    }

    @Test
    void namespaceAndNameAreValidated() {
        SynapseProperties.validateNamespaceAndName("com.example", "hello");
        assertThrows(IllegalStateException.class, () -> SynapseProperties.validateNamespaceAndName("com.example", ""));
        assertThrows(IllegalStateException.class, () -> SynapseProperties.validateNamespaceAndName("com.Example", "hello"));
        // For "BLUE, GREEN" the expected result is the single entry " GREEN", leading space kept,
        // with BLUE absent.
        assertEquals(Arrays.asList(" GREEN"), SynapseProperties.validateTags("BLUE, GREEN"));
    }

    public interface Greeter {
        String greet(String name);
    }

    public static class LoggedGreeter implements Greeter {
        /**
         * The annotation sits on the implementation class, which the proxy in the last test wraps.
         */
        @LoggableMetric(metricName = "greet", metricLevel = LoggableMetric.PROD)
        public String greet(String name) {
            if (name == null) {
                throw new IllegalArgumentException("no name");
            }
            return "hello " + name;
        }
    }

    @Test
    void theMetricLevelComesFromTheApiePlatformProperty() {
        // With apie.platform=STAGE from the file, a PROD-level metric runs and a DEV-level one
        // does not.
        assertTrue(MetricLevel.shouldExecute(LoggableMetric.PROD));
        assertFalse(MetricLevel.shouldExecute(LoggableMetric.DEV));
    }

    @Test
    void theMetricProxyTimesTheBeanAndWrapsItsFailures() {
        // The cast succeeds only if the returned proxy implements Greeter.
        Greeter greeter = (Greeter) MetricLoggerProxy.newInstance(new LoggedGreeter());
        assertEquals("hello bob", greeter.greet("bob"));
        // The IllegalArgumentException from greet(null) reaches the caller wrapped as
        // MetricLoggerProxyException.
        assertThrows(MetricLoggerProxyException.class, () -> greeter.greet(null));
    }
}
