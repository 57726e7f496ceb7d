package ua.dravotor.server;

/** The realm's store: accounts, their sessions and kingdoms. */
final class RealmStore {
    /** What one turn returns, the kingdom's new bytes (null when nothing needs writing) and its castle level. */
    record Change<T>(T value, byte[] bytes, int level) {}
}
