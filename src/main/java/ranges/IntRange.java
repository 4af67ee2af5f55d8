package ranges;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A step-1 progression with inclusive bounds that adds membership tests, value equality and a text
 * form.
 */
public final class IntRange extends IntProgression {

    public static final Companion Companion2 = new Companion(null);
    /**
     * A start of 1 past an end of 0 makes the progression empty.
     */
    private static final IntRange EMPTY = new IntRange(1, 0);


    public IntRange(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }


    public boolean contains(int value) {
        return getFirst() <= value && value <= getLast();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof IntRange) {
            // Every empty range equals every other, whatever its bounds, so hashCode gives all of
            // them -1 to stay consistent. For example, 5..2 and 1..0 are equal.
            return (isEmpty() && ((IntRange) other).isEmpty()) ||
                    (getFirst() == ((IntRange) other).getFirst() && getLast() == ((IntRange) other).getLast());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return isEmpty() ? -1 : getFirst() * 31 + getLast();
    }

    public boolean isEmpty() {
        return getFirst() > getLast();
    }

    @Override
    public String toString() {
        // An empty range prints its raw bounds, such as 1..0.
        return getFirst() + ".." + getLast();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
