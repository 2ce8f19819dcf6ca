/*
 * Casts ImmutableSet.class through Class<?> to a Class of string sets, because a direct cast to
 * the parameterized type does not compile.
 */
package types;

import com.google.common.collect.ImmutableSet;

public final class ResultTypes {

    private ResultTypes() {
    }

    @SuppressWarnings("unchecked")
    public static Class<ImmutableSet<String>> stringSet() {
        return (Class<ImmutableSet<String>>) (Class<?>) ImmutableSet.class;
    }
}
