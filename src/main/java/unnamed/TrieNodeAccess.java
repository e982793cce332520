package unnamed;

/**
 * Access to the token trie a TokenTrieNode belongs to; the codec builds its nodes without one.
 */
public interface TrieNodeAccess {
}
