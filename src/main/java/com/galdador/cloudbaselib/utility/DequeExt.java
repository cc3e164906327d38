package com.galdador.cloudbaselib.utility;

import java.util.Iterator;
import java.util.Queue;

/**
 * Declares the java.util.Deque method set but extends only Queue. Implementations are therefore
 * not accepted where a Deque is required.
 */
public interface DequeExt<E> extends Queue<E> {

    /**
     * Removes and returns the first element from this deque.
     *
     * @return the first element of this deque
     */
    E removeFirst();

    /**
     * Removes and returns the last element from this deque.
     *
     * @return the last element of this deque
     */
    E removeLast();

    /**
     * Retrieves and removes the first element of this deque,
     * or returns {@code null} if this deque is empty.
     *
     * @return the head of this deque, or {@code null} if this deque is empty
     */
    E pollFirst();

    /**
     * Retrieves and removes the last element of this deque,
     * or returns {@code null} if this deque is empty.
     *
     * @return the tail of this deque, or {@code null} if this deque is empty
     */
    E pollLast();

    /**
     * Retrieves, but does not remove, the first element of this deque,
     * or returns {@code null} if this deque is empty.
     *
     * @return the head of this deque, or {@code null} if this deque is empty
     */
    E peekFirst();

    /**
     * Retrieves, but does not remove, the last element of this deque,
     * or returns {@code null} if this deque is empty.
     *
     * @return the tail of this deque, or {@code null} if this deque is empty
     */
    E peekLast();

    /**
     * Removes the first occurrence of the specified element from this deque.
     * If the deque does not contain the element, it is unchanged.
     * Returns {@code true} if an element was removed as a result of this call.
     *
     * @param o element to be removed from this deque, if present
     * @return {@code true} if an element was removed as a result of this call
     */
    boolean removeFirstOccurrence(Object o);

    /**
     * Removes the last occurrence of the specified element from this deque.
     * If the deque does not contain the element, it is unchanged.
     * Returns {@code true} if an element was removed as a result of this call.
     *
     * @param o element to be removed from this deque, if present
     * @return {@code true} if an element was removed as a result of this call
     */
    boolean removeLastOccurrence(Object o);

    /**
     * Inserts the element at the front of this deque.
     *
     * @param e the element to add
     */
    void addFirst(E e);

    /**
     * Inserts the element at the tail; this is the counterpart of addFirst.
     */
    void addLast(E e);

    /**
     * Returns an iterator over the elements in this deque in reverse
     * sequential order.  The elements will be returned in order from
     * last (tail) to first (head).
     *
     * @return an iterator over the elements in this deque in reverse
     * sequence
     */
    Iterator<E> descendingIterator();

    /**
     * Returns the first element without removing it. Unlike peekFirst, no null result for an empty
     * deque is promised here.
     */
    E getFirst();

    /**
     * Returns the last element without removing it. Unlike peekLast, no null result for an empty
     * deque is promised here.
     */
    E getLast();

    /**
     * Returns whether the element was inserted, in the manner of Queue.offer, instead of requiring
     * an exception on refusal.
     */
    boolean offerFirst(E e);

    boolean offerLast(E e);

    /**
     * Stack-view counterpart of push, which works at the front of the deque.
     */
    E pop();

    /**
     * Pushes an element onto the stack represented by this deque.  In other
     * words, inserts the element at the front of this deque.
     *
     * @param e the element to push
     */
    void push(E e);
}
