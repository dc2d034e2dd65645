package com.quavatec.browser;

import com.quavatec.browser.cache.GenericCache;
import com.quavatec.browser.exceptions.InvalidCacheDimensionException;

/**
 * A GenericCache that holds its blocks in memory: one byte array of the cache size,
 * block n starting at n * cacheBlockSize.
 */
public class DefaultCache extends GenericCache {

  // Assigned by initBackend, which the GenericCache constructor calls; an initializer here
  // would run after it and wipe the array.
  private byte[] storage;

  /**
   * @param size the total size in bytes of the cache.
   * @exception InvalidCacheDimensionException if the size is not positive.
   */
  public DefaultCache(int size) throws InvalidCacheDimensionException {
    super(size);
  }

  /**
   * After close, readBlock and writeBlock throw NullPointerException, because System.arraycopy is
   * handed a null array.
   */
  public void close() {
    releaseBackend();
  }

  protected void initBackend() throws InvalidCacheDimensionException {
    storage = new byte[cacheSize];
  }

  protected void releaseBackend() {
    storage = null;
  }

  protected String describeStorage() {
    // This reports 0 bytes once the storage is released.
    return "storage = memory, " + (storage == null ? 0 : storage.length) + " bytes\n";
  }

  protected void readBlock(Integer blockNum, byte[] inData, int dataIndex, int amount) {
    // Block 3 with 512-byte blocks starts at 1536. An amount running past the array end throws
    // IndexOutOfBoundsException.
    System.arraycopy(storage, blockNum.intValue() * cacheBlockSize, inData, dataIndex, amount);
  }

  protected void writeBlock(Integer blockNum, byte[] outData, int dataIndex, int amount) {
    System.arraycopy(outData, dataIndex, storage, blockNum.intValue() * cacheBlockSize, amount);
  }
}
