/*
 * Sends a signed contract execution request to the ledger service from the command line. main
 * reads flag/value pairs into static fields and requires the host, port, holder id, private key
 * path, contract name and argument. It then builds a ContractExecutionRequest that names the
 * contract by reference. RequestSigner, backed by a SignatureSigner loaded from the private key
 * file, signs the builder before it is built and passed to LedgerClient.execute. Failures print a
 * stack trace and exit with status 1.
 */
package com.evneren.client.tool;

import com.evneren.client.service.LedgerClient;
import com.evneren.client.util.RequestSigner;
import com.evneren.client.util.SignatureSigner;
import com.evneren.rpc.ledger.ContractExecutionRequest;

import java.io.File;

public class ContractExecution {
  private static String host;
  private static int port = 0;
  private static boolean tlsEnabled = false;
  private static String privateKeyFilePath;
  private static String certHolderId;
  private static int certVersion = 1;
  private static String contractName;
  private static String argument;

  public static void main(String[] args) throws Exception {
    // Each value flag consumes the next argument by advancing i, so "-port 8080" is read as one
    // pair, and unrecognised arguments are skipped.
    for (int i = 0; i < args.length; i++) {
      if ("-host".equals(args[i])) {
        host = args[++i];
      } else if ("-port".equals(args[i])) {
        port = Integer.parseInt(args[++i]);
      } else if ("-cert_holder_id".equals(args[i])) {
        certHolderId = args[++i];
      } else if ("-cert_version".equals(args[i])) {
        // Values below 1 are dropped, which leaves certVersion at 1 or at an earlier valid value.
        int v = Integer.parseInt(args[++i]);
        if (v >= 1) {
          certVersion = v;
        }
      } else if ("-private-key".equals(args[i])) {
        privateKeyFilePath = args[++i];
      } else if ("-contract-name".equals(args[i])) {
        contractName = args[++i];
      } else if ("-argument".equals(args[i])) {
        // The argument is passed through unchanged as a string, and the usage text expects
        // serialized JSON.
        argument = args[++i];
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
        || argument == null) {
      printUsageAndExit();
    }

    LedgerClient client = new LedgerClient(host, port, tlsEnabled);

    ContractExecutionRequest.Builder builder =
        ContractExecutionRequest.newBuilder()
            .setCertHolderId(certHolderId)
            .setCertVersion(certVersion)
            .setReference(contractName)
            .setArgument(argument);
    RequestSigner signer = new RequestSigner(new SignatureSigner(new File(privateKeyFilePath).toPath()));
    // All request fields are set before the builder is handed to sign, and build is called on the
    // builder that sign returns.
    ContractExecutionRequest request = signer.sign(builder).build();

    try {
      client.execute(request);
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    } finally {
      client.shutdown();
    }
  }

  private static void printUsageAndExit() {
    System.err.println(
        "ContractExecution"
            + " -host hostname"
            + " -port port_number"
            + " -cert_holder_id holder_id"
            + " -private-key /path/to/client-key.pem"
            + " -contract-name contract-name"
            + " -argument serialized-json"
            + " [-cert_version version]"
            + " [-tls]"
            + " [-help]");
    System.exit(1);
  }
}
