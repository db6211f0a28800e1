package valvavel.com.google.common.base;

import valvavel.com.google.common.annotations.GwtCompatible;

/**
 * Common abstract super-class for {@link java.util.regex.Matcher} and {@link
 * com.google.re2j.Matcher}.
 *
 * @see Pattern
 * @see CommonPattern
 */
@ElementTypesAreNonnullByDefault
@GwtCompatible
abstract class CommonMatcher {
  /**
   * These mirror java.util.regex.Matcher, so either regex engine can stand behind one type.
   */
  public abstract boolean matches();

  public abstract boolean find();

  public abstract boolean find(int start);

  public abstract String replaceAll(String replacement);

  public abstract int end();

  public abstract int start();
}
