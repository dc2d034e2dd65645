package com.quavatec.browser.exceptions;

/**
 * Thrown when a cache is given a size or configuration it cannot be built with.
 */
public class InvalidCacheDimensionException extends Exception {

  /**
   * The exception is checked, so callers of a cache constructor must handle or declare it.
   */
  public InvalidCacheDimensionException(String message) {
    super(message);
  }
}
