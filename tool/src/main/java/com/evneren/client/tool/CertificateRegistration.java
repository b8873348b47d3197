/*
 * Registers a PEM certificate with the ledger service from the command line. main fills the static
 * fields from flag/value pairs and calls printUsageAndExit when the host, port, certificate path
 * or holder id is missing. It then reads the certificate file into a
 * CertificateRegistrationRequest and sends it through LedgerClient.register. A failed registration
 * prints its stack trace and exits with status 1.
 */
package com.evneren.client.tool;

import com.google.protobuf.ByteString;
import com.evneren.client.service.LedgerClient;
import com.evneren.rpc.ledger.CertificateRegistrationRequest;

import java.io.File;
import java.nio.file.Files;

public class CertificateRegistration {
  private static String host;
  /**
   * Zero means no -port was given, and the check after parsing treats it as missing.
   */
  private static int port = 0;
  private static boolean tlsEnabled = false;
  private static String certificateFilePath;
  private static String holderId;
  private static int version = 1;

  public static void main(String[] args) throws Exception {
    for (int i = 0; i < args.length; i++) {
      if ("-host".equals(args[i])) {
        host = args[++i];
      } else if ("-port".equals(args[i])) {
        port = Integer.parseInt(args[++i]);
      } else if ("-holder_id".equals(args[i])) {
        holderId = args[++i];
      } else if ("-version".equals(args[i])) {
        // A version below 1 is ignored, so -version 0 keeps the default of 1, while -version 3
        // sets 3.
        int v = Integer.parseInt(args[++i]);
        if (v >= 1) {
          version = v;
        }
      } else if ("-certificate".equals(args[i])) {
        certificateFilePath = args[++i];
      } else if ("-tls".equals(args[i])) {
        tlsEnabled = true;
      } else if ("-help".equals(args[i])) {
        printUsageAndExit();
      }
    }

    if (host == null || port == 0 || certificateFilePath == null || holderId == null) {
      printUsageAndExit();
    }

    LedgerClient client = new LedgerClient(host, port, tlsEnabled);

    // The whole file is read into memory and copied into the request as raw bytes, and nothing
    // here parses the PEM content.
    byte[] certificate = Files.readAllBytes(new File(certificateFilePath).toPath());
    CertificateRegistrationRequest request =
        CertificateRegistrationRequest.newBuilder()
            .setHolderId(holderId)
            .setVersion(version)
            .setPemBytes(ByteString.copyFrom(certificate))
            .build();

    try {
      client.register(request);
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    } finally {
      client.shutdown();
    }
  }

  private static void printUsageAndExit() {
    System.err.println(
        "CertificateRegistration"
            + " -host hostname"
            + " -port port_number"
            + " -certificate certificate_file"
            + " -holder_id holder_id"
            + " [-version version]"
            + " [-tls]"
            + " [-help]");
    System.exit(1);
  }
}
