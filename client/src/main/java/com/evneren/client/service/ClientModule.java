/*
 * Guice module that exposes one ClientConfig and builds the ledger client's collaborators from it:
 * a single shared LedgerClient, a request signer loaded from the configured private key path, and
 * an optional asset storage.
 */
package com.evneren.client.service;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.evneren.client.config.ClientConfig;
import com.evneren.client.storage.AssetStorage;
import com.evneren.client.storage.RedisAssetStorage;
import com.evneren.client.util.RequestSigner;
import com.evneren.client.util.SignatureSigner;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.annotation.Nullable;

public class ClientModule extends AbstractModule {
  private final ClientConfig config;

  public ClientModule(ClientConfig config) {
    this.config = config;
  }

  @Override
  protected void configure() {
    // Singleton scope makes every injection share one LedgerClient and so one gRPC channel.
    bind(LedgerClient.class).in(Singleton.class);
  }

  @Provides
  ClientConfig provideClientConfig() {
    return config;
  }

  @Provides
  RequestSigner provideRequestSigner()
      throws NoSuchAlgorithmException, InvalidKeyException, IOException {
    // Has no scope, so each injection point builds a new signer from the key file.
    return new RequestSigner(
        new SignatureSigner(new File(config.getPrivateKeyPath()).toPath()));
  }

  @Provides
  @Nullable
  AssetStorage provideAssetStorage() {
    if (!config.isAssetStorageEnabled()) {
      return null;
    }

    // Comparing from the constant side keeps a null type from throwing; any type other than
    // "redis", in any letter case, yields null just like disabled storage.
    if ("redis".equalsIgnoreCase(config.getAssetStorageType())) {
      return new RedisAssetStorage(config);
    }
    return null;
  }
}
