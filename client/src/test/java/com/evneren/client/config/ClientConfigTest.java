/*
 * Checks which properties ClientConfig demands and what it returns for those left unset.
 * required() builds the smallest valid Properties: three keys pointing at the test key and
 * certificate. ClientModuleTest and LedgerClientTest start from that set and add their own keys.
 */
package com.evneren.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.Test;

public class ClientConfigTest {
  public static Properties required() {
    Properties props = new Properties();
    props.setProperty(ClientConfig.CERTIFICATE_HOLDER_ID, "holder");
    props.setProperty(ClientConfig.CERTIFICATE_PATH, "src/test/resources/client-cert.pem");
    props.setProperty(ClientConfig.PRIVATE_KEY_PATH, "src/test/resources/client-key.pem");
    return props;
  }

  @Test
  void eachRequiredKeyIsChecked() {
    // Each round removes a single key from a fresh copy, so a failure points at that key. The key
    // is also passed as the assertion message.
    for (String key : new String[] {ClientConfig.CERTIFICATE_HOLDER_ID,
        ClientConfig.CERTIFICATE_PATH, ClientConfig.PRIVATE_KEY_PATH}) {
      Properties props = required();
      props.remove(key);
      assertThrows(IllegalArgumentException.class, () -> new ClientConfig(props), key);
    }
  }

  @Test
  void optionalKeysHaveDefaults() {
    ClientConfig config = new ClientConfig(required());
    assertEquals(Optional.empty(), config.getServerHost());
    // A port of -1 marks it unset. RedisAssetStorage likewise falls back to port 6379 for any
    // storage port not above zero, and to localhost when the host list is empty.
    assertEquals(-1, config.getServerPort());
    assertEquals(1, config.getCertificateVersion());
    assertFalse(config.isAssetStorageEnabled());
    assertEquals(0, config.getStorageHosts().size());
  }
}
