/*
 * Level filter of the tracer outputs; a is the shared instance every output starts with.
 */
package com.tencent.open.a;

public class h
{
    public static final h a = new h();
}
