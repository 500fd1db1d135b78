package com.sylatix.apie.synapse.nucleus.ssl.key;

import com.sylatix.apie.synapse.nucleus.ssl.key.exception.KeyPairConstructionException;
import com.sylatix.apie.synapse.nucleus.ssl.key.exception.KeyRetrievalException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class SynapseLocalKeyManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(SynapseLocalKeyManager.class);

    /**
     * Used whenever the alias is null. The "first" alias is whichever the keystore's enumeration
     * returns first.
     */
    private static final String NO_ALIAS_MESSAGE = "No value has been set for synapse.ssl.keystore.client.alias. This should be " +
            "set to the alias of the client certificate from your keystore. Choosing the first alias from keystore instead: '{}'. " +
            "If this is a ROOT or SUB CA alias, there will be errors.";

    private SynapseLocalKeyManager() {
    }

    /**
     * Open the store from the filesystem, from a base64 encoded environment variable or from the classpath.
     *
     * @param storeLocation The location where the store is located.
     * @throws IOException If there is a problem getting the filesystem or classpath resource.
     */
    private static InputStream getStoreInputStream(String storeLocation) throws IOException {
        // Lookup order is filesystem path, then an environment variable of that name holding
        // base64, then the system classpath. An existing file always wins.
        File filesystemFile = new File(storeLocation);
        if (filesystemFile.exists()) {
            return new FileInputStream(filesystemFile);
        } else {
            //If the provided location was an environment variable: strip the encoded bytes from it and decode.
            String encodedKeyStore = System.getenv(storeLocation);
            if (encodedKeyStore != null){
                LOGGER.debug("Store is in encoded environment variable: {} ", storeLocation);
                return new ByteArrayInputStream(DatatypeConverter.parseBase64Binary(encodedKeyStore));
            }
            // Resolved through the system class loader, not the thread context loader.
            InputStream resourceAsStream = ClassLoader.getSystemResourceAsStream(storeLocation);
            if (resourceAsStream != null) {
                return resourceAsStream;
            } else {
                throw new IOException("No file corresponding to '" + storeLocation + "' was found on the classpath, " +
                        "filesystem or in environment variable.");
            }
        }
    }

    /**
     * Load the keystore from the given location, password and type.
     *
     * @param storeLocation The location of the keystore.
     * @param password      The password of the keystore.
     * @param keyStoreType  The type of the keystore.
     * @return The loaded keystore.
     */
    private static KeyStore loadKeyStore(String storeLocation, String password, String keyStoreType) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException {

        // The stream is closed once loading finishes or fails. The password must be non-null,
        // since it is converted with toCharArray.
        try (InputStream resourceAsStream = getStoreInputStream(storeLocation)) {
            KeyStore keystore = KeyStore.getInstance(keyStoreType);
            keystore.load(resourceAsStream, password.toCharArray());
            return keystore;
        }
    }

    /**
     * Load a private key from a keystore.
     *
     * @param keystoreLocation   The location of the keystore.
     * @param alias              The alias of the private key.
     * @param password           The password of the keystore.
     * @param keyStoreType       The type of keystore.
     * @return The private key
     */
    public static PrivateKey getPrivateKey(String keystoreLocation, String alias, String password, String keyStoreType) throws KeyRetrievalException {
        // A null location throws IllegalArgumentException rather than KeyRetrievalException.
        if (keystoreLocation == null) {
            String message = "The provided keystore location was null.";
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        } else {
            try {
                if (password == null) {
                    String message = "Password provided for keystore " + keystoreLocation + " was null.";
                    LOGGER.error(message);
                    throw new KeyRetrievalException(message);
                } else {
                    KeyStore keyStore = loadKeyStore(keystoreLocation, password, keyStoreType);

                    if (alias != null) {
                        // The store password is also used as the key password. KeyStore.getKey
                        // returns null for an unknown alias, so this method can return null.
                        return (PrivateKey) keyStore.getKey(alias, password.toCharArray());
                    } else {

                        // Each aliases() call creates a fresh enumeration, so nextElement here
                        // yields the first alias.
                        if (keyStore.aliases().hasMoreElements()) {
                            String firstAlias = keyStore.aliases().nextElement();
                            LOGGER.warn(NO_ALIAS_MESSAGE, firstAlias);
                            return (PrivateKey) keyStore.getKey(firstAlias, password.toCharArray());
                        } else {
                            throw new KeyRetrievalException("No aliases found in the keystore: " + keystoreLocation);
                        }
                    }
                }
            } catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
                LOGGER.error("Exception while attempting to get private key from keystore '" + keystoreLocation + "' with alias '" + alias + "'.", e);
                throw new KeyRetrievalException(e);
            }
        }
    }

    /**
     * Get a public key from a keystore.
     *
     * @param keystoreLocation   The location of the keystore.
     * @param alias              The alias of the public key.
     * @param password           The password of the keystore.
     * @param keyStoreType       The type of the keystore.
     * @return The public key
     */
    public static PublicKey getPublicKey(String keystoreLocation, String alias, String password, String keyStoreType)
            throws KeyStoreException {
        // KeyStoreException raised inside the try, including the no-alias and unknown-alias cases,
        // propagates unwrapped. Only the other checked exceptions are wrapped.
        if (keystoreLocation == null) {
            String message = "The provided keystore location was null.";
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        } else {
            try {
                KeyStore keyStore = loadKeyStore(keystoreLocation, password, keyStoreType);
                Certificate cert;

                if (alias != null) {
                    cert = keyStore.getCertificate(alias);
                } else {
                    if (keyStore.aliases().hasMoreElements()) {
                        String firstAlias = keyStore.aliases().nextElement();
                        LOGGER.warn(NO_ALIAS_MESSAGE, firstAlias);
                        cert = keyStore.getCertificate(firstAlias);
                    } else {
                        throw new KeyStoreException("No aliases found in the truststore: " + keystoreLocation);
                    }
                }
                if (cert == null) {
                    throw new KeyStoreException("No certificate found for alias '" + alias + "' in the truststore: " + keystoreLocation);
                }
                return cert.getPublicKey();
            } catch (NoSuchAlgorithmException | CertificateException | IOException e) {
                LOGGER.error("Exception while attempting to get public key from truststore '" + keystoreLocation + "' with alias '" + alias + "'.", e);
                throw new KeyStoreException(e);
            }
        }
    }

    /**
     * Get a public key from a filepath.
     *
     * @param certPath   The filepath of the certificate.
     * @return The public key
     */
    public static PublicKey getPublicKey(String certPath) throws CertificateException, IOException {
        // Reads only from the filesystem, parses as X.509, and uses the first certificate in the
        // file.
        try (FileInputStream fin = new FileInputStream(certPath)) {
            CertificateFactory f = CertificateFactory.getInstance("X.509");
            return f.generateCertificate(fin).getPublicKey();
        }
    }

    /**
     * Returns certificate from a keystore by its alias.
     *
     * @param keystoreLocation Keystore location.
     * @param password Keystore password.
     * @param keyStoreType Keystore type.
     * @param alias Alias under which certificate has to be looked up by.
     *
     * @return {@link Certificate}.
     */
    public static Certificate getCertificateFromKeyStore(String keystoreLocation, String password, String keyStoreType, String alias)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // Unlike the methods above, there is no null check on the location or password.
        KeyStore keyStore = loadKeyStore(keystoreLocation, password, keyStoreType);
        if (alias != null) {
            return keyStore.getCertificate(alias);
        } else {
            if (keyStore.aliases().hasMoreElements()) {
                String firstAlias = keyStore.aliases().nextElement();
                LOGGER.warn(NO_ALIAS_MESSAGE, firstAlias);
                return keyStore.getCertificate(firstAlias);
            }
            LOGGER.error("Attempted to get certificate from keystore {} but no aliases were found.", keystoreLocation);
            // Callers must handle null here. A null is also returned when the given alias is not
            // in the store.
            return null;
        }
    }

    /**
     * Load a key pair from a keystore stored as an encoded string in an environment variable.
     *
     * @param encodedStore     The name of the environment variable holding the encoded keystore.
     * @param alias            The alias of the key pair.
     * @param password         The password of the keystore.
     * @param keyType          The type of the keystore.
     * @return A key pair
     */
    public static SignerVault getKeyPairFromEnvironment(String encodedStore, String alias, char[] password, String keyType) {
        //If the provided encodedStore was an environment variable: strip the encoded bytes from it and decode.
        String encodedKeyStore = System.getenv(encodedStore);

        // KeyPairConstructionException is thrown without a throws clause, so it is unchecked and
        // callers need not catch it.
        if (encodedKeyStore == null) {
            String message = "No value was provided for the encoded keystore in environment variable '" + encodedStore + "'.";
            LOGGER.error(message);
            throw new KeyPairConstructionException(message);
        }

        try (ByteArrayInputStream bai = new ByteArrayInputStream(DatatypeConverter.parseBase64Binary(encodedKeyStore))) {
            KeyPair keyPair;
            Certificate certificate;
            KeyStore keyStore = KeyStore.getInstance(keyType);
            // The same password unlocks the store and the private key entry.
            keyStore.load(bai, password);

            if (alias != null) {
                certificate = keyStore.getCertificate(alias);
                if (certificate == null) {
                    throw new KeyPairConstructionException("No certificate found for alias '" + alias + "' in the keystore loaded from the environment.");
                }
                // The public key comes from the alias's certificate and the private key from the
                // same alias's key entry.
                keyPair = new KeyPair(certificate.getPublicKey(), (PrivateKey) keyStore.getKey(alias, password));
            } else {
                if (keyStore.aliases().hasMoreElements()) {
                    String firstAlias = keyStore.aliases().nextElement();
                    LOGGER.warn(NO_ALIAS_MESSAGE, firstAlias);
                    certificate = keyStore.getCertificate(firstAlias);
                    keyPair = new KeyPair(certificate.getPublicKey(), (PrivateKey) keyStore.getKey(firstAlias, password));
                } else {
                    throw new KeyPairConstructionException("No aliases found in the keystore loaded from the environment.");
                }
            }
            return new SignerVault(keyPair, certificate);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException | UnrecoverableKeyException e) {
            LOGGER.error("Exception while interacting with keystore stored in environment variable '" + encodedStore + "'.", e);
            throw new KeyPairConstructionException(e);
        }
    }

    /**
     * Loads a public key from a certificate file.
     *
     * @param keystoreType     The key algorithm passed to the {@link KeyFactory}.
     * @param filename         The path of certificate file.
     * @return The public key
     */
    public static PublicKey getPublicKeyFromCertificate(String keystoreType, String filename) throws KeyRetrievalException {
        // read bytes containing key data from file
        File certFile = new File(filename);
        PublicKey key;
        try (FileInputStream fis = new FileInputStream(certFile);
             DataInputStream dis = new DataInputStream(fis)) {
            // The whole file is read as raw DER SubjectPublicKeyInfo bytes, as X509EncodedKeySpec
            // requires. A file longer than Integer.MAX_VALUE bytes does not fit the int cast.
            byte[] keyBytes = new byte[(int) certFile.length()];
            dis.readFully(keyBytes);

            // generate public key
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            // keystoreType is used as the key algorithm name, such as "RSA", not as a keystore
            // type.
            KeyFactory kf = KeyFactory.getInstance(keystoreType);
            key = kf.generatePublic(spec);
        } catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException e) {
            LOGGER.error("Exception while attempting to get public key from certificate '" + filename + "'.", e);
            throw new KeyRetrievalException(e);
        }
        return key;
    }

}
