/*
 * Signs a request with the test private key and checks the result against the matching
 * certificate. Verification runs over the request serialized with its signature cleared, the same
 * bytes RequestSigner signed. The test then shows that changing a signed field breaks
 * verification.
 */
package com.evneren.client.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evneren.rpc.ledger.ContractExecutionRequest;

import java.io.InputStream;
import java.nio.file.Path;
import java.security.Signature;
import java.security.cert.CertificateFactory;

import org.junit.jupiter.api.Test;

class RequestSignerTest {
  @Test
  void signatureVerifiesWithCertificateUntilASignedFieldChanges() throws Exception {
    RequestSigner signer = new RequestSigner(
        new SignatureSigner(Path.of("src/test/resources/client-key.pem")));
    ContractExecutionRequest request = signer.sign(
        ContractExecutionRequest.newBuilder()
            .setCertHolderId("holder")
            .setCertVersion(1)
            .setReference("contract")
            .setArgument("{}")).build();

    Signature verifier = Signature.getInstance("SHA256withECDSA");
    // The certificate comes from the test classpath, while the key is read by a path relative to
    // the module directory; both name the same test resource folder.
    try (InputStream in = getClass().getResourceAsStream("/client-cert.pem")) {
      verifier.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(in));
    }
    // Rebuilding from the finished request with the signature cleared reproduces exactly the bytes
    // that were signed.
    verifier.update(request.toBuilder().clearSignature().build().toByteArray());
    assertTrue(verifier.verify(request.getSignature().toByteArray()));

    // verify resets the verifier, so it can be fed the altered request at once. Changing only the
    // argument must make the same signature fail.
    verifier.update(
        request.toBuilder().clearSignature().setArgument("{\"a\":1}").build().toByteArray());
    assertFalse(verifier.verify(request.getSignature().toByteArray()));
  }
}
