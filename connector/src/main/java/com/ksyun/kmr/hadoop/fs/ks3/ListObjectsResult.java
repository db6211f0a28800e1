/*
 * Gathers the summaries and common prefixes of a listing that may span pages, with helpers for
 * reading its keys and checking emptiness.
 */
package com.ksyun.kmr.hadoop.fs.ks3;

import com.ksyun.ks3.dto.Ks3ObjectSummary;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * One or more pages of a listing: the objects and, in directory mode, the common prefixes.
 */
public class ListObjectsResult {
    public List<Ks3ObjectSummary> objectSummaries = new LinkedList<>();
    public List<String> commonPrefixes = new LinkedList<>();

    public List<String> getObjectKeys() {
        // Keys come back in the order the summaries were added.
        List<String> keys = new ArrayList<>(objectSummaries.size());
        for (Ks3ObjectSummary summary : objectSummaries) {
            keys.add(summary.getKey());
        }
        return keys;
    }

    /**
     * A listing that holds only common prefixes still counts as non-empty.
     */
    public boolean isNotEmpty() {
        return !objectSummaries.isEmpty() || !commonPrefixes.isEmpty();
    }
}
