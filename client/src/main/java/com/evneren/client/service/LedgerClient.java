/*
 * Blocking gRPC client for the ledger service: it opens one channel to the configured or default
 * host and port, with or without TLS, and sends registration, execution and validation requests
 * through one stub. Every call goes through apply, which turns an unsuccessful response into
 * ServerExecutionException carrying the body, a transport failure into RpcException, and a
 * successful body into a JSON object. Call shutdown when done to release the channel.
 */
package com.evneren.client.service;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.evneren.client.config.ClientConfig;
import com.evneren.client.exception.RpcException;
import com.evneren.client.exception.ServerExecutionException;
import com.evneren.rpc.ledger.CertificateRegistrationRequest;
import com.evneren.rpc.ledger.ContractExecutionRequest;
import com.evneren.rpc.ledger.ContractRegistrationRequest;
import com.evneren.rpc.ledger.LedgerGrpc;
import com.evneren.rpc.ledger.LedgerServiceResponse;
import com.evneren.rpc.ledger.LedgerValidationRequest;

import io.grpc.Grpc;
import io.grpc.InsecureChannelCredentials;
import io.grpc.ManagedChannel;
import io.grpc.StatusRuntimeException;
import io.grpc.TlsChannelCredentials;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LedgerClient {
  private static final Logger logger = Logger.getLogger(LedgerClient.class.getName());
  private static final String DEFAULT_SERVER_HOST = "localhost";
  private static final int DEFAULT_SERVER_PORT = 50051;

  private final ManagedChannel channel;
  private final LedgerGrpc.LedgerBlockingStub blockingStub;
  private final Gson gson;

  @Inject
  public LedgerClient(ClientConfig config) {
    // A missing host falls back to localhost, and a port of zero or less, including the -1 left by
    // an absent key, falls back to 50051.
    this(
        config.getServerHost().orElse(DEFAULT_SERVER_HOST),
        config.getServerPort() > 0 ? config.getServerPort() : DEFAULT_SERVER_PORT,
        config.isTlsEnabled());
  }

  /** With TLS the server's certificate is checked against the JVM's trusted certificates. */
  public LedgerClient(String host, int port, boolean tlsEnabled) {
    this(Grpc.newChannelBuilderForAddress(host, port,
        tlsEnabled ? TlsChannelCredentials.create() : InsecureChannelCredentials.create())
        .build());
  }

  /**
   * Package-private entry for a ready channel; the stub is bound to it and shutdown closes it.
   */
  LedgerClient(ManagedChannel channel) {
    this.channel = channel;
    blockingStub = LedgerGrpc.newBlockingStub(channel);
    gson = new Gson();
  }

  public void shutdown() throws InterruptedException {
    // Waits at most five seconds for pending calls to finish before returning.
    channel.shutdown().awaitTermination(5, TimeUnit.SECONDS);
  }

  public JsonObject register(CertificateRegistrationRequest request) throws Exception {
    return apply(blockingStub::registerCertificate, request);
  }

  public JsonObject register(ContractRegistrationRequest request) throws Exception {
    return apply(blockingStub::registerContract, request);
  }

  public JsonObject execute(ContractExecutionRequest request) throws Exception {
    return apply(blockingStub::executeContract, request);
  }

  public JsonObject validate(LedgerValidationRequest request) throws Exception {
    return apply(blockingStub::validate, request);
  }

  private <T> JsonObject apply(ThrowableFunction<T, LedgerServiceResponse> f, T request)
      throws Exception {
    try {
      LedgerServiceResponse response = f.apply(request);
      if (!response.getSuccess()) {
        // A server-side failure is raised with the response body as its message instead of being
        // parsed.
        throw new ServerExecutionException(response.getBody());
      }
      return gson.fromJson(response.getBody(), JsonObject.class);
    } catch (StatusRuntimeException e) {
      // gRPC status failures, such as an unreachable server, are logged and rethrown as
      // RpcException carrying only the status text, not the original exception.
      logger.log(Level.WARNING, "RPC failed: {0}", e.getStatus());
      throw new RpcException("RPC failed: " + e.getStatus());
    }
  }

  @FunctionalInterface
  private interface ThrowableFunction<T, R> {
    R apply(T t) throws Exception;
  }
}
