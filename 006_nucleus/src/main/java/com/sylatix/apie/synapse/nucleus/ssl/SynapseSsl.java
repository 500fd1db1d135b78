/*
 * Builds and holds one SSLContext per security zone from the 'synapse.ssl.*' configuration, and
 * hands contexts out by zone name with a fallback to the DEFAULT zone. The single instance is
 * created when the class is first used. Its constructor reads every zone config from the property
 * loader and checks the DEFAULT zone's store properties. It then either builds each zone's context
 * from its key store and trust store, or stores the JVM default context under DEFAULT. A zone's
 * build resolves passwords (literal, Base64 environment variable or CryptoVault label), loads the
 * stores, wraps the key managers when fixed aliases are set, and initialises the context in a
 * concurrent map that callers can also add to; getSignerVault separately reloads a zone's key
 * store to pull out a signing key and certificate.
 */
package com.sylatix.apie.synapse.nucleus.ssl;

import com.sylatix.apie.synapse.CryptoVault;
import com.sylatix.apie.synapse.nucleus.constant.PropertyNames;
import com.sylatix.apie.synapse.nucleus.constant.SecurityZone;
import com.sylatix.apie.synapse.nucleus.constant.SslConstants;
import com.sylatix.apie.synapse.nucleus.exception.InvalidPropertyException;
import com.sylatix.apie.synapse.nucleus.properties.SynapseProperties;
import com.sylatix.apie.synapse.nucleus.ssl.key.SignerVault;
import com.sylatix.apie.synapse.nucleus.ssl.key.exception.KeyRetrievalException;
import com.sylatix.apie.synapse.nucleus.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SynapseSsl {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(SynapseSsl.class);
    /**
     * Created eagerly during class initialisation, so the first access to the class reads the
     * configuration and builds every context before getInstance returns.
     */
    private static final SynapseSsl INSTANCE = new SynapseSsl();

    private final SynapseSslPropertyLoader propertyLoader;
    /**
     * Keyed by security zone name. Entries from configuration use the key exactly as the property
     * loader returns it, while the public lookup and add methods upper-case the name first.
     * DEFAULT_SSL_NAME is the fallback key.
     */
    private final Map<String, SSLContext> sslContexts;

    /**
     * Build failures are logged and lead to fallback rather than thrown, except the
     * InvalidPropertyException from getPasswordFromCryptoVault, which nothing here catches and
     * which therefore escapes the constructor and the class initialisation.
     */
    private SynapseSsl() {
        this.propertyLoader = SynapseSslPropertyLoader.INSTANCE;
        this.sslContexts = new ConcurrentHashMap<>();
        initSynapseSslContexts();
    }

    public static SynapseSsl getInstance() {
        return INSTANCE;
    }

    private void initSynapseSslContexts() {
        Map<String, SynapseSslConfig> sslConfigs = this.propertyLoader.getSslConfigs();
        printSslProperties(sslConfigs);
        
        // Only the DEFAULT zone's properties are checked. When they pass, every zone in the map is
        // built, including zones whose own properties would fail the same check; each such zone
        // then falls back on its own inside initSslContext.
        if (!validateRequiredProperties(sslConfigs.get(SslConstants.DEFAULT_SSL_NAME))) {
        	LOGGER.info("The minimum set of 'synapse.ssl.*' properties have not been set. Using the default Java SSLContext.");
        	addDefaultSSLContext();
        } else {
        	LOGGER.info("Creating 'synapse.ssl.*' configuration.");
            for(Map.Entry<String, SynapseSslConfig> sslConfigEntry : sslConfigs.entrySet())  {
                initSslContext(sslConfigEntry);
            }
        }
    }
    
    private void initSslContext(Map.Entry<String, SynapseSslConfig> sslConfigEntry) {
    	SynapseSslConfig sslConfig = sslConfigEntry.getValue();
        // All three are built even if an earlier one returns null, so both stores are still loaded
        // and logged before the null check picks the fallback.
        SSLContext sslContext = buildSslContext(sslConfig);
        KeyManager[] keyManagers = getKeyManagers(sslConfig);
        TrustManager[] trustManagers = getTrustManagers(sslConfig);
        
        String securityZoneName = sslConfigEntry.getKey();
        
        // On failure the zone gets no entry of its own, so lookups for it fall through to DEFAULT.
        // The JVM default is stored under DEFAULT only where there is no DEFAULT context yet.
        if (sslContext == null || keyManagers == null || trustManagers == null) {
    		LOGGER.warn(
                "Failed to create a proper Synapse SSLContext for Security Zone '{}'. Reverting to the default context.",
                securityZoneName);
    		addDefaultSSLContext();
    		return;
    	}
    	
    	LOGGER.info("Initializing SSLContext for Security Zone '{}'.", securityZoneName);
        try {
            // A null SecureRandom lets the provider choose its default source of randomness.
            sslContext.init(keyManagers, trustManagers, null);
            // Replaces any context already held under this name, including a JVM default stored
            // under DEFAULT after another zone failed.
            this.sslContexts.put(securityZoneName, sslContext);
            LOGGER.info("Synapse SSLContext has been successfully initialised for Security Zone '{}'.\n",
            		securityZoneName);
        } catch (KeyManagementException e) {
            LOGGER.error("Failed to initialise the SSLContext for Security Zone '" + securityZoneName +
                    "'. Reverting to the default context.", e);
            addDefaultSSLContext();
        }
    }
    
    private void addDefaultSSLContext() {
    	try {
			// If this fails there is no DEFAULT entry, and getSslContextFor returns null for any
			// zone that has no context of its own. A configured DEFAULT stored later replaces it.
			this.sslContexts.putIfAbsent(SslConstants.DEFAULT_SSL_NAME, SSLContext.getDefault());
		} catch (NoSuchAlgorithmException e) {
			LOGGER.error("Failed to load the default SSLContext.", e);
		}
    }
    
    private void printSslProperties(Map<String, SynapseSslConfig> sslConfigs) {
    	for(Map.Entry<String, SynapseSslConfig> entry : sslConfigs.entrySet()) {
            LOGGER.info("The 'synapse.ssl.*' properties for the Security Zone '{}' are : {}", entry.getKey(), entry.getValue());
    	}
    	
    	LOGGER.info("Finished printing 'synapse.ssl.*' properties for all Security Zones.\n");
    }
    
    /**
     * Null when the keystore could not be loaded, or the factory could not be created or
     * initialised.
     */
    private KeyManager[] getKeyManagers(SynapseSslConfig sslConfig) {
    	KeyManagerFactory kmf = initKeyStore(sslConfig);
    	KeyManager[] keyManagers = null;
        if (kmf != null) {
            keyManagers = getKeyManagers(kmf, sslConfig);
        }
        
        return keyManagers;
    }
    
    /**
     * With neither alias configured, the factory's managers are returned unchanged. With either
     * alias set, only the first manager is kept and wrapped in SynapseKeyManager with both
     * aliases, one of which may be null. The cast throws ClassCastException if that manager is not
     * an X509ExtendedKeyManager.
     */
    private KeyManager[] getKeyManagers(KeyManagerFactory kmf, SynapseSslConfig sslConfig) {
        String serverAlias = sslConfig.getKeystoreServerAlias();
        String clientAlias = sslConfig.getKeystoreClientAlias();
        if (serverAlias == null && clientAlias == null) {
            return kmf.getKeyManagers();
        }
        return new KeyManager[]{
                new SynapseKeyManager((X509ExtendedKeyManager) kmf.getKeyManagers()[0],
                        serverAlias, clientAlias)
        };
    }
    
    private TrustManager[] getTrustManagers(SynapseSslConfig sslConfig) {
    	TrustManagerFactory tmf = initTrustStore(sslConfig);
    	TrustManager[] trustManagers = null;
    	if (tmf != null) {
            trustManagers = tmf.getTrustManagers();
        }
    	
    	return trustManagers;
    }


    private SSLContext buildSslContext(SynapseSslConfig sslConfig) {
        try {
            // The protocol name from config selects the implementation; an unknown name yields
            // null, and the zone falls back.
            return SSLContext.getInstance(sslConfig.getProtocol());
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("Exception while building the SSLContext.", e);
            return null;
        }
    }

    /**
     * Returns an empty, unloaded KeyStore of the given type, taken from the named provider when
     * one is set. Any lookup failure is logged and gives null, which callers treat as a failed
     * build.
     */
    private KeyStore getStoreType(String storeType, String provider) {
        try {
            if (provider == null) {
            	LOGGER.warn("No provider was supplied for store type of '{}'.", storeType);
                return KeyStore.getInstance(storeType);
            } 
            
            return KeyStore.getInstance(storeType, provider);
        } catch (KeyStoreException e) {
            LOGGER.error("Failed to default store type of: " + storeType, e);
        } catch (NoSuchProviderException e) {
            LOGGER.error("Failed to find a provider of type: " + provider, e);
        }
        return null;
    }
    
    /**
     * Each step returns null at its first failure (store type, load, factory, init), so
     * initSslContext can fall back for this zone.
     */
    private KeyManagerFactory initKeyStore(SynapseSslConfig sslConfig) {
        KeyStore keyStore = getStoreType(sslConfig.getKeystoreType(), sslConfig.getKeystoreProvider());
        if (keyStore == null) {
			return null;
		}

		String keyStorePassword = getPassword(sslConfig.getKeystorePassword(), sslConfig.getKeystoreLabel());
		
		try {
			loadStore(keyStore, sslConfig.getKeystoreLocation(), keyStorePassword);
		} catch (IOException | NoSuchAlgorithmException | CertificateException e){
			LOGGER.error("Failed to load key store.", e);
			return null;
		}
		
		LOGGER.info("Printing keystore details.");
		printKeystore(keyStore);
		
		KeyManagerFactory kmf = loadKeyManagerFactory(sslConfig);
		if (kmf != null) {
			try {
				// The store password is also used to recover every private key, so keys protected
				// by a different password make init throw UnrecoverableKeyException and the zone
				// falls back.
				kmf.init(keyStore, keyStorePassword.toCharArray());
				return kmf;
			} catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
				LOGGER.error("Failed to initialise key manager factory.", e);
			}
		}

		return null;
	}
    
    // The password may name an environment variable holding the Base64-encoded password.
    private String getPassword(String password, String label) {
		// With no password, the label must resolve in CryptoVault or an InvalidPropertyException
		// is thrown.
		if (password == null) {
			return getPasswordFromCryptoVault(label);
		} 
		
		// The value is first tried as an environment variable name and used literally only when no
		// such variable exists. For example, password MY_KS_PW with MY_KS_PW set gives the
		// decoded, trimmed variable contents, not the text MY_KS_PW. Decoding uses the platform
		// default charset.
		String encodedPassword = System.getenv(password);
		if (encodedPassword != null) {
			LOGGER.debug("Keystore password is in encoded environment variable: {} ", password);
			byte[] decodedBytes = DatatypeConverter.parseBase64Binary(encodedPassword);
			return new String(decodedBytes).trim();
		}  
		return password;
	}
    
    private void printKeystore(KeyStore store) {
        try {
            Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
            	String nextElement = aliases.nextElement();
            	// Checked after taking the current alias, so only the last alias gets the trailing
            	// newline that closes the log block.
            	String endingNewline = aliases.hasMoreElements() ? "" : "\n";
            	LOGGER.info("Found alias '{}'.{}", nextElement, endingNewline);
            }
        } catch (KeyStoreException e) {
            LOGGER.error("Failed to print aliases from store.", e);
        }
    }

    private KeyManagerFactory loadKeyManagerFactory(SynapseSslConfig sslConfig) {
        try {
            return KeyManagerFactory.getInstance(sslConfig.getKeyManager());
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("Failed to load key manager factory: " + sslConfig.getKeyManager(), e);
        }
        return null;
    }

    private TrustManagerFactory initTrustStore(SynapseSslConfig sslConfig) {
        // A truststore counts as configured if its location, password or label is set. A zone with
        // only a truststore type therefore uses the JVM default trust.
        if (!hasTrustStoreProperty(sslConfig)) {
        	LOGGER.info("No truststore property set, loading JVM default Trust Manager.");
            return loadJVMDefaultTrustManager();
        }

        KeyStore trustStore = getStoreType(sslConfig.getTruststoreType(), sslConfig.getTruststoreProvider());
        if (trustStore == null) {
			return null;
		}
        
        String trustStorePassword = getPassword(sslConfig.getTruststorePassword(), sslConfig.getTruststoreLabel());
        try {
            loadStore(trustStore, sslConfig.getTruststoreLocation(), trustStorePassword);
        } catch (IOException | NoSuchAlgorithmException | CertificateException e){
        	LOGGER.error("Failed to load trust store.", e);
            return null;
        }

        LOGGER.info("Printing truststore details.");
    	printKeystore(trustStore);
    	
    	TrustManagerFactory tmf = loadTrustManagerFactory(sslConfig);
        if (tmf != null) {
        	try {
				// Trust comes only from the loaded store; the JVM default trust store is not
				// merged in.
				tmf.init(trustStore);
				return tmf;
			} catch (KeyStoreException e) {
				LOGGER.error("Failed to initialise trust manager factory.", e);
			}
        }
        
        return null;
    }

    private TrustManagerFactory loadJVMDefaultTrustManager() {
        try {
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the JVM's default trust store.
            trustManagerFactory.init((KeyStore) null);

            // Only X509 trust managers are logged, but the factory is returned whatever managers
            // it holds.
            for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                	X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
                	LOGGER.info("Printing truststore details.");
                	printX509TrustManager(x509TrustManager);
                }
            }
            return trustManagerFactory;
        } catch (NoSuchAlgorithmException | KeyStoreException e){
        	LOGGER.error("Failed to initialise trust manager factory.", e);
        }
        
        return null;
    }
    
    private void printX509TrustManager(X509TrustManager trustManager) {
    	X509Certificate[] certs = trustManager.getAcceptedIssuers();
        for (int i = 0 ; i < certs.length ; i++) {
        	String certDN = certs[i].getSubjectDN().getName();
        	// Only the last certificate's line ends with a newline; with no accepted issuers
        	// nothing is logged.
        	String endingNewline = i < certs.length - 1 ? "" : "\n";
        	LOGGER.info("Found trusted cert '{}'.{}", certDN, endingNewline);
        } 
    }

    private TrustManagerFactory loadTrustManagerFactory(SynapseSslConfig sslConfig){
        try {
            return TrustManagerFactory.getInstance(sslConfig.getTrustManager());
        } catch (NoSuchAlgorithmException e) {
        	LOGGER.error("Failed to load trust manager factory: " + sslConfig.getTrustManager(), e);
        }
        
        return null;
    }
    
    private void loadStore(KeyStore keyStore, String storeLocation, String password) throws IOException,
            NoSuchAlgorithmException, CertificateException {
        // With no location, the store is loaded without a stream. validate demands a location only
        // for JKS, so other store types may rely on this. The stream is closed once loaded.
        try (InputStream storeStream = storeLocation == null ? null : getStoreInputStream(storeLocation)) {
            // Expects a non-null password, which every getPassword branch provides: a checked
            // CryptoVault value, decoded variable contents or the literal property.
            keyStore.load(storeStream, password.toCharArray());
        }
    }

    // Looks up the store on the filesystem, then in a Base64-encoded environment variable, then on the classpath.
    public InputStream getStoreInputStream(String storeLocation) throws IOException {
    	// An existing file wins even if an environment variable or classpath resource of the same
    	// name also exists.
    	File filesystemFile = new File(storeLocation);
    	if (filesystemFile.exists()) {
			return new FileInputStream(filesystemFile);
		}
    	
    	// The variable holds the whole store as Base64 and is decoded into memory.
    	String encodedKeyStore = System.getenv(storeLocation);
        if (encodedKeyStore != null) {
        	LOGGER.debug("Store is in encoded environment variable: {} ", storeLocation);
            return new ByteArrayInputStream(DatatypeConverter.parseBase64Binary(encodedKeyStore));
        }
        
        // Resolved by this class's loader, so the location is a path from the classpath root.
        InputStream resourceAsStream = getClass().getClassLoader().getResourceAsStream(storeLocation);
        if (resourceAsStream != null) {
        	return resourceAsStream;
        }
        
        // Reached only when all three lookups fail; loadStore lets this IOException propagate to
        // the callers that log it.
        throw new IOException("No file corresponding to '" + storeLocation + "' was found on the classpath or filesystem or in environment variable.");
    }

	private String getPasswordFromCryptoVault(String label) {
    	String value = CryptoVault.getInstance().readLabel(label);
        if (value == null) {
        	LOGGER.error("Failed to read CryptoVault label for: {}", label);
        	throw new InvalidPropertyException("No entry found in CryptoVault for label: " + label);
        }
        
        return value;
	}
	
	/**
	 * True when the keystore passes validate and, if any truststore property is set, the
	 * truststore passes as well.
	 */
	private boolean validateRequiredProperties(SynapseSslConfig sslConfig) {
		boolean keystoreValid = validate(sslConfig.getKeystoreLocation(), sslConfig.getKeystoreType(), sslConfig.getKeystorePassword(),
		        sslConfig.getKeystoreLabel());
		if (hasTrustStoreProperty(sslConfig)) {
		    boolean truststoreValid = validate(sslConfig.getTruststoreLocation(), sslConfig.getTruststoreType(), sslConfig.getTruststorePassword(),
		            sslConfig.getTruststoreLabel());
		    return keystoreValid && truststoreValid; 
		}
		return keystoreValid;
	}
	
	private boolean hasTrustStoreProperty(SynapseSslConfig sslConfig) {
	    return sslConfig.getTruststoreLocation() != null || sslConfig.getTruststorePassword() != null ||
            sslConfig.getTruststoreLabel() != null;
	}
	
	/**
	 * Example: type PKCS12 with no location but a password passes, because only JKS demands a
	 * location. Type JKS with a location but neither password nor label fails the second check.
	 * That second check also runs for non-JKS types with no location.
	 */
	private boolean validate(String storeLocation, String storeType, String storePassword, String storeCryptoVaultLabel) {
		boolean hasStoreLocation = storeLocation != null;
		boolean hasNoPasswordOrLabel = storePassword == null && storeCryptoVaultLabel == null;
		
		if (!hasStoreLocation && "JKS".equalsIgnoreCase(storeType)) {
			LOGGER.warn("Store location property was not set. It is required for store of type '{}'.", storeType);
			return false;
		} 
		
		if (hasNoPasswordOrLabel) {
			LOGGER.warn("Store location was provided, but one of password or CryptoVault label must be provided as well.");
			return false;
		}
		
		return true;
	}

    public boolean containsSslContextFor(SecurityZone securityZone) {
        return containsSslContextFor(securityZone.getName());
    }
    
    public boolean containsSslContextFor(String securityZoneName) {
    	// The name is upper-cased before the lookup, so it matches the keys that addSslContextFor
    	// stores.
    	String upperCaseName = StringUtils.toUpperCase(securityZoneName);
        return this.sslContexts.containsKey(upperCaseName);
    }

    public void addSslContextFor(SecurityZone securityZone, SSLContext sslContext) {
        addSslContextFor(securityZone.getName(), sslContext);
    }
    
    public void addSslContextFor(String securityZoneName, SSLContext sslContext) {
    	// Null or empty names are rejected before upper-casing; an existing context under the same
    	// upper-cased name is replaced.
    	if (StringUtils.isEmpty(securityZoneName)) throw new IllegalArgumentException("The security zone name cannot be null or empty.");
    	String upperCaseName = securityZoneName.toUpperCase();
    	LOGGER.debug("Adding an SSLContext for the '{}' security zone.", upperCaseName);
        this.sslContexts.put(upperCaseName, sslContext);
    }

    public SSLContext getSslContextFor(SecurityZone securityZone) {
        return getSslContextFor(securityZone.getName());
    }
    
    public SSLContext getSslContextFor(String securityZoneName) {
    	String upperCaseName = StringUtils.toUpperCase(securityZoneName);
    	LOGGER.debug("Getting the SSLContext for the '{}' security zone.", upperCaseName);
        // Falls back to DEFAULT when the zone has no entry. The result is null if DEFAULT itself
        // is absent.
        if (containsSslContextFor(upperCaseName)) return this.sslContexts.get(upperCaseName);
        LOGGER.debug("No SSL Context found for Security Zone '{}'. Returning SSL Context for Security Zone '{}'.", upperCaseName, SslConstants.DEFAULT_SSL_NAME);
        return this.sslContexts.get(SslConstants.DEFAULT_SSL_NAME);
    }
    
    public SSLContext getDefaultSynapseSslContext() {
    	return getSslContextFor(SslConstants.DEFAULT_SSL_NAME);
    }
    
    public SSLContext getSynapseSslContextForCurrentZone() {
    	// The zone comes from the service security zone property, with DEFAULT_SSL_NAME used when
    	// that property is unset.
    	String securityZoneProperty = SynapseProperties.INSTANCE.getProperty(PropertyNames.SYNAPSE_SERVICE_SECURITY_ZONE, SslConstants.DEFAULT_SSL_NAME);
        return getSslContextFor(securityZoneProperty);
    }
    
    public Set<String> getSslContextKeys() {
        // Returns the map's live key view, not a copy: it reflects later additions, and removing a
        // key through it drops that context.
        return this.sslContexts.keySet();
    }


    public boolean isValid(Certificate certificate) {
        return true;
    }
    
	public SignerVault getSignerVault() throws KeyRetrievalException {
		return getSignerVault(SslConstants.DEFAULT_SSL_NAME);
	}
	
	/**
	 * Builds a fresh keystore from the zone's configuration on every call instead of reading a
	 * cached SSLContext, so each call reloads the store and picks up its current contents.
	 */
	public SignerVault getSignerVault(String securityZone) throws KeyRetrievalException {
		SynapseSslConfig sslConfig = this.propertyLoader.getSslConfig(securityZone);
		KeyStore keyStore = getStoreType(sslConfig.getKeystoreType(), sslConfig.getKeystoreProvider());
        if (keyStore == null) {
			throw new KeyRetrievalException("Could not load keystore.");
		}

        String keyStorePassword = getPassword(sslConfig.getKeystorePassword(), sslConfig.getKeystoreLabel());
		
		try {
			loadStore(keyStore, sslConfig.getKeystoreLocation(), keyStorePassword);
			
			String clientAlias = getClientAlias(sslConfig, keyStore);
			// The key is recovered with the store password, as in initKeyStore.
			PrivateKey privateKey = (PrivateKey) keyStore.getKey(clientAlias, keyStorePassword.toCharArray());
			if (privateKey == null) {
				throw new KeyRetrievalException("No private key found on the keystore for alias '" + clientAlias + "'.");
			}
			
			Certificate certificate = keyStore.getCertificate(clientAlias);
			if (certificate == null) {
				throw new KeyRetrievalException("No certificate found on the keystore for alias '" + clientAlias + "'.");
			}
			
			// Only the private key is kept; the KeyPair's public key is null, and the certificate
			// carries the public half.
			SignerVault signerVault = new SignerVault(new KeyPair(null, privateKey), certificate);
			if (this.isValid(signerVault.getCertificate()) == false) {
				throw new KeyRetrievalException("Invalid hardware key usage.");
			}
			
			return signerVault;
		} catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException | CertificateException
				| IOException e) {
			LOGGER.error("Exception while loading the key signer vault from the following config: " + sslConfig, e);
			throw new KeyRetrievalException(e);
		}
	}

	private String getClientAlias(SynapseSslConfig sslConfig, KeyStore keyStore)
			throws KeyStoreException, KeyRetrievalException {
		String clientAlias = sslConfig.getKeystoreClientAlias();
		if (clientAlias == null) {
			LOGGER.warn("No client alias was set. Attempting to use the first alias from the keystore.");
			if (!keyStore.aliases().hasMoreElements()) {
				throw new KeyRetrievalException("No client alias was set, and no aliases were found on the keystore.");
			} 
			
			// aliases() is called again for a fresh enumeration. Its first element depends on the
			// KeyStore implementation's ordering, so with several entries the alias chosen is not
			// fixed by configuration.
			clientAlias = keyStore.aliases().nextElement();
			LOGGER.warn("Client alias for signer vault was set to '{}'.", clientAlias);
		}
		return clientAlias;
	}

}
