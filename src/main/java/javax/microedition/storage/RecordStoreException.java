package javax.microedition.storage;

/**
 * Checked store error, catchable as StorageException or as this specific type.
 */
public class RecordStoreException extends StorageException{}
