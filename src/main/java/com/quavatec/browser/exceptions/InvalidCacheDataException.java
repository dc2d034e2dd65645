package com.quavatec.browser.exceptions;

/**
 * Thrown when data handed to the cache cannot be stored, such as a null byte array.
 */
public class InvalidCacheDataException extends Exception {

  /**
   * The message names what was wrong, such as "null data" from CacheData.
   */
  public InvalidCacheDataException(String message) {
    super(message);
  }
}
