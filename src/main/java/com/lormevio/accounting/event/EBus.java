package com.lormevio.accounting.event;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * The app's event bus: every posted event reaches every subscriber, on the posting thread.
 */
public class EBus {

    private final Subject<Object> subject = PublishSubject.create().toSerialized();

    public void post(Object event) {
        subject.onNext(event);
    }

    public Observable<Object> toObservable() {
        return subject;
    }

    public Flowable<Object> toFlowable() {
        return subject.toFlowable(BackpressureStrategy.BUFFER);
    }
}
