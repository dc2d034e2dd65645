package com.quavatec.browser;

import com.quavatec.browser.exceptions.InvalidCacheDataException;

/**
 * The bytes of one cached resource together with its data type, as handed to and
 * returned by a cache.
 */
public class CacheData {

  private byte[] data;
  private int type;

  /**
   * @param data the bytes to cache; the array is kept, not copied.
   * @param type the data type.
   * @exception InvalidCacheDataException if data is null.
   */
  public CacheData(byte[] data, int type) throws InvalidCacheDataException {
    // Rejecting null here means getSize never meets a null array.
    if (data == null) {
      throw new InvalidCacheDataException("null data");
    }
    this.data = data;
    this.type = type;
  }

  /**
   * This returns the kept array itself, so writes through it change the cached bytes.
   */
  public byte[] getData() {
    return data;
  }

  /**
   * @return the length of the data in bytes.
   */
  public int getSize() {
    return data.length;
  }

  public int getType() {
    return type;
  }
}
