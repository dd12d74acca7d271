/*
 * Stand-in for the jocean syncfsm FlowContainer (not served by any registry). The app only builds
 * one and registers it as a feature for plugins.
 */
package org.jocean.syncfsm.container;

public class FlowContainer {
    private final String name;

    public FlowContainer(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "FlowContainer[" + name + "]";
    }
}
