package javax.microedition.storage;

/**
 * Checked StorageException subtype with no state or extra behaviour.
 */
public class StoreNotFoundException extends StorageException{}
