package valvavel.com.google.common.base;

import com.google.errorprone.annotations.CanIgnoreReturnValue;

import javax.annotation.CheckForNull;

import org.checkerframework.checker.nullness.qual.Nullable;

import valvavel.com.google.common.annotations.GwtCompatible;

/**
 * Determines a true or false value for a given input.
 *
 * <p>For example, a {@code RegexPredicate}, which implements the {@code Predicate<String>}
 * interface, might return {@code true} or {@code false} to indicate whether a given string input
 * matches the regular expression it contains.
 *
 * <p>Although this interface allows {@code null} to be used as an argument of most it's methods, it
 * makes no guarantees about the behaviour of a predicate when the argument is {@code null},
 * including but not limited to throwing any RuntimeException. The result of calling any method with
 * a null argument must be defined by a class implementing this interface.
 *
 * <p>Other types of transformations, for example, transformations that result in an object of a
 * different type from its input, should implement the {@code Function} interface.
 *
 * <p>This interface extends {@code java.util.function.Predicate}; its {@code test()} method
 * delegates to {@code apply()}.
 */
@FunctionalInterface
@ElementTypesAreNonnullByDefault
@GwtCompatible
public interface Predicate<T extends @Nullable Object> extends java.util.function.Predicate<T> {
  /**
   * Returns the result of applying this predicate to {@code input}. This method is <i>generally
   * expected</i>, but not absolutely required, to have the following properties:
   *
   * <ul>
   *   <li>Its execution does not cause any observable side effects.
   *   <li>The computation is <i>consistent with equals</i>; that is, {@link Objects#equal
   *       Objects.equal}{@code (a, b)} implies that {@code predicate.apply(a) ==
   *       predicate.apply(b))}.
   * </ul>
   *
   * @throws NullPointerException if {@code input} is null and this predicate does not accept null
   *     arguments
   */
  @CanIgnoreReturnValue
  boolean apply(@ParametricNullness T input);

  /**
   * Indicates whether another object is equal to this predicate.
   *
   * <p>Most implementations will have no reason to override the behavior of {@link Object#equals}.
   * However, an implementation may also choose to return {@code true} whenever {@code
   * object} is a {@link Predicate} that it considers <i>interchangeable</i> with this one.
   * "Interchangeable" <i>typically</i> means {@code
   * Objects.equal(this.apply(t), that.apply(t))} for all {@code t} of type {@code
   * T}. Note that a {@code false} result from this method does not imply that the
   * predicates are known <i>not</i> to be interchangeable.
   */
  @Override
  boolean equals(@CheckForNull Object object);

  /** apply(T) is the preferred method. */
  @Override
  default boolean test(@ParametricNullness T t) {
    // test forwards to apply, so this predicate behaves the same wherever a
    // java.util.function.Predicate is expected. Implementations should override apply only.
    // Overriding test as well could make the two methods disagree. Whatever apply does with a null
    // input, including throwing, reaches callers of test unchanged.
    return this.apply(t);
  }
}
