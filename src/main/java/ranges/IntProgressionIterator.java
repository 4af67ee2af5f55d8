package ranges;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

/**
 * Yields the values of a progression one at a time and stops after it returns last, which must be
 * reachable from first by whole steps.
 */
public final class IntProgressionIterator extends IntIterator {
    private final int step;
    private final int last;
    private boolean notFinished;
    private int next;


    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.last = last;
        boolean z = true;
        if (step > 0) {
            if (first > last) {
                z = false;
            }
        } else {
            if (first < last) {
                z = false;
            }
        }
        this.notFinished = z;
        // For an empty progression next is set to last, so a call to nextInt finds value equal to
        // last with notFinished false and throws.
        this.next = !notFinished ? last : first;
    }


    @Override
    public boolean hasNext() {
        return notFinished;
    }

    @Override
    public int nextInt() {
        int value = next;
        if (value == last) {
            if (!notFinished)
                throw new NoSuchElementException();
            notFinished = false;
        } else {
            next += step;
        }
        return value;
    }
}
