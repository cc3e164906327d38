package com.galdador.ccd.util.belvolia;

public abstract class SyncListItem implements Comparable<SyncListItem> {
    public enum State { SUBSCRIBED, PARTIALLY_SUBSCRIBED, UNSUBSCIRBED }
    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String newname) {
        name = newname;
    }

    @Override
    public String toString() {
        // Returns null when no name has been set.
        return name;
    }

    @Override
    public int compareTo(SyncListItem aThat) {
        // Orders by name only, so distinct items with equal names compare as 0; a null name on
        // either side throws NullPointerException unless both are the same instance.
        return (this == aThat) ? 0 : this.name.compareTo(aThat.name);
    }
    /**
     * Each item has 3 states:
     *
     * SUBSCRIBED
     * PARTIALLY_SUBSCRIBED
     * UNSUBSCIRBED
     */
    abstract public State getSubscriptionState();

    /**
     * Subscribes this item.
     */
    abstract public void subscribe();

    /**
     * Unsubscribes this item.
     */
    abstract public void unsubscribe();

    /**
     * Turns a partial subscription of this item into a full one.
     */
    abstract public void partialToAll();    // Try to make the state of this item to "subscribed".
}
