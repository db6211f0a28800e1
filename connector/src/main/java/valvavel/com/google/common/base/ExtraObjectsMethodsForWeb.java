package valvavel.com.google.common.base;

import valvavel.com.google.common.annotations.GwtCompatible;

/** Web safe GWT emulation for {@link valvavel.com.google.common.base.Objects} methods. */
@ElementTypesAreNonnullByDefault
@GwtCompatible(emulated = true)
abstract class ExtraObjectsMethodsForWeb {}
