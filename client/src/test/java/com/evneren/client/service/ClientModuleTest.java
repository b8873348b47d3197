/*
 * Builds a Guice injector from ClientModule with Redis asset storage switched on, then checks
 * three bindings. LedgerClient must be shared, a RequestSigner must be constructible, and
 * AssetStorage must resolve to the Redis implementation.
 */
package com.evneren.client.service;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.evneren.client.config.ClientConfig;
import com.evneren.client.config.ClientConfigTest;
import com.evneren.client.storage.AssetStorage;
import com.evneren.client.storage.RedisAssetStorage;
import com.evneren.client.util.RequestSigner;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class ClientModuleTest {
  @Test
  void wiresOneClientASignerAndRedisStorage() {
    Properties props = ClientConfigTest.required();
    props.setProperty(ClientConfig.ASSET_STORAGE_ENABLED, "true");
    props.setProperty(ClientConfig.ASSET_STORAGE_TYPE, "redis");
    props.setProperty(ClientConfig.STORAGE_HOSTS, "localhost");
    props.setProperty(ClientConfig.STORAGE_PORT, "6379");
    Injector injector = Guice.createInjector(new ClientModule(new ClientConfig(props)));

    // Two lookups giving the identical object shows LedgerClient is bound as a single instance per
    // injector.
    assertSame(injector.getInstance(LedgerClient.class), injector.getInstance(LedgerClient.class));
    // Nothing is asserted; the test passes as long as building a RequestSigner does not throw.
    injector.getInstance(RequestSigner.class);
    assertInstanceOf(RedisAssetStorage.class, injector.getInstance(AssetStorage.class));
  }
}
