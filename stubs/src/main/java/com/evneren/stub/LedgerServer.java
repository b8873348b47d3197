/*
 * Stand-in for the ledger server, which cannot be had here. It keeps certificates, contracts and
 * asset histories in memory, checks requests as the client signs them, and prints a line per call.
 */
package com.evneren.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.evneren.rpc.ledger.CertificateRegistrationRequest;
import com.evneren.rpc.ledger.ContractExecutionRequest;
import com.evneren.rpc.ledger.ContractRegistrationRequest;
import com.evneren.rpc.ledger.LedgerGrpc;
import com.evneren.rpc.ledger.LedgerServiceResponse;
import com.evneren.rpc.ledger.LedgerValidationRequest;

import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class LedgerServer extends LedgerGrpc.LedgerImplBase {
  private final Map<String, PublicKey> certificates = new ConcurrentHashMap<>();
  private final Set<String> contracts = ConcurrentHashMap.newKeySet();
  private final Map<String, List<String>> histories = new ConcurrentHashMap<>();

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 50051;
    Server server = start(port);
    System.out.println("Ledger stand-in listening on port " + server.getPort());
    server.awaitTermination();
  }

  /** Starts a stand-in on the port; port 0 takes a free one. */
  public static Server start(int port) throws IOException {
    return ServerBuilder.forPort(port).addService(new LedgerServer()).build().start();
  }

  @Override
  public void registerCertificate(
      CertificateRegistrationRequest request, StreamObserver<LedgerServiceResponse> observer) {
    String key = request.getHolderId() + "/" + request.getVersion();
    String refusal = null;
    try {
      PublicKey publicKey = CertificateFactory.getInstance("X.509")
          .generateCertificate(request.getPemBytes().newInput()).getPublicKey();
      if (certificates.putIfAbsent(key, publicKey) != null) {
        refusal = "certificate already registered";
      }
    } catch (CertificateException e) {
      refusal = "invalid certificate";
    }
    answer(observer, "RegisterCertificate " + key, refusal, () -> "{}");
  }

  @Override
  public void registerContract(
      ContractRegistrationRequest request, StreamObserver<LedgerServiceResponse> observer) {
    String refusal = checkSignature(request.getCertHolderId(), request.getCertVersion(),
        request.toBuilder().clearSignature().build().toByteArray(), request.getSignature());
    if (refusal == null && !contracts.add(request.getReference())) {
      refusal = "contract already registered";
    }
    answer(observer, "RegisterContract " + request.getReference() + " by "
        + request.getCertHolderId() + "/" + request.getCertVersion(), refusal, () -> "{}");
  }

  @Override
  public void executeContract(
      ContractExecutionRequest request, StreamObserver<LedgerServiceResponse> observer) {
    String refusal = checkSignature(request.getCertHolderId(), request.getCertVersion(),
        request.toBuilder().clearSignature().build().toByteArray(), request.getSignature());
    JsonElement argument = null;
    if (refusal == null && !contracts.contains(request.getReference())) {
      refusal = "contract not found";
    }
    if (refusal == null) {
      try {
        argument = JsonParser.parseString(request.getArgument());
      } catch (JsonParseException e) {
        // left null: refused below
      }
      if (argument == null || !argument.isJsonObject()) {
        refusal = "argument is not a JSON object";
      }
    }
    if (refusal == null) {
      JsonElement assetId = argument.getAsJsonObject().get("asset_id");
      if (assetId != null && assetId.isJsonPrimitive() && assetId.getAsJsonPrimitive().isString()) {
        histories.computeIfAbsent(
            assetId.getAsString(), id -> Collections.synchronizedList(new ArrayList<>()))
            .add(request.getArgument());
      }
    }
    JsonElement body = argument;
    answer(observer, "ExecuteContract " + request.getReference() + " " + request.getArgument()
        + " by " + request.getCertHolderId() + "/" + request.getCertVersion(), refusal,
        () -> body.toString());
  }

  @Override
  public void validate(
      LedgerValidationRequest request, StreamObserver<LedgerServiceResponse> observer) {
    List<String> history = histories.get(request.getAssetId());
    answer(observer, "Validate " + request.getAssetId(),
        history == null ? "asset not found" : null, () -> {
          JsonObject body = new JsonObject();
          body.addProperty("asset_id", request.getAssetId());
          body.addProperty("entries", history.size());
          return body.toString();
        });
  }

  /** Returns why the request is refused, or null when the holder's certificate verifies it. */
  private String checkSignature(
      String holderId, int version, byte[] signed, ByteString signature) {
    PublicKey publicKey = certificates.get(holderId + "/" + version);
    if (publicKey == null) {
      return "certificate not found";
    }
    try {
      Signature verifier = Signature.getInstance("SHA256withECDSA");
      verifier.initVerify(publicKey);
      verifier.update(signed);
      return verifier.verify(signature.toByteArray()) ? null : "invalid signature";
    } catch (GeneralSecurityException e) {
      return "invalid signature";
    }
  }

  private static void answer(StreamObserver<LedgerServiceResponse> observer, String call,
      String refusal, Supplier<String> body) {
    System.out.println(call + ": " + (refusal == null ? "accepted" : "refused, " + refusal));
    observer.onNext(LedgerServiceResponse.newBuilder()
        .setSuccess(refusal == null)
        .setBody(refusal == null ? body.get() : refusal)
        .build());
    observer.onCompleted();
  }
}
