/*
 * Tests LedgerClient against an in-process gRPC server whose fake validate accepts only asset
 * "ok". Each test gets a fresh server under a unique name and a client on a channel to it; both
 * are built in start and torn down in stop. directExecutor runs calls on the calling thread, so no
 * thread pool is involved. The tests map three server outcomes onto the client. A success body
 * comes back parsed as JSON, and a refusal surfaces as ServerExecutionException with the body as
 * its message. A transport failure, from a stopped server or a TLS mismatch, surfaces as
 * RpcException.
 */
package com.evneren.client.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.evneren.client.config.ClientConfig;
import com.evneren.client.config.ClientConfigTest;
import com.evneren.client.exception.RpcException;
import com.evneren.client.exception.ServerExecutionException;
import com.evneren.rpc.ledger.LedgerGrpc;
import com.evneren.rpc.ledger.LedgerServiceResponse;
import com.evneren.rpc.ledger.LedgerValidationRequest;

import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.StreamObserver;

import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LedgerClientTest {
  private Server server;
  private LedgerClient client;

  /** Answers a validation of asset "ok" with its id, and refuses any other asset. */
  private final LedgerGrpc.LedgerImplBase service = new LedgerGrpc.LedgerImplBase() {
    @Override
    public void validate(
        LedgerValidationRequest request, StreamObserver<LedgerServiceResponse> observer) {
      boolean ok = request.getAssetId().equals("ok");
      observer.onNext(LedgerServiceResponse.newBuilder()
          .setSuccess(ok)
          .setBody(ok ? "{\"asset_id\":\"ok\"}" : "asset not found")
          .build());
      observer.onCompleted();
    }
  };

  @BeforeEach
  void start() throws Exception {
    // A generated name keeps the servers of separate tests apart inside one JVM.
    String name = InProcessServerBuilder.generateName();
    server = InProcessServerBuilder.forName(name).directExecutor().addService(service).build()
        .start();
    client = new LedgerClient(InProcessChannelBuilder.forName(name).directExecutor().build());
  }

  @AfterEach
  void stop() throws Exception {
    client.shutdown();
    server.shutdownNow();
  }

  private LedgerValidationRequest asset(String id) {
    return LedgerValidationRequest.newBuilder().setAssetId(id).build();
  }

  @Test
  void successBodyComesBackAsJson() throws Exception {
    assertEquals("ok", client.validate(asset("ok")).get("asset_id").getAsString());
  }

  @Test
  void refusalThrowsServerExecutionExceptionWithBody() {
    ServerExecutionException e =
        assertThrows(ServerExecutionException.class, () -> client.validate(asset("other")));
    assertEquals("asset not found", e.getMessage());
  }

  @Test
  void goneServerThrowsRpcException() throws Exception {
    // Waiting for termination ensures the server is fully gone before the call, so the failure
    // cannot come from a race with shutdown.
    server.shutdownNow().awaitTermination();
    assertThrows(RpcException.class, () -> client.validate(asset("ok")));
  }

  @Test
  void tlsEnabledClientDoesNotTalkPlaintext() throws Exception {
    // Port 0 takes a free port. Unlike the in-process server, this one speaks plaintext over a
    // real socket, so the TLS client's handshake meets a peer that does not answer it.
    Server plaintext = ServerBuilder.forPort(0).addService(service).build().start();
    Properties props = ClientConfigTest.required();
    // No server host is set, so this depends on LedgerClient's choice of host when the config
    // leaves it empty.
    props.setProperty(ClientConfig.SERVER_PORT, String.valueOf(plaintext.getPort()));
    props.setProperty(ClientConfig.TLS_ENABLED, "true");
    LedgerClient tls = new LedgerClient(new ClientConfig(props));
    try {
      // The handshake against plaintext must fail, and the client must report that as RpcException
      // instead of falling back to plaintext.
      assertThrows(RpcException.class, () -> tls.validate(asset("ok")));
    } finally {
      // The finally block frees this extra client and server even when the assertion fails, since
      // stop only closes the shared ones.
      tls.shutdown();
      plaintext.shutdownNow();
    }
  }
}
