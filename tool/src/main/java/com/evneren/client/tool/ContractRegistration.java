/*
 * Registers a compiled contract with the ledger service from the command line and signs the
 * request with the caller's private key. main parses flag/value pairs into static fields and calls
 * printUsageAndExit unless the host, port, holder id, key path, contract name and contract file
 * are all given. It then reads the contract file and builds a ContractRegistrationRequest that
 * uses the contract name as its reference. The builder is signed through RequestSigner and
 * SignatureSigner, then built and sent by LedgerClient.register. Any failure there prints a stack
 * trace and exits with status 1.
 */
package com.evneren.client.tool;

import com.google.protobuf.ByteString;
import com.evneren.client.service.LedgerClient;
import com.evneren.client.util.RequestSigner;
import com.evneren.client.util.SignatureSigner;
import com.evneren.rpc.ledger.ContractRegistrationRequest;

import java.io.File;
import java.nio.file.Files;

public class ContractRegistration {
  private static String host;
  /**
   * Zero stands for an absent -port, so -port 0 fails the required-argument check just as a
   * missing flag does.
   */
  private static int port = 0;
  private static boolean tlsEnabled = false;
  private static String privateKeyFilePath;
  private static String certHolderId;
  private static int certVersion = 1;
  private static String contractName;
  private static String contractFilePath;

  public static void main(String[] args) throws Exception {
    for (int i = 0; i < args.length; i++) {
      if ("-host".equals(args[i])) {
        host = args[++i];
      } else if ("-port".equals(args[i])) {
        port = Integer.parseInt(args[++i]);
      } else if ("-cert_holder_id".equals(args[i])) {
        certHolderId = args[++i];
      } else if ("-cert_version".equals(args[i])) {
        // A value under 1, such as -cert_version 0, leaves certVersion unchanged at its default of
        // 1.
        int v = Integer.parseInt(args[++i]);
        if (v >= 1) {
          certVersion = v;
        }
      } else if ("-private-key".equals(args[i])) {
        privateKeyFilePath = args[++i];
      } else if ("-contract-name".equals(args[i])) {
        contractName = args[++i];
      } else if ("-contract".equals(args[i])) {
        contractFilePath = args[++i];
      } else if ("-tls".equals(args[i])) {
        tlsEnabled = true;
      } else if ("-help".equals(args[i])) {
        printUsageAndExit();
      }
    }

    // Only the certificate version and -tls are optional. printUsageAndExit never returns.
    if (host == null
        || port == 0
        || certHolderId == null
        || privateKeyFilePath == null
        || contractName == null
        || contractFilePath == null) {
      printUsageAndExit();
    }

    LedgerClient client = new LedgerClient(host, port, tlsEnabled);

    // The contract file's bytes are copied unchanged into the request, and the usage text
    // describes this file as a class file.
    byte[] contract = Files.readAllBytes(new File(contractFilePath).toPath());
    ContractRegistrationRequest.Builder builder =
        ContractRegistrationRequest.newBuilder()
            .setCertHolderId(certHolderId)
            .setCertVersion(certVersion)
            .setReference(contractName)
            .setContract(ByteString.copyFrom(contract));
    RequestSigner signer = new RequestSigner(new SignatureSigner(new File(privateKeyFilePath).toPath()));
    // Signing comes after every field is set, and the builder returned by sign is the one that
    // gets built.
    ContractRegistrationRequest request = signer.sign(builder).build();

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
        "ContractRegistration"
            + " -host hostname"
            + " -port port_number"
            + " -cert_holder_id holder_id"
            + " -private-key /path/to/client-key.pem"
            + " -contract-name contract-name"
            + " -contract /path/to/class-file"
            + " [-cert_version version]"
            + " [-tls]"
            + " [-help]");
    System.exit(1);
  }
}
