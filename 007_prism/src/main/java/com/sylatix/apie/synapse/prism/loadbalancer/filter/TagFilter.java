/*
 * Narrows a server list to the servers whose tags fit a comma-separated tag header value, and is
 * used as a load-balancer server list filter.
 */
package com.sylatix.apie.synapse.prism.loadbalancer.filter;

import com.sylatix.apie.synapse.equilibrium.loadbalancers.Server;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.filter.ServerListFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TagFilter implements ServerListFilter {

    private final Set<String> tags;

    /**
     * The value is split on commas without trimming, so "a, b" yields the tags "a" and " b"; a
     * null value leaves the set empty.
     */
    public TagFilter(String tagHeaderValue) {
        if (tagHeaderValue == null) {
            tags = new HashSet<>();
        } else {
            tags = new HashSet<>(Arrays.asList(tagHeaderValue.split(",")));
        }
    }

    @Override
    public List<Server> filter(List<Server> list) {
        if (list == null || list.isEmpty()) {
            return list;
        } else {
            List<Server> filteredList = new ArrayList<>();
            // With no requested tags only untagged servers pass; otherwise a server must carry
            // every requested tag, with extras allowed, so tags {a,b,c} pass for "a,b" and {a}
            // does not.
            if (tags.isEmpty()) {
                for (Server server : list) {
                    if (server.getTags().isEmpty()) {
                        filteredList.add(server);
                    }
                }
            } else {
                for (Server server : list) {
                    if (server.getTags().containsAll(this.tags)) {
                        filteredList.add(server);
                    }
                }
            }
            return filteredList;
        }
    }
}
