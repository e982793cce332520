/*
 * Compresses text by replacing each occurrence of a fixed dictionary string with its two-byte
 * index and packing everything else as length-prefixed UTF-8 runs; decode expands such data back.
 * The dictionary is loaded into a trie of TokenTrieNode objects once per instance. encode walks
 * the trie greedily, one character at a time, through advance and findLongestToken, while the trie
 * nodes move the codec's current node and matchedIndex through the static setters. That position
 * state belongs to the instance and is reset after every attempt, so encode calls on one instance
 * must not overlap.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class TokenCodec {

    private final TokenTrieNode root;

    /**
     * Trie node reached by the characters matched so far in the current attempt; reset to root
     * before each new attempt.
     */
    private TokenTrieNode current;

    /**
     * Is -1 while current was entered by a trie edge; otherwise it is the index, in the text of
     * current's token, of the last character matched past that node.
     */
    private int matchedIndex = -1;

    // Dictionary of frequent SyncML fragments; a match is written as its index instead of the text
    private static final String[] tokens = {
        "user\">Inbox", "user\">", "trash", "service\">", "sent", "oz+xml</Type></Meta><Item", "other", "essage><Header/", "essage seen=\"", "essage", "e></Header><Content><ContentData currentsize=\"", "draft", "devinf+xml</Type><Data><Devinf xmlns=\"syncml:devinf\"><DevID>", "ailbox><MailboxName Type=\"", "Trash", "Status", "Results", "Replace", "MSISDN:", "Item", "Draft", "Delete", "Date>", "Data><OzMail xmlns=\"syncml:ozmail\"><Message", "><Target><LocURI>", "><Source><LocURI>", "><Recipient address=\"", "><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-", "><Header><Subject>", "><Header seen=\"false\"/", "><Get", "><CmdID>", "><Attachment name=\"", "></Target><TargetParent><LocURI>", "></Target><Source><LocURI>", "></Target></Item></Get", "></Target><", "></SyncBody></SyncML>", "></OzMail></Data></Item><", "></Message></OzMail></Data></Item><Item><Source><LocURI>", "></Message", "<SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>", "<?xml version='1.0' encoding='UTF-8'?>", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "</TargetRef", "</Subject><From address=\"", "</Siz", "</SessionID><MsgID>", "</Recipient></To><Date>", "</PropParam><PropParam name=\"maxsize\">", "</PropParam", "</MsgRef><CmdRef>", "</MsgRef><Cmd>SyncHdr</Cmd><Data>200</Data></Status><", "</MsgID", "</MimeType><Encoding>base64</Encoding></Attachment", "</MailboxName><Properties function=\"", "</LocURI><LocName>", "</LocURI><Filter><Record><Item><Data><OzMail xmlns=\"syncml:ozmail\"><PropParam name=\"mode\">relative</PropParam><PropParam name=\"direction\">next</PropParam", "</LocURI><Filter><Field><Item><Data><OzMail xmlns=\"syncml:ozmail\"><PropParam name=\"all\"/><PropParam name=\"offset\">", "</LocURI></TargetParent><", "</LocURI></Source><Data><OzMail xmlns=\"syncml:ozmail\"><M", "</LocURI></Source><Cred><Meta><Type xmlns=\"syncml:metinf\">syncml:auth-basic</Type></Meta><Data>", "</LocURI></Source></SyncHdr><SyncBody><Status><CmdID>", "</LocURI", "</LocName", "</From><To count=\"", "</From><", "</DevID></Devinf></Data></Meta></SyncHdr><SyncBody><", "</Date><Size>", "</Date></Header", "</Data></Status", "</Data></Cred", "</Dat", "</ContentData></Content></Message", "</CmdRef><TargetRef>", "</CmdRef><Data>", "</CmdRef", "</CmdID><MsgRef>", "</CmdID", "/Record></Filter", "/Put", "/Item></Get", "/Item></Delete", "/Field></Filter", "\"><MimeType>", "\"/><To count=\"", "\"/></To><Date>", "\"/></To><Cc count=\"", "\"/></Mailbox", "\"/></Cc><Date>", "\" totalsize=\"", "\" size=\"", "\" offset=\"", "\" id=\"",
        "\" attachment=\""
    };

    public TokenCodec() {
        root = buildTrie();
        current = root;
    }

    // Output: two header bytes, then shorts; a value above 1000 is followed by that many
    // minus 1000 UTF-8 bytes of literal text, any other value is a token index
    public final byte[] encode(String text, int offset) {
        Runtime.getRuntime().freeMemory();

        char[] chars = text.toCharArray();

        int length = chars.length;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        // Holds characters not yet written: literal text plus the characters of the match in
        // progress, which are dropped again when a token is written.
        char[] buffer = new char[length];
        int bufferLen = 0;

        // Index of the longest token completed so far in the current attempt; a deeper trie node
        // means a longer prefix, so each new find replaces it.
        int nodeToken = -1;

        int matchedLen = 0;
        int pos = 0;
        boolean isEnd = false;

        try {
            // Reserves offset zero bytes at the front of the output. decode reads exactly two
            // header bytes, so that prefix must be removed before decoding.
            if (offset > 0) {
                byte[] fill = new byte[offset];
                baos.write(fill);
            }

            dos.writeByte(1);
            dos.writeByte(0);

            char ch = 0;

            while (true) {
                if (pos > length) {
                    break;
                }

                // The loop runs once with pos equal to length, so that a match still open at the
                // end of the text is resolved or flushed.
                isEnd = pos == length;
                if (!isEnd) {
                    ch = chars[pos];
                }

                boolean advanced = false;
                if (!isEnd) {
                    advanced = advance(ch);
                }

                if (!isEnd && advanced) {
                    int longest = findLongestToken();
                    if (longest != -1) {
                        nodeToken = longest;
                    }
                    buffer[bufferLen++] = ch;
                    matchedLen++;
                    pos++;
                    continue;
                }

                // Rewinds to just after the token and emits any pending literal first. For input
                // "Trash!", the five letters complete token 14 and '!' fails; matchedLen 5 minus
                // token length 5 leaves pos at 5, the buffer loses those letters, and short 14 is
                // written. '!' then goes out as run length 1001 followed by its byte.
                if (nodeToken != -1) {
                    bufferLen -= matchedLen;
                    pos -= matchedLen - tokens[nodeToken].length();
                    if (bufferLen > 0) {
                        String s = String.valueOf(buffer, 0, bufferLen);
                        byte[] bytes = s.getBytes("UTF-8");
                        writeLiteral(dos, bytes);
                        bufferLen = 0;
                    }
                    dos.writeShort(nodeToken);
                    nodeToken = -1;
                } else {
                    // No token was found in this attempt. With nothing matched, the character
                    // becomes literal. After a longer failed match, only its first character stays
                    // literal and pos returns to the character after it to start again. At the end
                    // of the text, a partial match stays whole in the buffer.
                    if (!isEnd) {
                        if (matchedLen == 0) {
                            buffer[bufferLen++] = ch;
                        } else if (matchedLen > 1) {
                            // no token matched: step back and retry from the next character
                            pos -= matchedLen - 1;
                            bufferLen -= matchedLen - 1;
                        }
                    }
                }

                // Every outcome clears the trie position, so the next attempt starts at the root.
                this.current = root;
                matchedIndex = -1;

                // After an attempt that consumed characters, the character at pos has not yet been
                // tried from the root, so pos is not advanced.
                if (matchedLen > 0) {
                    matchedLen = 0;
                    continue;
                }

                pos++;
            }

            // Flushes literal text left after the last token.
            if (bufferLen > 0) {
                String s = String.valueOf(buffer, 0, bufferLen);
                byte[] bytes = s.getBytes("UTF-8");
                writeLiteral(dos, bytes);
            }
        } catch (Exception e) {
            // On any failure the whole text goes out as literal runs after the reserved bytes and
            // the header.
            try {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                baos.write(new byte[offset > 0 ? offset : 0]);
                dos.writeByte(1);
                dos.writeByte(0);
                byte[] raw = text.getBytes("UTF-8");
                writeLiteral(dos, raw);
            } catch (IOException ioe) {
            }
        } finally {
            // Leaves the instance at the root whether encoding succeeded or fell back.
            this.current = root;
            matchedIndex = -1;
        }

        return baos.toByteArray();
    }

    /**
     * Writes bytes as literal runs of at most 31767 bytes, so that each length plus 1000 fits the
     * short; a run ends on a character boundary, as decode turns each run into text on its own.
     */
    private static void writeLiteral(DataOutputStream dos, byte[] bytes) throws IOException {
        // An empty array writes no run at all.
        for (int start = 0, end; start < bytes.length; start = end) {
            end = Math.min(bytes.length, start + 31767);
            // Bytes of the form 10xxxxxx continue a UTF-8 sequence; end steps back until it sits
            // on a lead byte, so the split character starts the next run.
            while (end < bytes.length && (bytes[end] & 0xC0) == 0x80) {
                end--;
            }
            dos.writeShort(end - start + 1000);
            dos.write(bytes, start, end - start);
        }
    }

    public static String decode(byte[] data) {
        StringBuffer sb = new StringBuffer();
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        try {
            // Skips the two header bytes written by encode.
            dis.readByte();
            dis.readByte();

            // The loop ends only through an exception: EOFException at the end of the data, or any
            // other error. Either way, the text decoded so far is returned.
            while (true) {
                short s = dis.readShort();

                // readShort is signed; values from 1001 to 32767 announce a literal of s minus
                // 1000 bytes, and any other value is used directly as a token index.
                if (s > 1000) {
                    byte[] b = new byte[s - 1000];
                    dis.readFully(b);
                    String decoded = StringUtil.fromBytes(b, 0, b.length);
                    sb.append(decoded);
                } else {
                    sb.append(tokens[s]);
                }
            }
        } catch (EOFException eof) {
        } catch (Exception ex) {
        }

        return sb.toString();
    }

    /**
     * A node without a token yields -1. An ordinary node with a token holds the last character of
     * that token, so the token counts at once. A node whose rest comes from token text counts only
     * once matchedIndex has reached that token's final character.
     */
    private int findLongestToken() {
        int result = -1;
        if (TokenTrieNode.getTokenIndex(current) == -1) {
            result = -1;
        } else {
            int pos = TokenTrieNode.getPosition(current);
            if (pos == -1) {
                result = TokenTrieNode.getTokenIndex(current);
            } else if (matchedIndex == tokens[TokenTrieNode.getTokenIndex(current)].length() - 1) {
                result = TokenTrieNode.getTokenIndex(current);
            }
        }
        return result;
    }

    private boolean advance(char c) {
        return TokenTrieNode.advanceNode(current, this, c);
    }

    /**
     * Inserts the tokens in array order, looking one word ahead. Nodes are created for each
     * character while the word agrees with the next word or follows an existing child. At the
     * first character where neither holds, one child is created and the following position is
     * stored on it by setTokenOf, so no further nodes are built for that word. A word's last
     * character, when created through getOrAddChild, carries the word's index.
     */
    private static TokenTrieNode buildTrie() {
        TokenTrieNode root = new TokenTrieNode(null);

        int totalTokens = tokens.length;

        for (int i = 0; i < totalTokens; i++) {
            String word = tokens[i];
            String nextWord = i == totalTokens - 1 ? null : tokens[i + 1];

            int wordLen = word.length();
            int nextLen = nextWord == null ? -1 : nextWord.length();

            boolean diverged = false;
            TokenTrieNode node = root;

            for (int pos = 0; pos < wordLen; pos++) {
                char c = word.charAt(pos);

                if (diverged) {
                    // the rest of the word is matched against the token text from this position
                    TokenTrieNode.setTokenOf(node, pos, i);
                    break;
                }

                if (nextWord == null || pos >= nextLen || nextWord.charAt(pos) != c) {
                    if (TokenTrieNode.getBuckets(node) == null) {
                        diverged = true;
                    } else {
                        TokenTrieNode found = TokenTrieNode.findChildOf(node, c);
                        diverged = found == null;
                    }
                }

                node = TokenTrieNode.getOrAddChildOf(node, c, pos < wordLen - 1 ? -1 : i, pos);
            }
        }

        return root;
    }

    public static int getMatchedIndex(TokenCodec codec) {
        return codec.matchedIndex;
    }

    public static String[] getTokens() {
        return tokens;
    }

    public static int setMatchedIndex(TokenCodec codec, int index) {
        codec.matchedIndex = index;
        return index;
    }

    public static TokenTrieNode setCurrent(TokenCodec codec, TokenTrieNode node) {
        codec.current = node;
        return node;
    }
}
