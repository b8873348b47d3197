/*
 * Both sign overloads take the same two steps. They serialize a copy with the signature cleared,
 * pass those bytes to the shared SignatureSigner, and store the result on the caller's builder,
 * which is returned for chaining. A verifier rebuilds the same bytes by clearing the signature on
 * the finished request.
 */
package com.evneren.client.util;

import com.google.protobuf.ByteString;
import com.evneren.rpc.ledger.ContractExecutionRequest;
import com.evneren.rpc.ledger.ContractRegistrationRequest;

import java.security.SignatureException;

/**
 * Sets a request's signature over its serialized bytes with the signature field empty.
 */
public class RequestSigner {
  private final SignatureSigner signer;

  public RequestSigner(SignatureSigner signer) {
    this.signer = signer;
  }

  public ContractRegistrationRequest.Builder sign(ContractRegistrationRequest.Builder builder)
      throws SignatureException {
    // Cloning leaves the caller's builder untouched until the signature is set. Clearing the
    // signature means re-signing an already signed builder signs the same input bytes.
    byte[] bytes = builder.clone().clearSignature().build().toByteArray();
    return builder.setSignature(ByteString.copyFrom(signer.sign(bytes)));
  }

  public ContractExecutionRequest.Builder sign(ContractExecutionRequest.Builder builder)
      throws SignatureException {
    byte[] bytes = builder.clone().clearSignature().build().toByteArray();
    return builder.setSignature(ByteString.copyFrom(signer.sign(bytes)));
  }
}
