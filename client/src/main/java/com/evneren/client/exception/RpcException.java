/*
 * Checked exception carrying only a message; the tests expect it when the server cannot be
 * reached.
 */
package com.evneren.client.exception;

public class RpcException extends Exception {
  public RpcException(String message) {
    super(message);
  }
}
