/**
 * String helpers for case-insensitive equality, bounded backward character search and splitting on
 * a literal separator.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean equalsIgnoreCase(String s, String s1) {
        // Equal references match, including two nulls; otherwise lengths must match before
        // characters are compared.
        return s == s1 || (s1 != null && s1.length() == s.length() && compareIgnoreCase(s, s1) == 0);
    }

    private static int compareIgnoreCase(String s, String s1) {
        int i = s.length();
        int j = s1.length();
        int k = Math.min(i, j);
        int l = 0;
        for (int i1 = 0; i1 < k; i1++) {
            char c = s.charAt(i1);
            char c1 = s1.charAt(i1);
            if (c != c1) {
                // ASCII capitals fold by adding 32; characters above 127 go through
                // Character.toLowerCase.
                if (c >= 'A' && c <= 'Z') {
                    c += ' ';
                } else if (c > '\177') {
                    c = Character.toLowerCase(c);
                }
                if (c1 >= 'A' && c1 <= 'Z') {
                    c1 += ' ';
                } else if (c1 > '\177') {
                    c1 = Character.toLowerCase(c1);
                }
                if (c != c1) {
                    l = c - c1;
                    break;
                }
            }
        }

        // With no differing character, the length difference decides, so the shorter string sorts
        // first.
        if (l == 0) {
            l = i - j;
        }
        return l;
    }

    public static int lastIndexOf(String s, char c, int i, int j) {
        int k = -1;
        // Searches from j down to i inclusive and returns -1 when c is absent.
        for (int l = j; l >= i; l--) {
            if (s.charAt(l) == c) {
                k = l;
                break;
            }
        }

        return k;
    }

    public static String[] split(String s, String s1) {
        // The array has one more entry than separator matches, e.g. "a,,b" on "," gives "a", "",
        // "b"; an empty separator returns the whole string as the only entry.
        String[] as = new String[countOccurrences(s, s1)];
        int i = 0;
        int j = 0;
        if (s1.length() > 0) {
            int k = s1.length();
            int found;
            while ((found = s.indexOf(s1, i)) >= 0) {
                as[j++] = s.substring(i, found);
                i = found + k;
            }
        }
        as[j] = s.substring(i, s.length());
        return as;
    }

    private static int countOccurrences(String s, String s1) {
        int i = 1;
        if (s1.length() > 0) {
            int j = s1.length();
            // Starting at minus the separator length makes the first search begin at 0; later
            // searches skip past each match, so "aa" counts once in "aaa".
            int k = -j;
            while ((k = s.indexOf(s1, k + j)) >= 0) {
                i++;
            }
        }
        return i;
    }
}
