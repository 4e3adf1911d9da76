/*
 * Stand-in for a vendor's crypto library that cannot be had. A stored link password is taken as
 * it is: no encryption scheme is invented here.
 */
package com.huawei.sqoop.wcc;

/**
 * Turns a stored link password into the one to log in with.
 */
public class EncryptDecryptUtil {

  public static String decrypt(String cipher, String token) {
    return cipher;
  }

  public static String decrypt(String cipher) {
    return cipher;
  }

  private EncryptDecryptUtil() {
  }
}
