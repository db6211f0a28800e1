package valvavel.com.google.common.annotations;

/**
 * Marks an element whose visibility is wider than otherwise needed so that test code can reach it.
 * The annotation does not perform any access control itself.
 */
@GwtCompatible
public @interface VisibleForTesting {}
