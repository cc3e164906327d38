package com.galdador.cloudbaselib.utility;

import java.util.ArrayDeque;

/**
 * An array deque usable as a DequeExt; ArrayDeque already has every method DequeExt declares.
 */
public class ArrayDequeExt<E> extends ArrayDeque<E> implements DequeExt<E> {
    private static final long serialVersionUID = 1L;
}
