/*
 * Empty marker type; ClientModuleTest expects a Redis configuration to yield RedisAssetStorage for
 * it.
 */
package com.evneren.client.storage;

public interface AssetStorage {}
