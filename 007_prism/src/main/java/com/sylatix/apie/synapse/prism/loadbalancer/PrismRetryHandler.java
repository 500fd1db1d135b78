package com.sylatix.apie.synapse.prism.loadbalancer;

import com.google.common.collect.Lists;
import com.sylatix.apie.synapse.aperture.EnvVars;
import com.sylatix.apie.synapse.aperture.Region;
import com.sylatix.apie.synapse.aperture.Zone;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.Server;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.retry.DefaultRetryHandler;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.retry.RetryType;
import com.sylatix.apie.synapse.equilibrium.utils.Utils;
import com.sylatix.apie.synapse.prism.exception.PrismResponseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extends the DefaultRetryHandler, additionally allowing retries on configured http error codes.
 *
 * This retries in the order of same server, same zone, same region and other region, so the closest
 * instance is always tried first.
 */
public class PrismRetryHandler extends DefaultRetryHandler {
    /**
     * This static list is shared by every handler. IOException, RuntimeException and
     * PrismResponseException are retriable for SAME_SERVER.
     */
    private static List<Class<? extends Throwable>> retriableExceptions = Lists.newArrayList(IOException.class, RuntimeException.class,
            PrismResponseException.class);

    private boolean retriable = true;

    /**
     * Constructor for PrismRetryHandler
     *
     * @param retryOnSameServer the number of retries in the same server
     */
    public PrismRetryHandler(int retryOnSameServer) {
        // Requests built with this constructor always allow retries.
        this(retryOnSameServer, true);
    }

    /**
     * Constructor for PrismRetryHandler
     *
     * @param isRetriable does the request support retries
     */
    public PrismRetryHandler(boolean isRetriable) {
        // Zero same-server retries, but the zone and region tiers still apply when retries are
        // allowed.
        this(0, isRetriable);
    }

    /**
     * Constructor for PrismRetryHandler
     *
     * @param retryOnSameServer the number of retries in the same server
     * @param isRetriable does the request support retries
     */
    public PrismRetryHandler(int retryOnSameServer, boolean isRetriable) {
        this.retriable = isRetriable;
        // Tries closest first: the same server, then the same zone, then the rest of the region,
        // then other regions.
        this.setRetryOrder(RetryType.SAME_SERVER, RetryType.SAME_ZONE, RetryType.SAME_REGION, RetryType.OTHER_REGION);
        this.addRetryType(RetryType.SAME_SERVER, retryOnSameServer);
        addRetriableExceptions(retriableExceptions);
    }

    /**
     * Constructor for PrismRetryHandler
     *
     * @param retryOnSameServer the number of retries in the same server
     * @param isRetriable does the request support retries
     * @param retriableHttpCodes set of http error codes on which we want to retry
     */
    public PrismRetryHandler(int retryOnSameServer, boolean isRetriable, Set<Integer> retriableHttpCodes) {
        this(retryOnSameServer, isRetriable);
        this.addRetriableHttpCodes(retriableHttpCodes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxRetries(RetryType retryType, List<Server> serverList) {
        if (retryType == RetryType.SAME_SERVER) {
            // Count comes from addRetryType, and is 0 if none was set.
            final Integer retries = this.retryCounts.get(retryType);
            return null == retries ? 0 : retries;
        }
        // note - for the microregions we always return the size of the filtered list
        return filterList(retryType, serverList).size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Server> filterList(RetryType retryType, List<Server> serverList) {
        if (retryType == null) {
            throw new IllegalArgumentException("RetryType was null.");
        }

        // Region and zone come from the environment on every call. Names are compared ignoring
        // case.
        Region region = EnvVars.getApieRegion();
        Zone zone = EnvVars.getApieZone();
        switch (retryType) {
            case SAME_ZONE:
                List<Server> sameZoneList = new ArrayList<>();
                for (Server server : serverList) {
                    // The three tiers never overlap. A server with a null region or zone never
                    // matches, because equalsIgnoreCase(null) is false, so a null region always
                    // lands in OTHER_REGION.
                    if (region.getName().equalsIgnoreCase(server.getRegion())
                            && zone.getName().equalsIgnoreCase(server.getZone())) {
                        sameZoneList.add(server);
                    }
                }
                return sameZoneList;
            case SAME_REGION:
                List<Server> sameRegionList = new ArrayList<>();
                for (Server server : serverList) {
                    if (region.getName().equalsIgnoreCase(server.getRegion())
                            && !zone.getName().equalsIgnoreCase(server.getZone())) {
                        sameRegionList.add(server);
                    }
                }
                return sameRegionList;
            case OTHER_REGION:
                List<Server> otherRegionList = new ArrayList<>();
                for (Server server : serverList) {
                    if (!region.getName().equalsIgnoreCase(server.getRegion())) {
                        otherRegionList.add(server);
                    }
                }
                return otherRegionList;
            case ANY:
                // Returns the caller's list itself, not a copy.
                return serverList;
            case SAME_SERVER:
                // SAME_SERVER has no list to filter. getMaxRetries answers it without calling
                // here.
                throw new UnsupportedOperationException("Cannot filter the server list based on the retry type: " + retryType);
            default:
                throw new IllegalArgumentException("Unknown RetryType: " + retryType);
        }
    }


        /**
         *
         * {@inheritDoc }
         */
    @Override
    public boolean isRetriable(Throwable throwable, RetryType retryType) {
        // When retriable is false, no tier retries. The exception type is checked only for
        // SAME_SERVER, and other tiers retry on any throwable.
        if (retriable) {
            if (retryType == RetryType.SAME_SERVER) {
                boolean isFatal = isFatalError(throwable);
                boolean isRetriable = Utils.isPresentAsCause(throwable, getRetriableExceptions());
                return !isFatal && isRetriable;
            }
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public Map<RetryType, Integer> getRetryTypes() {
        final Map<RetryType, Integer> retryTypeMap = new HashMap<RetryType, Integer>(this.retryCounts);
        // These tiers get no fixed count here. getMaxRetries derives their limit from the filtered
        // list size.
        retryTypeMap.put(RetryType.SAME_ZONE, -1);
        retryTypeMap.put(RetryType.SAME_REGION, -1);
        retryTypeMap.put(RetryType.OTHER_REGION, -1);
        return retryTypeMap;
    }

    /**
     * Never fatal, so for SAME_SERVER only the retriable-exception check decides.
     */
    @Override
    public boolean isFatalError(Throwable e) {
        return false;
    }
}
