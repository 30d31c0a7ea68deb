/*
 * Throwable subclass that signals a license failure, with or without a message.
 */
package com.taltarix.hypertree;

public class HTLicenseException extends Throwable {
  public HTLicenseException(String s) {
    super(s);
  }

  public HTLicenseException() {
  }
}
