package com.d.b.d;

import b.a.k;
import b.a.n;
import b.a.o;

import com.d.b.af;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Hands every caller the same shared stream; the cached stream is dropped by the action
 * registered on the source, so the next call builds a new one.
 */
public class a_2 implements o<af, af> {

    private final AtomicReference<k<af>> a = new AtomicReference<>();

    @Override
    public n<af> b(k<af> source) {
        // Locking on the reference makes the null check and the store one step, so two concurrent
        // callers cannot each build and cache their own stream.
        synchronized (a) {
            k<af> returnValue = a.get();
            if (returnValue != null) {
                return returnValue;
            }

            returnValue = source.a(new b.a.c.a_2() {
                @Override
                public void run() {
                    a_2.this.a.set(null);
                }
            })
                    .b(1)
                    .c();

            a.set(returnValue);

            return returnValue;
        }
    }
}
