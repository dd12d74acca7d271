/* Stand-in for the jocean idiom library's Visitor (not served by any registry). */
package org.jocean.idiom;

public interface Visitor<T> {
    void visit(T component) throws Exception;
}
