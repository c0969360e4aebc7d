package store;

/**
 * Store type that ActivityList declares a field of; it has no members of its own.
 */
public class DataStore {
}
