package javax.microedition.storage;

/**
 * StorageException subtype told apart only by its type, with no state.
 */
public class StoreReadException extends StorageException{}
