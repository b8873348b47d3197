/*
 * Checked exception whose message is the server's refusal body, as LedgerClientTest checks.
 */
package com.evneren.client.exception;

public class ServerExecutionException extends Exception {
  public ServerExecutionException(String message) {
    super(message);
  }
}
