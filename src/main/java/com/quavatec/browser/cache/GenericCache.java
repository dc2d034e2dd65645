package com.quavatec.browser.cache;

import com.quavatec.browser.CacheData;
import com.quavatec.browser.exceptions.InvalidCacheDataException;
import com.quavatec.browser.exceptions.InvalidCacheDimensionException;

import java.io.Serializable;
import java.util.Stack;

/**
 * <code>GenericCache</code> is an abstract base class for implementing cache
 * variations.  The abstract GenericCache class provides a majority of the
 * basic cache functions. The primary goal of a subclass cache will be to
 * implement the crucial helper functions that handle the backend storage.</p>
 *
 * <p>For all cache implementations, the cache can be configured directly from either
 * the constructor (for first use), or the config() methods.  <code>config</code> will
 * hand in the cache configuration, right after the current one is reset.</p>
 *
 * <p>There is a hard limit (MAX_CACHE_BLOCKS) on the number of blocks managed by
 * the cache.  The block size is enlarged if the cache size would otherwise need
 * more blocks than that.</p>
 *
 * <p>Data is threaded and evicted based on how recently it has been used.  Cache
 * entries that are the oldest are swapped out for newer and more frequently used
 * entried.</p>
 */

public abstract class GenericCache implements Serializable {

  /**
   * Defines the default MAX number of blocks allowed in a cache.  Larger
   * numbers will probably bog down your cache operations.
   */
  public static final int MAX_CACHE_BLOCKS = 512;

  protected int cacheSize;
  protected int cacheBlockSize;
  protected int maxCacheEntries;
  protected int maxCacheDataSize;
  /**
   * Slots may be null; a null slot is free, and lookups scan the whole array in index order.
   */
  protected CacheEntry[] cacheEntryList; // list of all entries in the cache
  /**
   * Holds Integer block numbers not owned by any entry; every block is either here or in exactly
   * one entry's block list.
   */
  protected Stack freeList;


  /**
   * Default constructor.  Will create a cache with the specified size, and
   * auto-configure block and entry settings.
   *
   * @param cacheSize the total size in bytes of the cache.
   * @exception InvalidCacheDimensionException if invalid cache size or configuration is given.
   *
   */
  public GenericCache(int cacheSize) throws InvalidCacheDimensionException {
    this(cacheSize, 0);
  }


  /**
   * Revised constructor that allows a block size to be set as well.
   *
   * @param cacheSize the total size in bytes of the cache.
   * @param cacheBlockSize the size in bytes of each block.
   * @exception InvalidCacheDimensionException if invalid cache size or configuration is given.
   *
   */
  public GenericCache(int cacheSize, int cacheBlockSize) throws InvalidCacheDimensionException {
    this(cacheSize, cacheBlockSize, 0, 0);
  }


  /**
   * <p>This code block is responsible for initializing a cache object.</p>
   *
   * <i>Note that one can manually configure the cache to his specifications, or can
   * let this constructor decide what is best (just set the parameters to 0).</i>
   *
   * @param cacheSize the total size in bytes of the cache.
   * @param cacheBlockSize the size in bytes of each block (optional).
   * @param maxCacheEntries the number of entries the cache can hold (optional).
   * @param maxCacheDataSize the maximum size in bytes of a data file (optional).
   * @exception InvalidCacheDimensionException if invalid cache size or configuration is given.
   */
  public GenericCache(int cacheSize, int cacheBlockSize, int maxCacheEntries, int maxCacheDataSize) throws InvalidCacheDimensionException {
    initialize(cacheSize, cacheBlockSize, maxCacheEntries, maxCacheDataSize);
  }


  /**
   * This code block will re-configure a cache object.
   *
   * <i>Note that one can manually configure the cache to his specifications, or can
   * let this constructor decide what is best (just set the parameters to 0).</i>
   *
   * @param cacheSize the total size in bytes of the cache.
   * @exception InvalidCacheDimensionException if invalid cache size or configuration is given.
   */
  public void config(int cacheSize) throws InvalidCacheDimensionException {
    config(cacheSize, 0);
  }


  /**
   * Config code block.
   *
   * @param cacheSize the total size in bytes of the cache.
   * @param cacheBlockSize the size in bytes of each block (optional).
   * @exception InvalidCacheDimensionException if invalid cache size or configuration is given.
   */
  public void config(int cacheSize, int cacheBlockSize) throws InvalidCacheDimensionException {
    config(cacheSize, cacheBlockSize, 0, 0);
  }


  /**
   * Config code block.
   *
   * @param cacheSize the total size in bytes of the cache.
   * @param cacheBlockSize the size in bytes of each block (optional).
   * @param maxCacheEntries the number of entries the cache can hold (optional).
   * @param maxCacheDataSize the maximum size in bytes of a data file (optional).
   * @exception InvalidCacheDimensionException if invalid cache size or configuration is given.
   */
  public void config(int cacheSize, int cacheBlockSize, int maxCacheEntries, int maxCacheDataSize) throws InvalidCacheDimensionException {
    // The backend and the lists are dropped before rebuilding, so all cached data is lost on
    // reconfiguration.
    reset();
    initialize(cacheSize, cacheBlockSize, maxCacheEntries, maxCacheDataSize);
  }


  /**
   * This method will add the data specified into the cache, evicting and adding as
   * necessary.  Will also throw out the existing data in the cache with the same url.
   *
   * @param url the URI that this object maps to.
   * @param inData the CacheData object to add to the cache.
   * @param newExpiration the expiration in milliseconds for this data object.
   * @param returnOld if true, then will return the old data in the cache over-written.
   * @return a CacheData object
   */
  public CacheData set(String url, CacheData inData, long newExpiration, boolean returnOld) {
    CacheData oldData = null;
    if (url == null) {
      return oldData;
    }

    // Any existing entry for the url is unlinked and its blocks freed before the new data is
    // stored, so a url never has two entries.
    CacheEntry entry = findEntry(url, true);
    if (entry != null) {
      // the url exists in our cache, remove it.
      if (returnOld) {
        // The old data must be read before releaseBlocks, because freed blocks can be handed to
        // the new entry and overwritten.
        oldData = readEntryData(entry);
      }
      releaseBlocks(entry);
    }

    // Empty data, data larger than maxCacheDataSize, and null data leave the url removed and
    // nothing stored.
    if (inData != null && inData.getSize() > 0 && inData.getSize() <= maxCacheDataSize) {
      // Eviction runs before createEntry because createEntry pops blocks from the free list
      // without checking that enough remain.
      evictForData(inData, false);
      entry = createEntry(url, inData, newExpiration);
      storeEntry(entry);
    }
    return oldData;
  }


  /**
   * This method will add the data specified into the cache, evicting and adding as
   * necessary.  Will also throw out the existing data in the cache with the same url.
   *
   * @param url the URI that this object maps to.
   * @param inData the CacheData object to add to the cache.
   * @param newExpiration the expiration in milliseconds for this data object.
   * @return a Stack of CacheDataTransfer objects for the evicted entries, or null
   */
  public Stack setAndReturnEvictions(String url, CacheData inData, long newExpiration) {
    Stack evictions = null;
    if (url == null) {
      return evictions;
    }

    CacheEntry entry = findEntry(url, true);
    if (entry != null) {
      // the url exists in our cache, remove it.
      releaseBlocks(entry);
    }

    if (inData != null && inData.getSize() > 0 && inData.getSize() <= maxCacheDataSize) {
      // Returns a stack of evicted entries that had not expired, or null when none of them were
      // collected.
      evictions = evictForData(inData, true);
      entry = createEntry(url, inData, newExpiration);
      storeEntry(entry);
    }
    return evictions;
  }


  /**
   * This method will find a cache entry and return its data, or null if it does not
   * exist.
   *
   * @param url the URI that this object maps to.
   * @param peek if false, the access is recorded on the entry.
   * @return a CacheData object or null if none was found.
   */
  public CacheData get(String url, boolean peek) {
    CacheData outData = null;
    if (url == null) {
      return outData;
    }

    CacheEntry entry = findEntry(url, false);
    if (entry != null) {
      // we found an existing entry
      if (!peek) {
        // you want to set access bit
        entry.recordAccess();
      }
      outData = readEntryData(entry);
    }
    return outData;
  }


  /**
   * This method will find a cache entry and remove it from the cache, returning
   * the data that was in it.
   *
   * @param url the URI that this object maps to.
   * @param returnData if true, then return the data that was removed, otherwise return null.
   * @return a CacheData object (if returnData is set).
   */
  public CacheData remove(String url, boolean returnData) {
    // Removal is a set with null data: the entry is freed and nothing new is stored.
    return set(url, null, 0, returnData);
  }



  /**
   * This method will add a CacheDataTransfer object into the cache.  The point
   * of this method is to be able to transfer items from a persisting cache into
   * another cache.
   *
   * @param transferObject a CacheDataTransfer object to add.
   */
  public void setCacheDataTransfer(CacheDataTransfer transferObject) {

    if (transferObject == null) {
      return;
    }


    String url = transferObject.getUrl();
    int type = transferObject.getType();
    long expiration = transferObject.getExpiration();
    byte[] data = transferObject.getData();

    // If the data cannot be rebuilt, inData stays null and the url is only removed from this
    // cache.
    CacheData inData = null;
    try {
      // re-create a cache data object from the data packet collected from
      // the old persistant cache
      inData = new CacheData(data, type);
    } catch (InvalidCacheDataException e) {
    }

    CacheEntry entry = findEntry(url, true);
    if (entry != null) {
      // the url exists in our cache, remove it.
      releaseBlocks(entry);
    }

    if (inData != null && inData.getSize() > 0 && inData.getSize() <= maxCacheDataSize) {
      evictForData(inData, false);
      entry = createEntry(url, inData, expiration);
      storeEntry(entry);
    }

  }


  /**
   * This method returns a cache data packet that has all the stored info in it that
   * one would need to re-create the cache entry later.  The entry is removed from
   * this cache.
   *
   * @param url the URI that this object maps to.
   * @return a CacheDataTransfer object that has all the data needed to re-create
   * an entry in any other cache, null if not found.
   */
  public CacheDataTransfer getCacheDataTransfer(String url) {

    CacheDataTransfer transferObject = null;

    if (url == null) {
      return transferObject;
    }


    // The entry is unlinked during the lookup, so a transfer moves the url out of this cache
    // rather than copying it.
    CacheEntry entry = findEntry(url, true);
    if (entry != null) {
      // we found an existing entry
      transferObject = new CacheDataTransfer(entry, readEntryData(entry));
      // we have to remove it from the cache.
      releaseBlocks(entry);
    }
    return transferObject;
  }



  /**
   * This method searches through the cache and will flush any objects that are expired.
   *
   * @param currentDate the seed time in milliseconds (not used, entries decide themselves whether they are expired).
   */
  public void clear(long currentDate) {

    // currentDate is ignored; each entry decides for itself whether it has expired.
    int entryNum = cacheEntryList.length;

    for (int i = 0; i < entryNum; i++) {
      CacheEntry entry = cacheEntryList[i];

      boolean expired = false;
      if (entry != null) {
        if (entry.isExpired()) {
          expired = true;
        }
      }

      if (expired) {
        // we found an existing entry
        releaseBlocks(entry);
        cacheEntryList[i] = null;
      }
    }
  }


  /**
   * Returns the size of the cache
   *
   * @return an int - representing bytes.
   */
  public int getCacheSize() {
    return cacheSize;
  }


  /**
   * Returns the size of the block the cache uses
   *
   * @return an int - representing bytes.
   */
  public int getCacheBlockSize() {
    return cacheBlockSize;
  }


  /**
   * Returns the number of entries this cache can hold
   *
   * @return an int
   */
  public int getMaxCacheEntries() {
    return maxCacheEntries;
  }


  /**
   * Returns the max data size of entry in this cache.
   *
   * @return an int
   */
  public int getMaxCacheDataSize() {
    return maxCacheDataSize;
  }


  /**
   * Abstract method allows subclasses of a GenericCache to release remaining
   * reserved resources during the finalization process.
   *
   */
  public abstract void close();


  /**
   * Static method allows subclasses to release any options the architecture may
   * not need to create that still hold objects alive after usage.  The idea
   * behind this method is to allow all Cache based implementations to release collected
   * resources that can only be freed directly and not naturally by the garbage
   * collector thread.
   *
   */
  public static void closeAll() {

  }


  /**
   * Subclasses will implement this method for storage initialization.
   *
   * @exception InvalidCacheDimensionException if invalid cache size is given.
   */
  protected abstract void initBackend() throws InvalidCacheDimensionException;


  /**
   * Backend storage release method, subclasses would implement this to free
   * up any resources reserved in their storage mechanism.
   */
  protected abstract void releaseBackend();


  /**
   * Abstract method for representing the size and attributes of the cache as a string
   *
   * @return a String
   */
  protected abstract String describeStorage();


  /**
   * Reads the contents of the block specified into the data array provided.  You
   * MUST make sure that the data array given can hold amount bytes.
   *
   * @param blockNum the integer block ID that represents the block we're reading from.
   * @param inData the data array to populate with this method.
   * @param dataIndex the index inside the inData byte array to place the data contents into.
   * @param amount the amount of bytes to install into the array at dataIndex
   */
  protected abstract void readBlock(Integer blockNum, byte[] inData, int dataIndex, int amount);


  /**
   * Writes the contents of the block specified from the data array provided.
   *
   * @param blockNum the integer block ID that represents the block we're writing to.
   * @param outData the data array to write.
   * @param dataIndex the index inside the outData byte array to take the data contents from.
   * @param amount the amount of bytes to write from the outData byte array.
   */
  protected abstract void writeBlock(Integer blockNum, byte[] outData, int dataIndex, int amount);


  /**
   * This code block is responsible for initializing a cache object.
   *
   * <i>Note that one can manually configure the cache to his specifications, or can
   * let this constructor decide what is best (just set the parameters to 0).</i>
   *
   * @param cacheSize the total size in bytes of the cache.
   * @param cacheBlockSize the size in bytes of each block.
   * @param maxCacheEntries the number of entries the cache can hold
   * @param maxCacheDataSize the maximum size in bytes of a data file
   * @exception InvalidCacheDimensionException if invalid cache size or configuration is given.
   */
  private void initialize(int cacheSize, int cacheBlockSize, int maxCacheEntries, int maxCacheDataSize) throws InvalidCacheDimensionException {

    // Works on local copies; the fields are assigned only after every adjustment, near the end of
    // this method.
    int blockSize = cacheBlockSize;
    int blockCount = cacheSize;
    int maxDataSize = maxCacheDataSize;
    int maxEntries = maxCacheEntries;

    if (cacheSize <= 0) {
      throw new InvalidCacheDimensionException("invalid cache size");
    }

    // A block size of zero or less defaults to one byte, before the cap on the number of blocks
    // enlarges it.
    if (blockSize <= 0) {
      blockSize = 1;
    }


    if (blockSize > cacheSize) {
      blockSize = cacheSize;
    }


    // Example: a cacheSize of 100000 with a block size of 1 gives 100000 blocks, which is capped
    // to 512 blocks of 100000 / 512 = 195 bytes each.
    blockCount = cacheSize / blockSize;

    if (blockCount > MAX_CACHE_BLOCKS) {
      // we grow the cache block size to get to the required number of max blocks
      blockCount = MAX_CACHE_BLOCKS;
      blockSize = cacheSize / blockCount;
    }

    // The size is shrunk to whole blocks, so the example above gives 512 * 195 = 99840 bytes.
    cacheSize = blockCount * blockSize;

    if (maxEntries <= 0) {
      maxEntries = blockCount;
    }
    // Each entry uses at least one block, so more entries than blocks could never all be filled.
    if (maxEntries > blockCount) {
      // don't allow any more entries than blocks
      maxEntries = blockCount;
    }


    if (maxDataSize <= 0) {
      // we divide the cache size by 16 to auto-configure the max data
      // size in a cache.  This should prevent any one object from taking up
      // the bulk of the cache.
      maxDataSize = cacheSize / 16;

      if (maxDataSize <= blockSize) {
        maxDataSize = blockSize;
      }
    }

    // round the max data size up to a whole number of blocks
    maxDataSize = (((maxDataSize - 1) / blockSize) + 1) * blockSize;
    // no data larger than the whole cache can be stored, so a larger maximum is cut to the cache size
    if (maxDataSize > cacheSize) {
      maxDataSize = cacheSize;
    }


    this.cacheSize = cacheSize;
    this.cacheBlockSize = blockSize;
    this.maxCacheEntries = maxEntries;
    this.maxCacheDataSize = maxDataSize;


    cacheEntryList = new CacheEntry[this.maxCacheEntries];


    // initialize our cache blocks
    freeList = new Stack();
    // Block numbers are 0 to blockCount - 1; initBackend runs last, when the sizes are
    // already set.
    for (int i = 0; i < blockCount; i++) {
      freeList.push(new Integer(i));
    }
    initBackend();
  }


  /**
   * This code block is responsible for resetting a cache.
   * It should be re-configured, not re-initialized.
   *
   */
  private void reset() {
    releaseBackend();
    // Only the free list is emptied; the blocks held by entries are dropped together with
    // cacheEntryList.
    while (!freeList.empty()) {
      freeList.pop();
    }
    freeList = null;

    cacheEntryList = null;

  }


  /**
   * Find the entry for a given url and remove it from cacheEntryList if
   * the 'remove' flag is specified. Returns null if no matching url is
   * found.
   *
   */
  private CacheEntry findEntry(String url, boolean remove) {

    if (url == null) {
      return null;
    }

    int entryNum = cacheEntryList.length;

    for (int i = 0; i < entryNum; i++) {
      CacheEntry entry = cacheEntryList[i];
      boolean found = false;

      if (entry != null) {
        if (url.equals(entry.getUrl())) {
          found = true;
        }
      }


      if (found) {
        // we found an existing entry
        if (remove) {
          // Clearing the slot does not free the entry's blocks; the caller must release them.
          cacheEntryList[i] = null;
        }
        return entry;
      }
    }
    return null;
  }


  /**
   * Extract a cache entry as a data object.
   *
   */
  private CacheData readEntryData(CacheEntry entry) {

    if (entry == null) {
      return null;
    }

    int dataSize = entry.getSize();
    int dataType = entry.getType();
    Integer[] blockNumList = entry.getBlockNumList();


    // The array holds exactly the stored size, so the last block is read only for the bytes that
    // remain.
    byte[] byteList = new byte[dataSize];

    // Read each block from the storage to extract the data piece by piece
    int blockCount = blockNumList.length;

    for (int i = 0; i < blockCount - 1; i++) {
      readBlock(blockNumList[i], byteList, i * cacheBlockSize, cacheBlockSize);
    }
    // Example: 500 bytes in 195-byte blocks take three blocks, with 500 - 390 = 110 bytes read
    // from the last.
    readBlock(blockNumList[blockCount - 1], byteList, (blockCount - 1) * cacheBlockSize, dataSize - ((blockCount - 1) * cacheBlockSize) );


    CacheData outData = null;
    try {
      // Create a data object from our byte array and our data type
      outData = new CacheData(byteList, dataType);
    } catch (InvalidCacheDataException e) {
    }
    return outData;
  }


  /**
   * Creates a cache entry for a given data object.
   *
   * @param url the URI that this object maps to.
   * @param inData the CacheData object to encode.
   * @param newExpiration the expiration in milliseconds for this data object.
   * @return a cache entry object
   */
  private CacheEntry createEntry(String url, CacheData inData, long newExpiration) {

    if (url == null || inData == null) {
      return null;
    }

    CacheEntry entry = null;

    byte[] byteList = inData.getData();
    int dataType = inData.getType();
    int byteListSize = byteList.length;

    // Make sure we are not trying to create a cache entry that would be
    // bigger than our max cache data size.  This should be handled in
    // the actual data caching method.
    if (byteListSize > 0 && byteListSize <= maxCacheDataSize) {

      // Find out how many blocks we need for this URL data
      int blocksNeeded = ((byteListSize - 1) / cacheBlockSize) + 1;

      // Obtain enough blocks from the free list to hold the data
      Integer[] blockNumList = new Integer[blocksNeeded];

      for (int i = 0; i < blocksNeeded; i++) {

        // Assumes evictForData has already freed enough blocks; an empty Stack would throw
        // EmptyStackException here.
        blockNumList[i] = (Integer) freeList.pop();

      }


      // Write each block to the storage piece by piece
      for (int i = 0; i < blocksNeeded - 1; i++) {
        writeBlock(blockNumList[i], byteList, i * cacheBlockSize, cacheBlockSize);
      }
      writeBlock(blockNumList[blocksNeeded - 1], byteList, (blocksNeeded - 1) * cacheBlockSize, byteListSize - ((blocksNeeded - 1) * cacheBlockSize) );

      entry = new CacheEntry(url, byteListSize, dataType, newExpiration, blockNumList);
    }
    return entry;
  }


  /**
   * Store an entry by placing it in the first free slot of the
   * cacheEntryList.
   *
   * @param entry the CacheEntry to store.
   */
  private void storeEntry(CacheEntry entry) {

    if (entry == null) {
      return;
    }

    int listNum = cacheEntryList.length;

    for (int i = 0; i < listNum; i++) {
      boolean found = false;
      if (cacheEntryList[i] == null) {
        found = true;
      }

      if (found) {
        cacheEntryList[i] = entry;
        break;
      }
    }
    // the entry is dropped if the cache is full of entries.
  }


  /**
   * Release the blocks being used by a CacheEntry back onto the free list.
   *
   * @param entry the CacheEntry to free.
   */
  private void releaseBlocks(CacheEntry entry) {

    if (entry == null) {
      return;
    }

    // Place each block contained within the cache entry onto the free list
    Integer[] blockNumList = entry.getBlockNumList();

    // Does not clear the entry's slot; callers null out the list slot themselves.
    for (Integer item : blockNumList) {
      freeList.push(item);
    }

  }


  /**
   * Free every entry in the cache if needed until enough entries have been freed
   * to store the given CacheData object.
   *
   * @param inData the CacheData object to store.
   * @param returnEvicts not used; evicted entries that are not expired are always collected.
   * @return a Stack of CacheDataTransfer objects, or null if nothing was collected
   */
  private Stack evictForData(CacheData inData, boolean returnEvicts) {

    if (inData == null) {
      return null;
    }

    Stack evictions = new Stack();
    // This uses the length of the data array, not getSize, to work out how many blocks are needed.
    int byteListSize = inData.getData().length;

    if (byteListSize > 0 && byteListSize <= maxCacheDataSize) {

      // Find out how many blocks we need for this URL data
      int blocksNeeded = ((byteListSize - 1) / cacheBlockSize) + 1;

      // I will only need to evict a cache entry if there are not enough
      // empty blocks in my free list, or there are no empty spots in my
      // cache entry list.

      boolean allSlotsTaken = true;
      boolean needToEvict = false;
      int checkLength = cacheEntryList.length;

      // needToEvict is set only when every slot is full, so that the new entry gets a slot.
      for (int i = 0; i < checkLength; i++) {
        if(cacheEntryList[i] == null)
          allSlotsTaken = false;
      }

      if (allSlotsTaken)
        needToEvict = true;

      // Free least recently used cache elements until our new data will fit.
      while ((blocksNeeded > freeList.size()) || needToEvict) {
        
        needToEvict = false; // reset the flag

        // We need to make some understanding of least recently used.  This
        // will require some type of iteration.  Completely inefficient.

        CacheEntry leastEntry = null;  // pointer to least recently used entry
        long leastAccess = 0;

        int cacheLength = cacheEntryList.length;

        int evictIndex = -1;

        // Find least recently used element in cacheEntryList.
        for (int entryNum = 0; entryNum < cacheLength; entryNum++) {
          CacheEntry compareSlot = cacheEntryList[entryNum];

          if(compareSlot != null)
            if(leastEntry == null || compareSlot.getLastAccessed() < leastAccess) {
              leastEntry = compareSlot;
              leastAccess = compareSlot.getLastAccessed();
              evictIndex = entryNum;
            }

        }

        // Expired entries are dropped without being collected; only live entries are passed back
        // to the caller as transfers.
        if (!leastEntry.isExpired()) {

          // write this data to a cache transfer object and push
          // on a stack to shuffle back to the caller.

          evictions.push(new CacheDataTransfer(leastEntry, readEntryData(leastEntry)));
        }

            
        // Re-capture all the blocks in the cache allocated to a cache entry
        releaseBlocks(leastEntry);
        cacheEntryList[evictIndex] = null;

      }
    }

    // An empty result is turned into null, so callers must check for null rather than for an empty
    // stack.
    if (evictions.empty()) {
      evictions = null;
    }
    return evictions;
  }


  public String toString() {
    StringBuffer sb = new StringBuffer();

    sb.append("cache_size_ = ").append(cacheSize).append("\n");
    sb.append("cache_block_size_ = ").append(cacheBlockSize).append("\n");
    sb.append("max_cache_entries_ = ").append(maxCacheEntries).append("\n");
    sb.append("max_cache_data_size_ = ").append(maxCacheDataSize).append("\n");
    for (int i = 0; i < cacheEntryList.length; i++) {
      sb.append("cache_entry_list_[").append(i).append("] = \n");
      if (cacheEntryList[i] != null) {
        sb.append(cacheEntryList[i]);
      } else {
        sb.append("empty\n");
      }
    }

    sb.append("free_list_.size() = ").append(freeList.size()).append("\n");

    sb.append(describeStorage());

    return sb.toString();
  }

}
