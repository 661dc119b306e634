package ai.dordevik.anurasdk.output.strings;

public abstract class StringConcat {

    /**
     * Concatenates two strings.
     *
     * @param sb a StringBuilder to use for concatenation
     * @param s1 the first string
     * @param s2 the second string
     * @return the concatenated string
     */
    public static String concat(StringBuilder sb, String s1, String s2) {
        // The builder is appended to and never cleared, so a reused builder carries its earlier
        // contents into the result.
        return sb.append(s1).append(s2).toString();
    }
}
