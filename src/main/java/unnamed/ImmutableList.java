/*
 * Base for read-only random-access lists. Subclasses supply size and get, and every search,
 * equality test, hash, iteration and sublist here is built on those two calls. Each mutating List
 * method overridden here is final and throws UnsupportedOperationException. Iteration always goes
 * through listIterator, which checks the start index and returns one shared empty iterator for
 * empty lists.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

public abstract class ImmutableList<E> extends ImmutableCollectionBase<E> implements List<E>, RandomAccess {
    /**
     * One iterator over ArrayImmutableList.EMPTY is shared by every empty list, since it never
     * yields an element of any type.
     */
    public static final UnmodifiableListIterator<Object> EMPTY_ITERATOR = new ImmutableListIterator(ArrayImmutableList.EMPTY, 0);

    @Override
    public final UnmodifiableListIterator<E> unmodifiableIterator() {
        return listIterator(0);
    }

    @Deprecated
    public final void add(int i, E e) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public final boolean addAll(int i, Collection<? extends E> collection) {
        throw new UnsupportedOperationException();
    }

    /**
     * Built on indexOf, so contains(null) is always false.
     */
    public final boolean contains(@NullableDecl Object obj) {
        return indexOf(obj) >= 0;
    }

    /**
     * The list equals any List of the same size whose elements are pairwise equal in order,
     * compared with AppLog.equal.
     */
    public final boolean equals(@NullableDecl Object obj) {
        boolean z = true;
        if (obj == this) {
            return true;
        }
        if (obj instanceof List) {
            List list = (List) obj;
            int size = size();
            if (size == list.size()) {
                // Random-access lists are compared by index; other lists are walked with two
                // iterators.
                if (list instanceof RandomAccess) {
                    for (int i = 0; i < size; i++) {
                        if (!AppLog.equal(get(i), list.get(i))) {
                            return false;
                        }
                    }
                    return true;
                }
                Iterator it = iterator();
                Iterator it2 = list.iterator();
                while (it.hasNext()) {
                    if (!it2.hasNext() || !AppLog.equal(it.next(), it2.next())) {
                        return false;
                    }
                }
                // The sizes already matched, so this only catches the other list yielding extra
                // elements.
                if (it2.hasNext()) {
                    z = false;
                }
                return z;
            }
        }
        return false;
    }

    public int copyIntoArray(Object[] objArr, int i) {
        int size = size();
        for (int i2 = 0; i2 < size; i2++) {
            objArr[i2] = get(i2);
        }
        return size;
    }

    /**
     * The bounds are checked by AppLog first. A full-length range returns this list itself, and an
     * empty range returns the shared empty list; for example, subList(2, 2) allocates nothing.
     */
    public ImmutableList<E> subList(int i, int i2) {
        AppLog.checkPositionIndexes(i, i2, size());
        int i3 = i2 - i;
        if (i3 == size()) {
            return this;
        }
        if (i3 == 0) {
            return (ImmutableList<E>) ArrayImmutableList.EMPTY;
        }
        return new ImmutableSubList(this, i, i3);
    }

    /**
     * Uses the List.hashCode formula, so equal lists hash alike. For [a, b] the result is 31 * (31
     * + a.hashCode()) + b.hashCode().
     */
    public final int hashCode() {
        int size = size();
        int i = 1;
        for (int i2 = 0; i2 < size; i2++) {
            i = (i * 31) + get(i2).hashCode();
        }
        return i;
    }

    /**
     * The start index may equal size, which places the iterator at the end; an index below 0 or
     * above size throws.
     */
    public final UnmodifiableListIterator<E> listIterator(int i) {
        int size = size();
        if (i < 0 || i > size) {
            throw new IndexOutOfBoundsException(AppLog.formatIndexMessage(i, size, "index"));
        } else if (isEmpty()) {
            return (UnmodifiableListIterator<E>) EMPTY_ITERATOR;
        } else {
            return new ImmutableListIterator(this, i);
        }
    }

    /**
     * Null is never searched for and returns -1 at once. Otherwise obj.equals is tested on each
     * element from the front, so the first match wins.
     */
    public final int indexOf(@NullableDecl Object obj) {
        if (obj == null) {
            return -1;
        }
        int size = size();
        for (int i = 0; i < size; i++) {
            if (obj.equals(get(i))) {
                return i;
            }
        }
        return -1;
    }

    public final Iterator iterator() {
        return listIterator(0);
    }

    /**
     * Scans from the back, so among duplicates the highest index is returned.
     */
    public final int lastIndexOf(@NullableDecl Object obj) {
        if (obj == null) {
            return -1;
        }
        for (int size = size() - 1; size >= 0; size--) {
            if (obj.equals(get(size))) {
                return size;
            }
        }
        return -1;
    }

    public final ListIterator listIterator() {
        return listIterator(0);
    }

    @Deprecated
    public final E remove(int i) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public final E set(int i, E e) {
        throw new UnsupportedOperationException();
    }

    public final ImmutableList<E> asList() {
        return this;
    }
}
