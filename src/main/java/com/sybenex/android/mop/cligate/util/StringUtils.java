package com.sybenex.android.mop.cligate.util;

/**
 * Writes the XML of request contents. Values are written as given, not escaped, so that one tag's output can
 * be nested as the value of another.
 */
public class StringUtils
{
    public static boolean isEmpty(String value)
    {
        return value == null || value.isEmpty();
    }

    /** Appends {@code <tag>value</tag>}; a null value gives an empty element. */
    public static void hugToTag(StringBuilder sb, String tag, String value)
    {
        hugToOpenTag(sb, tag);
        if (value != null) {
            sb.append(value);
        }
        hugToCloseTag(sb, tag);
    }

    public static void hugToTag(StringBuilder sb, String tag, int value)
    {
        hugToTag(sb, tag, String.valueOf(value));
    }

    public static void hugToOpenTag(StringBuilder sb, String tag)
    {
        sb.append('<').append(tag).append('>');
    }

    public static void hugToCloseTag(StringBuilder sb, String tag)
    {
        sb.append("</").append(tag).append('>');
    }

    /** Appends an element marked as an array, {@code <tag type="array">inner</tag>}, around XML already written. */
    public static void hugToArrayTag(StringBuilder sb, String tag, String innerXml)
    {
        sb.append('<').append(tag).append(" type=\"array\">").append(innerXml);
        hugToCloseTag(sb, tag);
    }
}
