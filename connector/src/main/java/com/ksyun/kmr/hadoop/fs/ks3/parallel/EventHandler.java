/*
 * Adapts a Processor to the ring's WorkHandler. Every event goes through the engine's processor,
 * and afterwards its slot is emptied and counted.
 */
package com.ksyun.kmr.hadoop.fs.ks3.parallel;

import com.ksyun.kmr.hadoop.fs.ks3.bean.Event;

import valvavel.com.lmax.disruptor.WorkHandler;

/**
 * One worker of an engine. A failure is kept in the engine's shared exception, the first one
 * staying; every event handled is counted.
 */
public class EventHandler implements WorkHandler<Event> {
    private final MultiActionEngine engine;
    private final Processor processor;

    public EventHandler(MultiActionEngine engine, Processor processor) {
        this.engine = engine;
        this.processor = processor;
    }

    @Override
    public void onEvent(Event event) {
        try {
            processor.process(event, engine);
        } catch (Throwable t) {
            // Errors and other throwables are wrapped in RuntimeException so one reference type
            // can hold them; compareAndSet leaves an earlier failure in place.
            engine.exception.compareAndSet(null, t instanceof Exception ? (Exception) t : new RuntimeException(t));
        } finally {
            // lets the slot's data go
            event.setData(null);
            // Counted in finally, so failed events are counted too.
            engine.increHandledNum();
        }
    }

    public interface Processor {
        void process(Event recvData, MultiActionEngine engine) throws Exception;
    }
}
