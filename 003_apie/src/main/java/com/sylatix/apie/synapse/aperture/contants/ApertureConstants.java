package com.sylatix.apie.synapse.aperture.contants;

/**
 * Common constants used throughout the application.
 *
 */
public final class ApertureConstants {

  /**
   * Give this property a value to set the base amount of time Curator will sleep between connection retries.
   */
  public static final String PROPERTY_CURATOR_SLEEP_MS = "synapse.curator.sleep.ms";
  /**
   * Give this property a value to set the number of retries Curator will attempt to re-establish a connection.
   */
  public static final String PROPERTY_CURATOR_MAX_RETRIES = "synapse.curator.max.retries";
  /**
   * Give this property a value to set the number of milliseconds to wait before timing out the Curator session.
   */
  public static final String PROPERTY_CURATOR_SESSION_TIMEOUT = "synapse.curator.session.timeout.ms";
  /**
   * Give this property a value to set the number of milliseconds to wait before timing out the Curator connection.
   */
  public static final String PROPERTY_CURATOR_CONNECTION_TIMEOUT = "synapse.curator.connection.timeout.ms";
  /**
   * The name of this module.
   */
  public static final String MODULE_NAME = "APERTURE";

  /**
   * Property for how long construction waits for the first ZooKeeper connection, in milliseconds.
   * When it is unset, empty or not an integer, DEFAULT_CURATOR_BLOCK_MS is used instead.
   */
  public static final String PROPERTY_CURATOR_BLOCK_TIMEOUT = "synapse.curator.block.timeout.ms";

  /**
   * This class only holds constants, so the private constructor stops it from being instantiated.
   */
  private ApertureConstants() {
  }

  /**
   * The default timeout for the application to wait for a Curator response is 10 seconds.
   */
  public static final int DEFAULT_CURATOR_BLOCK_MS = 10000;

  /**
   * The default number of Milliseconds to sleep between Curator retries is 1 seconds.
   */
  public static final int DEFAULT_CURATOR_SLEEP_MS = 1000;

  /**
   * The default number of retries Curator will attempt to reconnect automatically is 3.
   */
  public static final int DEFAULT_CURATOR_MAX_RETRIES = 3;

  /**
   * The default number of milliseconds to wait before timing out the Curator session is 60 seconds.
   */
  public static final int DEFAULT_CURATOR_SESSION_TIMEOUT = 60000;

  /**
   * The default number of milliseconds to wait before timing out the Curator connection is 15 seconds.
   */
  public static final int DEFAULT_CURATOR_CONNECTION_TIMEOUT = 15000;
}
