/*
 * Level filter of the tracer outputs; DEFAULT is the shared instance every output starts with.
 */
package com.tencent.open.a;

public class TraceFilter
{
    public static final TraceFilter DEFAULT = new TraceFilter();
}
