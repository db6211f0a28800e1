/*
 * Publishes maps into a Disruptor ring buffer in the order claim, fill, publish.
 */
package com.ksyun.kmr.hadoop.fs.ks3.parallel;

import com.ksyun.kmr.hadoop.fs.ks3.bean.Event;

import java.util.Map;

import valvavel.com.lmax.disruptor.RingBuffer;

public class EventProducer {
    private final RingBuffer<Event> ringBuffer;

    public EventProducer(RingBuffer<Event> ringBuffer) {
        this.ringBuffer = ringBuffer;
    }

    /**
     * Claims the next slot, waiting while the ring is full, fills it and publishes it.
     */
    public void onData(Map<String, Object> data) {
        long sequence = ringBuffer.next();
        try {
            ringBuffer.get(sequence).setData(data);
        } finally {
            // Publishing in finally means a claimed sequence is never left unpublished, which
            // would stall the consumers behind it.
            ringBuffer.publish(sequence);
        }
    }
}
