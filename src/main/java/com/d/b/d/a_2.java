package com.d.b.d;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;

import com.polidea.rxandroidble2.RxBleConnection;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Hands every caller the same shared stream; the cached stream is dropped by the action
 * registered on the source, so the next call builds a new one.
 */
public class a_2 implements ObservableTransformer<RxBleConnection, RxBleConnection> {

    private final AtomicReference<Observable<RxBleConnection>> a = new AtomicReference<>();

    @Override
    public ObservableSource<RxBleConnection> apply(Observable<RxBleConnection> source) {
        // Locking on the reference makes the null check and the store one step, so two concurrent
        // callers cannot each build and cache their own stream.
        synchronized (a) {
            Observable<RxBleConnection> returnValue = a.get();
            if (returnValue != null) {
                return returnValue;
            }

            returnValue = source.doFinally(new io.reactivex.functions.Action() {
                @Override
                public void run() {
                    a_2.this.a.set(null);
                }
            })
                    .replay(1)
                    .refCount();

            a.set(returnValue);

            return returnValue;
        }
    }
}
