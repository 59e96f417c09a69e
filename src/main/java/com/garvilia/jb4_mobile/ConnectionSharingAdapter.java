/*
 * Lets every subscriber share one BLE connection: the first apply wraps the source and caches it,
 * and later calls return that cached stream until it ends, after which the next call wraps the new
 * source.
 */
package com.garvilia.jb4_mobile;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.functions.Action;

import com.polidea.rxandroidble2.RxBleConnection;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Hands every caller the same shared stream; the cached stream is dropped by the action
 * registered on the source, so the next call builds a new one.
 */
public class ConnectionSharingAdapter implements ObservableTransformer<RxBleConnection, RxBleConnection> {

    private final AtomicReference<Observable<RxBleConnection>> connectionObservable = new AtomicReference<>();

    @Override
    public ObservableSource<RxBleConnection> apply(Observable<RxBleConnection> source) {
        // Locking on the reference makes the null check and the store one step, so two concurrent
        // callers cannot each build and cache their own stream.
        synchronized (connectionObservable) {
            Observable<RxBleConnection> returnValue = connectionObservable.get();
            if (returnValue != null) {
                return returnValue;
            }

            // replay(1) gives a late subscriber the connection already made; refCount subscribes
            // upstream on the first subscriber and disposes it after the last one leaves, which
            // runs doFinally and clears the cache.
            returnValue = source.doFinally(new Action() {
                @Override
                public void run() {
                    connectionObservable.set(null);
                }
            })
                    .replay(1)
                    .refCount();

            connectionObservable.set(returnValue);

            return returnValue;
        }
    }
}
