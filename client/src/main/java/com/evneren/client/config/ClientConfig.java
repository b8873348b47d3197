/*
 * Reads the ledger client's settings from a properties file, a stream or a Properties object, and
 * turns each key under the shared prefix into a typed field. Each constructor fills the Properties
 * store first and then calls load, which parses every key once; the getters only return those
 * parsed values. Missing optional keys leave the field defaults, while a missing holder id,
 * certificate path or private key path stops construction with IllegalArgumentException.
 */
package com.evneren.client.config;

import static com.google.common.base.Preconditions.checkArgument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javax.annotation.concurrent.Immutable;

@Immutable
public class ClientConfig {
  /**
   * Raw key-value store that load reads from; getProperties returns this same object, so later
   * edits to it do not reach the already parsed fields.
   */
  private final Properties props;

  private Optional<String> serverHost;
  /**
   * -1 marks an unset port; LedgerClient replaces any value not above zero with its own default.
   */
  private int serverPort = -1;
  private String certificateHolderId;
  private int certificateVersion = 1;
  private String certificatePath;
  private String privateKeyPath;
  private boolean isAssetStorageEnabled = false;
  private String assetStorageType;
  /**
   * Stays an empty list when no hosts are configured, so callers can iterate without a null check.
   */
  private List<String> storageHosts = new ArrayList<>();
  private int storagePort = -1;
  private boolean isTlsEnabled = false;

  public static final String PREFIX = "scalar.ledger.client.";
  public static final String SERVER_HOST = PREFIX + "server_host";
  public static final String SERVER_PORT = PREFIX + "server_port";
  public static final String CERTIFICATE_HOLDER_ID = PREFIX + "certificate_holder_id";
  public static final String CERTIFICATE_VERSION = PREFIX + "certificate_version";
  public static final String CERTIFICATE_PATH = PREFIX + "certificate_path";
  public static final String PRIVATE_KEY_PATH = PREFIX + "private_key_path";
  public static final String ASSET_STORAGE_ENABLED = PREFIX + "asset_storage.enabled";
  public static final String ASSET_STORAGE_TYPE = PREFIX + "asset_storage.type";
  public static final String STORAGE_HOSTS = PREFIX + "storage_hosts";
  public static final String STORAGE_PORT = PREFIX + "storage_port";
  public static final String TLS_ENABLED = PREFIX + "tls.enabled";

  public ClientConfig(File propertiesFile) throws IOException {
    props = new Properties();
    // try-with-resources closes the file even when parsing fails.
    try (InputStream stream = new FileInputStream(propertiesFile)) {
      props.load(stream);
    }
    load();
  }

  /**
   * The caller owns the stream: it is read fully but not closed here.
   */
  public ClientConfig(InputStream stream) throws IOException {
    props = new Properties();
    props.load(stream);
    load();
  }

  public ClientConfig(Properties properties) {
    // The given properties become defaults rather than copied entries; getProperty falls back to
    // them, so load still sees all their keys.
    props = new Properties(properties);
    load();
  }

  public Properties getProperties() {
    return props;
  }

  public Optional<String> getServerHost() {
    return serverHost;
  }

  public int getServerPort() {
    return serverPort;
  }

  public String getCertificateHolderId() {
    return certificateHolderId;
  }

  public int getCertificateVersion() {
    return certificateVersion;
  }

  public String getCertificatePath() {
    return certificatePath;
  }

  public boolean isAssetStorageEnabled() {
    return isAssetStorageEnabled;
  }

  public String getAssetStorageType() {
    return assetStorageType;
  }

  public String getPrivateKeyPath() {
    return privateKeyPath;
  }

  public List<String> getStorageHosts() {
    return storageHosts;
  }

  public int getStoragePort() {
    return storagePort;
  }

  public boolean isTlsEnabled() {
    return isTlsEnabled;
  }

  private void load() {
    serverHost = Optional.ofNullable(props.getProperty(SERVER_HOST));
    if (props.getProperty(SERVER_PORT) != null) {
      // A non-numeric value throws NumberFormatException out of the constructor.
      serverPort = Integer.parseInt(props.getProperty(SERVER_PORT));
    }
    // Guava's checkArgument throws IllegalArgumentException when the key is absent; the
    // certificate path and private key path below are required the same way.
    checkArgument(props.getProperty(CERTIFICATE_HOLDER_ID) != null);
    certificateHolderId = props.getProperty(CERTIFICATE_HOLDER_ID);
    if (props.getProperty(CERTIFICATE_VERSION) != null) {
      certificateVersion = Integer.parseInt(props.getProperty(CERTIFICATE_VERSION));
    }
    checkArgument(props.getProperty(CERTIFICATE_PATH) != null);
    certificatePath = props.getProperty(CERTIFICATE_PATH);
    checkArgument(props.getProperty(PRIVATE_KEY_PATH) != null);
    privateKeyPath = props.getProperty(PRIVATE_KEY_PATH);
    if (props.getProperty(ASSET_STORAGE_ENABLED) != null) {
      // parseBoolean yields true only for "true" in any letter case, so a value such as "yes"
      // leaves the flag false.
      isAssetStorageEnabled = Boolean.parseBoolean(props.getProperty(ASSET_STORAGE_ENABLED));
    }
    if (props.getProperty(ASSET_STORAGE_TYPE) != null) {
      assetStorageType = props.getProperty(ASSET_STORAGE_TYPE);
    }
    if (props.getProperty(STORAGE_HOSTS) != null) {
      // Splits on commas without trimming, so "a, b" gives "a" and " b"; the resulting list is
      // fixed-size.
      storageHosts = Arrays.asList(props.getProperty(STORAGE_HOSTS).split(","));
    }
    if (props.getProperty(STORAGE_PORT) != null) {
      storagePort = Integer.parseInt(props.getProperty(STORAGE_PORT));
    }
    if (props.getProperty(TLS_ENABLED) != null) {
      isTlsEnabled = Boolean.parseBoolean(props.getProperty(TLS_ENABLED));
    }
  }
}
