/*
 * The PEM key is read once in the constructor, which leaves one Signature object initialized for
 * signing. Each sign call feeds bytes into that object and finishes it, which resets it for the
 * next call. Callers therefore share a single stateful object rather than creating one per
 * request.
 */
package com.evneren.client.util;

import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Signs bytes with SHA256withECDSA under the EC private key read from a PEM file.
 */
public class SignatureSigner {
  private final Signature signature;

  public SignatureSigner(Path privateKeyPath)
      throws NoSuchAlgorithmException, InvalidKeyException, IOException {
    try (Reader reader = Files.newBufferedReader(privateKeyPath);
        PEMParser parser = new PEMParser(reader)) {
      // The file must parse to a PEM key pair. Any other PEM object fails this cast with a
      // ClassCastException, and a file with no PEM object yields null, which fails on the next
      // line.
      PEMKeyPair keyPair = (PEMKeyPair) parser.readObject();
      signature = Signature.getInstance("SHA256withECDSA");
      signature.initSign(new JcaPEMKeyConverter().getPrivateKey(keyPair.getPrivateKeyInfo()));
    }
  }

  /**
   * Synchronized because update and sign on the one shared Signature must not interleave. Without
   * it, two callers' bytes would be mixed into one signature.
   */
  public synchronized byte[] sign(byte[] bytes) throws SignatureException {
    signature.update(bytes);
    return signature.sign();
  }
}
