package valvavel.com.google.common.base;

import com.google.errorprone.annotations.CanIgnoreReturnValue;

import org.checkerframework.checker.nullness.qual.Nullable;

import valvavel.com.google.common.annotations.GwtCompatible;

/**
 * A (typically immutable) container which can return (supply) a value on request. For any given
 * usage of this interface, certain implicit guarantees are expected to be offered <i>by the
 * implementing class</i>. These guarantees are presented below. No guarantee is offered either that
 * the <i>returned instances themselves</i> satisfy any such constraints.
 *
 * <ul>
 *   <li>There is no requirement that a new instance be returned each time the supplier's {@code
 *       get()} method is called.
 *   <li>The returned instance may or may not be mutable.
 *   <li>It is sometimes appropriate for multiple threads to invoke {@code get()} concurrently.
 *   <li>It is sometimes appropriate for a supplier to support increased thread safety, or to be
 *       serializable.
 * </ul>
 */
@FunctionalInterface
@ElementTypesAreNonnullByDefault
@GwtCompatible
public interface Supplier<T extends @Nullable Object> extends java.util.function.Supplier<T> {
  /**
   * get() is redeclared only to add nullness and return-value annotations. It is the same method
   * as java.util.function.Supplier.get, so one implementation serves both types. Ignoring its
   * result is allowed.
   */
  @Override
  @ParametricNullness
  @CanIgnoreReturnValue
  T get();
}
