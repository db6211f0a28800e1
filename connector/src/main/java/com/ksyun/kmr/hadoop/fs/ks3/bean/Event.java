/*
 * Carries one published map through the ring buffer; handlers read typed values from it by name.
 */
package com.ksyun.kmr.hadoop.fs.ks3.bean;

import java.util.Map;

/**
 * A slot of the ring buffer: the data of one send.
 */
public class Event {
    private Map<String, Object> data;

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(String key) {
        // The cast is unchecked, so a wrong type fails with ClassCastException where the caller
        // assigns the value.
        return (T) data.get(key);
    }
}
