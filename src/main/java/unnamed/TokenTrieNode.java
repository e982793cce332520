/*
 * Stores the dictionary trie for TokenCodec. A node either branches through its children table or,
 * with position set and no children, stands for the rest of one token, matched by comparing
 * characters of that token's text starting at position. tokenIndex marks the token ending at a
 * branching node, or the token whose text a leaf follows. TokenCodec reaches the private members
 * only through the static forwarding methods.
 */
package unnamed;

// Trie node whose children sit in a prime-sized hash table chained through next
public final class TokenTrieNode {
    private char symbol;

    private int tokenIndex = -1;

    private int position = -1;

    private TokenTrieNode next;

    private TokenTrieNode[] buckets;

    private int bucketCount;

    private TokenTrieNode() {
    }

    /**
     * Returns whether c extends the match and moves the codec's state: a child step sets current
     * and clears matchedIndex, while a leaf step only raises matchedIndex.
     */
    private boolean advanceWith(TokenCodec codec, char c) {
        boolean advanced = false;

        if (buckets == null) {
            if (position == -1) {
                advanced = false;
            } else {
                int matched = TokenCodec.getMatchedIndex(codec);
                // Once matchedIndex is at the token's last character, the token is complete and no
                // further character can be taken.
                if (matched >= TokenCodec.getTokens()[tokenIndex].length() - 1) {
                    advanced = false;
                } else {
                    // On the first step into the leaf, matchedIndex is -1 and comparison starts at
                    // position. For example, the leaf reached by 'T' for "Trash" has position 1,
                    // so the next character must be 'r'.
                    int nextIndex = matched == -1 ? position : matched + 1;
                    if (TokenCodec.getTokens()[tokenIndex].charAt(nextIndex) == c) {
                        TokenCodec.setMatchedIndex(codec, nextIndex);
                        advanced = true;
                    } else {
                        advanced = false;
                    }
                }
            }
        } else {
            TokenTrieNode child = findChild(c);
            if (child != null) {
                TokenCodec.setCurrent(codec, child);
                TokenCodec.setMatchedIndex(codec, -1);
                advanced = true;
            } else {
                advanced = false;
            }
        }

        return advanced;
    }

    private TokenTrieNode getOrAddChild(char c, int tokenIdx, int depth) {
        // Reuses an existing child with the same symbol, so shared prefixes share nodes.
        TokenTrieNode child = buckets == null ? null : findChild(c);

        if (child == null) {
            child = new TokenTrieNode();
            child.symbol = c;
            child.tokenIndex = tokenIdx;

            if (buckets == null) {
                // nodes near the root get larger tables
                int size = 16 / (1 << depth);
                if (size < 2) {
                    size = 2;
                }
                initBuckets(size);
            }

            addChild(c, child);
        } else if (child.tokenIndex == -1 && tokenIdx != -1) {
            child.tokenIndex = tokenIdx;
        }

        return child;
    }

    private void setToken(int pos, int tokenIdx) {
        this.tokenIndex = tokenIdx;
        this.position = pos;
    }

    private void initBuckets(int size) {
        // Rounds the size up to an odd prime: 16 at depth 0 gives 17 buckets, 8 gives 11, 4 gives
        // 5, and 2 gives 3.
        bucketCount = size | 1;
        while (!isPrime(bucketCount)) {
            bucketCount += 2;
        }
        buckets = new TokenTrieNode[bucketCount];
    }

    private TokenTrieNode findChild(char c) {
        int index = bucketIndex(c);
        TokenTrieNode node = buckets[index];

        while (node != null) {
            if (node.symbol == c) {
                return node;
            }
            node = node.next;
        }

        return null;
    }

    /**
     * New children go to the head of their bucket's chain.
     */
    private void addChild(char c, TokenTrieNode child) {
        int index = bucketIndex(c);
        child.next = buckets[index];
        buckets[index] = child;
    }

    /**
     * Trial division by odd divisors up to the square root; even numbers return false.
     */
    private static boolean isPrime(int n) {
        if ((n & 1) == 0) {
            return false;
        }

        int divisor = 3;

        while (divisor * divisor <= n) {
            if (n % divisor == 0) {
                return false;
            }
            divisor += 2;
        }

        return true;
    }

    private int bucketIndex(char c) {
        int index = c % bucketCount;
        if (index < 0) {
            index = 0 - index;
        }
        return index;
    }

    public static int getTokenIndex(TokenTrieNode node) {
        return node.tokenIndex;
    }

    public static int getPosition(TokenTrieNode node) {
        return node.position;
    }

    public static boolean advanceNode(TokenTrieNode node, TokenCodec codec, char c) {
        return node.advanceWith(codec, c);
    }

    /**
     * The argument is ignored; this creates an empty node.
     */
    public TokenTrieNode(TrieNodeAccess unused) {
        this();
    }

    public static void setTokenOf(TokenTrieNode node, int pos, int tokenIdx) {
        node.setToken(pos, tokenIdx);
    }

    public static TokenTrieNode[] getBuckets(TokenTrieNode node) {
        return node.buckets;
    }

    public static TokenTrieNode findChildOf(TokenTrieNode node, char c) {
        return node.findChild(c);
    }

    public static TokenTrieNode getOrAddChildOf(TokenTrieNode node, char c, int tokenIdx, int depth) {
        return node.getOrAddChild(c, tokenIdx, depth);
    }
}
