package com.quavatec.browser.cache;

import com.quavatec.browser.CacheData;

/**
 *   Used internally by the caching system.  This class will transfer data
 * packets between persisting caches in the incremental framework.
 *
 * <p><b><i>This class should only be used internally by the caching system.</i></b></p>
 */
public class CacheDataTransfer {

  private String url;
  private int type;
  private long lastAccessed;
  private int timesAccessed;
  private long expiration;
  private byte[] data;


  /**
   * the main constructor for a cache transfer data object, will take over the
   * indexing information of the cache entry and the data of the stored cachedata object.
   *
   * @param entry a CacheEntry object which holds indexing information
   * @param objectData a CacheData object which holds the actual data
   */
  public CacheDataTransfer(CacheEntry entry,
      CacheData objectData) {
    // Copies the indexing fields out of the entry so the transfer object stays usable after the
    // entry's blocks are released and the entry is dropped from the cache.
    this.url = entry.getUrl();
    this.type = entry.getType();
    this.lastAccessed = entry.getLastAccessed();
    this.timesAccessed = entry.getTimesAccessed();
    this.expiration = entry.getExpiration();
    // The byte array is taken from the data object as it is returned, so size and type are read
    // from the entry, not from this array.
    this.data = objectData.getData();

    // A size or type mismatch between entry and data is only printed; the object is still built
    // from the entry's values.
    if (entry.getSize() != objectData.getSize()) {
      System.out.println("problems");
    }
    if (entry.getType() != objectData.getType()) {
      System.out.println("problems");
    }

 }


  /**
   * returns the URL key for the cache entry
   *
   * @return a String URL
   */
  public String getUrl() {
    return url;
  }


  /**
   * returns the data type for the attached data
   *
   * @return a handful of defined int types.
   */
  public int getType() {
    return type;
  }


  /**
   * returns the long representing the last time this object was accessed by
   * the cache.
   *
   * @return a long in milliseconds
   */
  public long getLastAccessed() {
    return lastAccessed;
  }


 /**
  * returns the number of times this data was accessed by a client of the cache.
  *
  * @return an int
  */
 public int getTimesAccessed() {
    return timesAccessed;
  }


  /**
   * returns the long indicating the expiration time for this object.
   *
   * @return a long in milliseconds
   */
  public long getExpiration() {
    return expiration;
  }


  /**
   * returns the byte array attached to this object.
   *
   * @return a byte array.
   */
  public byte[] getData() {
    // Returns the stored array itself, so changes made by a caller show up in this transfer
    // object.
    return data;
  }

}
