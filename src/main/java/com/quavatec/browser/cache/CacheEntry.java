package com.quavatec.browser.cache;

import java.io.Serializable;

/**
 * Index record of one url held by a GenericCache: the size and type of its data,
 * the blocks holding it, when it expires, and how recently and how often it was used.
 */
public class CacheEntry implements Serializable {

  /**
   * The last time stamp handed out; see stamp().
   */
  private static long lastStamp;

  /**
   * lastStamp is static, so it is not serialized with the entries.
   */
  private String url;
  private int size;
  private int type;
  private long expiration;
  private Integer[] blockNumList;
  private long lastAccessed;
  private int timesAccessed;

  /**
   * @param url the URI that this entry maps to.
   * @param size the size of the data in bytes.
   * @param type the data type.
   * @param expiration the absolute time in milliseconds after which the entry is expired.
   * @param blockNumList the numbers of the blocks holding the data, in order.
   */
  public CacheEntry(String url, int size, int type, long expiration, Integer[] blockNumList) {
    this.url = url;
    this.size = size;
    this.type = type;
    this.expiration = expiration;
    this.blockNumList = blockNumList;
    // Creation counts as the last access, while timesAccessed stays 0 until recordAccess is
    // called.
    lastAccessed = stamp();
  }

  /**
   * The current time in milliseconds, but always later than the previous stamp, so that
   * entries created or used within the same millisecond still order for eviction.
   */
  private static synchronized long stamp() {
    long now = System.currentTimeMillis();
    // Two calls in millisecond 1000 give 1000 and then 1001. If the clock steps back, stamps keep
    // rising by 1, so they can run ahead of the clock.
    lastStamp = (now > lastStamp) ? now : lastStamp + 1;
    return lastStamp;
  }

  public String getUrl() {
    return url;
  }

  public int getSize() {
    return size;
  }

  public int getType() {
    return type;
  }

  /**
   * This returns the array itself; changes to it change this entry.
   */
  public Integer[] getBlockNumList() {
    return blockNumList;
  }

  /**
   * @return the absolute expiration time in milliseconds.
   */
  public long getExpiration() {
    return expiration;
  }

  /**
   * @return true once the current time is past the expiration time.
   */
  public boolean isExpired() {
    // The comparison is strict, so at exactly the expiration millisecond the entry is not yet
    // expired.
    return System.currentTimeMillis() > expiration;
  }

  /**
   * @return the time of the last access in milliseconds, the creation time until the first access.
   */
  public long getLastAccessed() {
    return lastAccessed;
  }

  public int getTimesAccessed() {
    return timesAccessed;
  }

  /**
   * Records one access: counts it and makes it the last access time.
   */
  public void recordAccess() {
    timesAccessed++;
    lastAccessed = stamp();
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("  url = ").append(url).append("\n");
    sb.append("  size = ").append(size).append("\n");
    sb.append("  type = ").append(type).append("\n");
    sb.append("  expiration = ").append(expiration).append("\n");
    sb.append("  last_accessed = ").append(lastAccessed).append("\n");
    sb.append("  times_accessed = ").append(timesAccessed).append("\n");
    sb.append("  blocks =");
    // The loop expects blockNumList to be non-null.
    for (Integer block : blockNumList) {
      sb.append(" ").append(block);
    }
    sb.append("\n");
    return sb.toString();
  }
}
