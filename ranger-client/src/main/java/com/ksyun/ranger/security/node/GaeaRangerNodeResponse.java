/*
 * Holds a reply that names a leader string and a list of all node strings. The setters store the
 * given references unchanged and the getters return them as they are, with no copying or checks.
 */
package com.ksyun.ranger.security.node;

import java.util.List;

public class GaeaRangerNodeResponse {
    private String gaeaRangerLeader;
    private List<String> allGaeaRangers;

    public String getGaeaRangerLeader() {
        return gaeaRangerLeader;
    }

    public void setGaeaRangerLeader(String gaeaRangerLeader) {
        this.gaeaRangerLeader = gaeaRangerLeader;
    }

    public List<String> getAllGaeaRangers() {
        return allGaeaRangers;
    }

    public void setAllGaeaRangers(List<String> allGaeaRangers) {
        this.allGaeaRangers = allGaeaRangers;
    }
}
