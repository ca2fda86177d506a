package javax.microedition.storage;

/**
 * Empty type accepted as the comparator argument of RecordStore.enumerate.
 */
public class StorageHelper {}
