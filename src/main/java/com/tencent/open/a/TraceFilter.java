/*
 * Level filter of the tracer outputs; a is the shared instance every output starts with.
 */
package com.tencent.open.a;

public class TraceFilter
{
    public static final TraceFilter a = new TraceFilter();
}
