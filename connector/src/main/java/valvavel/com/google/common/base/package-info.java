/**
 * Makes parameters non-null by default and flags ignored return values package-wide.
 */
@CheckReturnValue
@ParametersAreNonnullByDefault
package valvavel.com.google.common.base;

import com.google.errorprone.annotations.CheckReturnValue;

import javax.annotation.ParametersAreNonnullByDefault;
