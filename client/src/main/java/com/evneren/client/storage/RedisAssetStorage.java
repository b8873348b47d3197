package com.evneren.client.storage;

import com.evneren.client.config.ClientConfig;

import redis.clients.jedis.JedisPool;

/**
 * Asset storage in Redis, on the first configured storage host and the storage port.
 */
public class RedisAssetStorage implements AssetStorage {
  private static final String DEFAULT_STORAGE_HOST = "localhost";
  private static final int DEFAULT_STORAGE_PORT = 6379;

  private final JedisPool pool;

  public RedisAssetStorage(ClientConfig config) {
    pool = new JedisPool(
        config.getStorageHosts().isEmpty() ? DEFAULT_STORAGE_HOST : config.getStorageHosts().get(0),
        config.getStoragePort() > 0 ? config.getStoragePort() : DEFAULT_STORAGE_PORT);
  }
}
