package net.alnolio.mobilesecurity.common;

/**
 Boyer Moore pattern matching
 The BoyerMoore class finds the first occurrence of a pattern string
 in a text string.
 **/

public class BoyerMoore {
    private final int R;       // the radix
    private byte[] pattern;     // the pattern
    private int[] right;        // the bad-character skip array

    // pattern provided as byte array
    public BoyerMoore(byte[] pat) {
        this.R = 256;
        this.pattern = pat;

        // position of rightmost occurrence of c in the pattern
        this.right = new int[R];
        for (int c = 0; c < R; c++)
            this.right[c] = -1;
        for (int j = 0; j < pat.length; j++)
            this.right[pat[j] + 128] = j;
    }

    public BoyerMoore(byte[] pat, int radix) {
        this.R = radix;
        this.pattern = new byte[pat.length];
        for (int j = 0; j < pat.length; j++)
            this.pattern[j] = pat[j];

        // position of rightmost occurrence of c in the pattern
        this.right = new int[R];
        for (int c = 0; c < R; c++)
            this.right[c] = -1;
        for (int j = 0; j < pat.length; j++)
            this.right[pat[j] + 128] = j;
    }

    // return offset of first match or -1 if no match
    public int search(byte[] txt) {
        int m = pattern.length;
        int n = txt.length;
        int skip;
        for (int i = 0; i <= n - m; i += skip) {
            skip = 0;
            for (int j = m-1; j >= 0; j--) {
                if (pattern[j] != txt[i+j]) {
                    skip = Math.max(1, j - right[txt[i+j] + 128]);
                    break;
                }
            }
            if (skip == 0) return i;    // found
        }
        return -1;                      // not found
    }

    public int search(char[] txt) {
        int m = pattern.length;
        int n = txt.length;
        int skip;
        for (int i = 0; i <= n - m; i += skip) {
            skip = 0;
            for (int j = m-1; j >= 0; j--) {
                if (pattern[j] != txt[i+j]) {
                    // the char's low byte indexes the table; a shorter skip is still safe
                    skip = Math.max(1, j - right[(byte) txt[i+j] + 128]);
                    break;
                }
            }
            if (skip == 0) return i;    // found
        }
        return -1;                      // not found
    }
}
