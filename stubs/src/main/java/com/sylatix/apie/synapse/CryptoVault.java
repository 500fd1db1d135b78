// Stand-in: the secrets vault that SynapseSsl reads store passwords from. It reads the labels
// from the properties file named by the system property cryptovault.file.
package com.sylatix.apie.synapse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public final class CryptoVault {

    private static final CryptoVault INSTANCE = new CryptoVault();

    private CryptoVault() {
    }

    public static CryptoVault getInstance() {
        return INSTANCE;
    }

    /** Returns the value stored under the label, or null when the label is absent, null, or no file is set. */
    public String readLabel(String label) {
        String file = System.getProperty("cryptovault.file");
        if (label == null || file == null) {
            return null;
        }
        Properties labels = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(file))) {
            labels.load(in);
        } catch (IOException e) {
            return null;
        }
        return labels.getProperty(label);
    }
}
