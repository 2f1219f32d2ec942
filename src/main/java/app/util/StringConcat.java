package app.util;

/** Helper class for String expression. */
public final class StringConcat {

  /**
   * String concatenation helper.
   *
   * @param prefix String expression to prepend.
   * @param data1 suffix.
   * @param data2 suffix.
   * @param data3 suffix.
   */
  public static String concat(String prefix, int data1, String data2, int data3) {
    // For example, ("a", 1, "b", 2) gives "a1b2"; a null string part appears as "null".
    return prefix + data1 + data2 + data3;
  }
}
