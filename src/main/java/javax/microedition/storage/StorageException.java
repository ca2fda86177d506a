package javax.microedition.storage;

/**
 * Base checked exception that the other store exceptions in this package extend.
 */
public class StorageException extends java.lang.Exception{}
