package valvavel.com.google.common.base;

import javax.annotation.CheckForNull;

import org.checkerframework.checker.nullness.qual.Nullable;

import valvavel.com.google.common.annotations.GwtCompatible;

/**
 * Casts that confirm at compile time that they aren't changing the value's type in any way other
 * than possibly including {@code @Nullable} in the type argument if {@code T} is not bound to a
 * non-nullable type.
 */
@ElementTypesAreNonnullByDefault
@GwtCompatible
final class NullnessCasts {
  /**
   * Assigns a {@code @Nullable T} to a {@code T}, <i>without</i> checking for null.
   *
   * <p>A plain {@code (T)} cast adds {@code @NonNull} to {@code T}, but we need a type that matches
   * the type argument exactly, preserving any existing nullness annotations on it. This method does
   * that.
   *
   * <p>In some cases, a nullness <i>checker</i> may warn about performing the conversion. That is
   * because {@code @Nullable T} is a <i>supertype</i> of {@code T}, so casting from {@code @Nullable
   * T} to {@code T} is a "narrowing reference conversion."
   */
  @SuppressWarnings("nullness")
  @ParametricNullness
  static <T extends @Nullable Object> T uncheckedCastNullableTToT(@CheckForNull T t) {
    // No runtime check is made. A null passes straight through, so the caller must already know
    // that null is a valid T.
    return t;
  }

  /**
   * This class holds static helpers only and is never instantiated.
   */
  private NullnessCasts() {}
}
