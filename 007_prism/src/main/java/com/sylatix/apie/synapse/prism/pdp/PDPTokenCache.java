/*
 * Supplies tokens for service-to-service calls from one process-wide instance, which keeps a
 * separate token cache for each target service QName. Each request is first reduced to a cache key
 * by matching its path against endpoint expressions, which PAPExpressionCallable fetches once per
 * target. Different paths that fit the same expression therefore share one key and one token. A
 * miss loads the token synchronously through PDPTokenCallable, while an entry past the refresh
 * interval is reloaded in the background and the old token is served meanwhile. Load failures
 * reach the caller as null.
 */
package com.sylatix.apie.synapse.prism.pdp;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.sylatix.apie.aaa.pdp.authz.PDPEndpointExpression;
import com.sylatix.apie.aaa.pdp.authz.PDPResponse;
import com.sylatix.apie.synapse.nucleus.constant.PropertyNames;
import com.sylatix.apie.synapse.nucleus.properties.SynapseProperties;
import com.sylatix.apie.synapse.prism.Method;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PDPTokenCache {

    private static final Logger LOGGER = LoggerFactory.getLogger(PDPTokenCache.class);

    private static final long DEFAULT_MAX_CACHE_SIZE = 1000L;
    /**
     * Seconds after a write before an entry is dropped and the next read must load afresh; used by
     * the expression cache and by every token cache.
     */
    private static final int DEFAULT_CACHE_EXPIRY = 840;
    /**
     * Seconds after a write before a read triggers a background reload; it sits 60 s below the
     * expiry, so a token read often enough is replaced before it expires.
     */
    private static final int DEFAULT_CACHE_REFRESH_INTERVAL = 780;

    private final Cache<QName, List<PDPEndpointExpression>> expressionCache;
    /**
     * A plain HashMap, so all access goes through the synchronized getCacheForTargetService;
     * entries are never removed, leaving one per target QName ever seen.
     */
    private final Map<QName, LoadingCache<PDPTokenCacheKey, PDPResponse>> tokenCacheManager = new HashMap<>();

    private static final PDPTokenCache INSTANCE = new PDPTokenCache();
    private static final ThreadFactory TOKEN_RELOADER_THREAD_FACTORY =
        new ThreadFactoryBuilder().setNameFormat("pdp-token-reloader-%d").build();
    /**
     * Runs the asynchronous token reloads, sized by the reload pool property with a default of
     * "2"; a non-numeric value makes Integer.valueOf throw during class initialisation.
     */
    private static final Executor TOKEN_RELOADER_THREADPOOL = Executors.newFixedThreadPool(
        Integer.valueOf(SynapseProperties.INSTANCE.getProperty(PropertyNames.PRISM_TOKEN_RELOAD_THREADPOOL_SIZE, "2")),
        TOKEN_RELOADER_THREAD_FACTORY);


    private PDPTokenCache() {
        this.expressionCache = CacheBuilder.newBuilder()
                .maximumSize(DEFAULT_MAX_CACHE_SIZE)
                .expireAfterWrite(DEFAULT_CACHE_EXPIRY, TimeUnit.SECONDS)
                .build();
    }

    public static PDPTokenCache getInstance() {
        return INSTANCE;
    }


    /*
     * Get the token for a service to service call.
     */
    public PDPResponse getToken(TokenCacheContext cacheContext) {
        PDPTokenCacheKey tokenCacheKey = buildTokenCacheKey(cacheContext);
        LOGGER.debug("Getting token for: {}", tokenCacheKey);
        PDPResponse token = getTokenFromCache(tokenCacheKey, cacheContext);
        LOGGER.debug("Raw Token: {}", token);
        return token;
    }

    private PDPTokenCacheKey buildTokenCacheKey(TokenCacheContext cacheContext) {
        // The expressions are matched against the path; a query in the URI takes no part.
        String uriString = cacheContext.getActualUri().getRawPath();
        String uriExpression = getUriExpression(cacheContext.getTargetQName(), cacheContext.getMethod(),
        		uriString, cacheContext.getCorrelationId());
        return new PDPTokenCacheKey(cacheContext, uriExpression);
    }

    /**
     * Returns the matching expression when there is one, and the raw path when nothing matches,
     * the match cannot be narrowed to one, or the fetch throws.
     */
    private String getUriExpression(QName targetQName, Method method, String uriString, String correlationId) {
        try {
            List<PDPEndpointExpression> allExpressions = expressionCache.get(targetQName,
                    new PAPExpressionCallable(targetQName, correlationId));
            String matchingUriExpression = getMatchingUriExpression(uriString, method, allExpressions);
            if (matchingUriExpression == null) {
                matchingUriExpression = uriString;
            }
            return matchingUriExpression;
        } catch (ExecutionException e) {
            LOGGER.error("Error executing PDPExpressionCallable", e);
            return uriString;
        }
    }

    protected String getMatchingUriExpression(String uriString, Method method, List<PDPEndpointExpression> allExpressions) {
        // split keeps a leading empty segment and drops trailing empty ones, so "/a/b" and "/a/b/"
        // both give ["", "a", "b"], three segments.
        String[] splitUri = uriString.split("/");
        List<String> matchingExpressions = getMatchingExpressions(splitUri, method, allExpressions);
        return getClosestMatchingExpression(matchingExpressions, 0, splitUri.length);
    }

    /**
     * Breaks ties by preferring literal segments from left to right. For path "/a/b" with matches
     * "/a/{x}" and "/{y}/b", index 0 is empty in both, and at index 1 only "/a/{x}" has a literal,
     * so it alone remains and is returned. A position where every candidate is a wildcard narrows
     * nothing, and if several candidates remain once index reaches length, the result is null.
     */
    private String getClosestMatchingExpression(List<String> matchingExpressions, int index, int length) {
        if (matchingExpressions.size() == 1) {
            return matchingExpressions.iterator().next();
        } else if (length - index == 0 || matchingExpressions.isEmpty()) {
            return null;
        }
        List<String> newMatchingExpressions = new ArrayList<>();
        for (String expression : matchingExpressions) {
            String[] splitExpression = expression.split("/");
            // index stays below each candidate's segment count, because every candidate has
            // exactly as many segments as the path.
            if (!isWildcard(splitExpression[index])) {
                newMatchingExpressions.add(expression);
            }
        }
        if (!newMatchingExpressions.isEmpty()) {
            return getClosestMatchingExpression(newMatchingExpressions, ++index, length);
        } else {
            return getClosestMatchingExpression(matchingExpressions, ++index, length);
        }
    }

    private boolean isWildcard(String s) {
        return s.startsWith("{") && s.endsWith("}");
    }

    private List<String> getMatchingExpressions(String[] splitUri, Method method, List<PDPEndpointExpression> allExpressions) {
        List<String> matchingExpressions = new ArrayList<>();
        for (PDPEndpointExpression expression : allExpressions) {
            // Compares the enum name with the expression's method string, so the text must match
            // exactly, for example "GET".
            if(method.name().equals(expression.getMethod())) {
                String[] splitExpression = expression.getUri().split("/");
                if (expressionsMatch(splitUri, splitExpression)) {
                    matchingExpressions.add(expression.getUri());
                }
            }
        }
        return matchingExpressions;
    }


    private boolean expressionsMatch(String[] splitUri, String[] splitExpression) {
        return splitUri.length == splitExpression.length && isMatching(splitUri, splitExpression);
    }


    /*
     * Checks each of the uri parts against the corresponding part of the expression. If there is a difference then
     * the expression is still a match if it is a wildcard.
     */
    private boolean isMatching(String[] splitUri, String[] splitExpression) {
        for (int i = 0; i < splitUri.length; i++) {
            // A segment wrapped in braces matches any path segment, an empty one included.
            if (!splitUri[i].equals(splitExpression[i]) && !isWildcard(splitExpression[i])) {
                return false;
            }
        }
        return true;
    }


    private PDPResponse getTokenFromCache(PDPTokenCacheKey tokenCacheKey, TokenCacheContext cacheContext) {
        LOGGER.debug("Looking for token in cache");
        LoadingCache<PDPTokenCacheKey, PDPResponse> targetServiceCache = getCacheForTargetService(cacheContext);
        try {
            // Blocks the caller on a miss; once an entry passes the refresh interval, this returns
            // the old token while reload runs.
            return targetServiceCache.get(tokenCacheKey);
        } catch (ExecutionException | UncheckedExecutionException e) {
            LOGGER.error("Error executing PDPTokenCallable", e);
            return null;
        }
    }

    /**
     * Synchronized because the HashMap is shared; this also means at most one cache is created per
     * target QName.
     */
    private synchronized LoadingCache<PDPTokenCacheKey, PDPResponse> getCacheForTargetService(TokenCacheContext cacheContext) {
        QName targetQName = cacheContext.getTargetQName();
        if (tokenCacheManager.containsKey(targetQName)) {
            LOGGER.debug("Returning existing cache for target service: {}", targetQName);
            return tokenCacheManager.get(targetQName);
        }
        LOGGER.info("Creating a new cache for target service: {}", targetQName);
        LoadingCache<PDPTokenCacheKey, PDPResponse> cache = CacheBuilder.newBuilder()
                .maximumSize(DEFAULT_MAX_CACHE_SIZE)
                .expireAfterWrite(DEFAULT_CACHE_EXPIRY, TimeUnit.SECONDS)
                .refreshAfterWrite(DEFAULT_CACHE_REFRESH_INTERVAL, TimeUnit.SECONDS)
                .build(new CacheLoader<PDPTokenCacheKey, PDPResponse>() {

                    @Override
                    public PDPResponse load(PDPTokenCacheKey key) throws Exception {
                        LOGGER.debug("Loading token for key {}", key);
                        // A first load sends refresh=false and runs on the calling thread.
                        Callable<PDPResponse> tokenCallable = new PDPTokenCallable(key, false);
                        return tokenCallable.call();
                    }

                    @Override
                    public ListenableFuture<PDPResponse> reload(PDPTokenCacheKey key, PDPResponse oldValue) {
                        LOGGER.debug("Reloading token for key {}", key);
                        // Reloads send refresh=true and run on the reloader pool; if a reload
                        // fails, Guava keeps serving the old value.
                        ListenableFutureTask<PDPResponse> task = ListenableFutureTask.create(new PDPTokenCallable(key, true));
                        TOKEN_RELOADER_THREADPOOL.execute(task);
                        return task;
                    }
                });
        tokenCacheManager.put(targetQName, cache);
        return cache;
    }
}
