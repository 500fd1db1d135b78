/*
 * Static helpers that walk a collection once, in iteration order, and build a new ArrayList.
 * select keeps the elements a Predicate accepts, and collect holds each Transformer result;
 * neither helper writes to the input.
 */
package com.sylatix.apie.synapse.aperture.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Selects and transforms the elements of a collection into a new list.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public interface Predicate<T> {
        boolean evaluate(T object);
    }

    public interface Transformer<I, O> {
        O transform(I input);
    }

    /**
     * Duplicates and order are kept as found, and an empty collection gives an empty list.
     */
    public static <T> List<T> select(Collection<T> collection, Predicate<? super T> predicate) {
        List<T> selected = new ArrayList<>();
        for (T element : collection) {
            if (predicate.evaluate(element)) {
                selected.add(element);
            }
        }
        return selected;
    }

    public static <I, O> List<O> collect(Collection<I> collection, Transformer<? super I, ? extends O> transformer) {
        List<O> collected = new ArrayList<>();
        for (I element : collection) {
            collected.add(transformer.transform(element));
        }
        return collected;
    }
}
