/*
 * Stand-in for the jocean idiom library's COWCompositeSupport (not served by any registry):
 * a copy-on-write set of components that a visitor walks without locking.
 */
package org.jocean.idiom;

import java.util.concurrent.CopyOnWriteArrayList;

public class COWCompositeSupport<T> {
    private final CopyOnWriteArrayList<T> components = new CopyOnWriteArrayList<T>();

    public boolean addComponent(T component) {
        return component != null && components.addIfAbsent(component);
    }

    public boolean removeComponent(T component) {
        return components.remove(component);
    }

    public void foreachComponent(Visitor<T> visitor) {
        for (T component : components) {
            try {
                visitor.visit(component);
            } catch (Exception e) {
                // one failing component does not stop the others
            }
        }
    }
}
