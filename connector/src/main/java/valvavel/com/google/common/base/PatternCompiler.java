package valvavel.com.google.common.base;

import valvavel.com.google.common.annotations.GwtIncompatible;

/**
 * A pluggable compiler to construct regular expression matchers.
 */
@ElementTypesAreNonnullByDefault
@GwtIncompatible
interface PatternCompiler {
  /**
   * Compiles the given {@code pattern}.
   *
   * @param pattern regular expression as described in {@link java.util.regex.Pattern}
   * @return an appropriate pattern matching instance
   */
  CommonPattern compile(String pattern);

  /**
   * Returns whether patterns compiled by this compiler follow PCRE-like semantics.
   */
  boolean isPcreLike();
}
