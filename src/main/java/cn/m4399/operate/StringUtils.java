/*
 * String helpers: a hash equal to String.hashCode and a null-or-empty check.
 */
package cn.m4399.operate;

import java.util.regex.Pattern;

public class StringUtils {
  private static final Pattern WHITESPACE_PATTERN = Pattern.compile("([\t\r\n])+");

  /**
   * Computes h = 31*h + c with int overflow wrapping; "ab" gives 97*31+98 = 3105, and an empty
   * string gives 0.
   */
  public static int javaHash(String text) {
    int i = 0;
    int j = text.length();
    if (j > 0)
    {
      char[] chars = text.toCharArray();
      int k = 0;
      while (k < chars.length) {
        i = i * 31 + chars[k];
        k++;
      }
    }
    return i;
  }

  public static boolean isEmpty(String text)
  {
    return text == null || text.length() <= 0;
  }
}
