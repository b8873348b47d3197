package com.evneren.client.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evneren.client.service.LedgerClient;
import com.evneren.rpc.ledger.LedgerValidationRequest;
import com.evneren.stub.LedgerServer;

import io.grpc.Server;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Runs the three tools in order against the stand-in server. A failing tool exits the JVM; each
 * step is shown to have reached the server by the next one, which the server refuses without it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ToolsTest {
  /**
   * These relative paths assume the tool module directory is the working directory, and they reach
   * into the client module's test resources.
   */
  private static final String KEY = "../client/src/test/resources/client-key.pem";
  private static Server server;
  private static String port;

  @BeforeAll
  static void start() throws Exception {
    server = LedgerServer.start(0);
    port = String.valueOf(server.getPort());
  }

  @AfterAll
  static void stop() {
    server.shutdownNow();
  }

  @Test
  @Order(1)
  void certificateRegistration() throws Exception {
    CertificateRegistration.main(new String[] {"-host", "localhost", "-port", port,
        "-holder_id", "alice", "-certificate", "../client/src/test/resources/client-cert.pem"});
  }

  @Test
  @Order(2)
  void contractRegistration() throws Exception {
    ContractRegistration.main(new String[] {"-host", "localhost", "-port", port,
        "-cert_holder_id", "alice", "-private-key", KEY, "-contract-name", "Payment",
        "-contract", "target/test-classes/com/evneren/client/tool/ToolsTest.class"});
  }

  @Test
  @Order(3)
  void contractExecution() throws Exception {
    ContractExecution.main(new String[] {"-host", "localhost", "-port", port,
        "-cert_holder_id", "alice", "-private-key", KEY, "-contract-name", "Payment",
        "-argument", "{\"asset_id\":\"a1\",\"amount\":10}"});
    LedgerClient client = new LedgerClient("localhost", server.getPort(), false);
    try {
      assertEquals(1, client.validate(LedgerValidationRequest.newBuilder().setAssetId("a1").build())
          .get("entries").getAsInt());
    } finally {
      client.shutdown();
    }
  }
}
