package com.sylatix.apie.synapse.equilibrium.utils;

import com.sylatix.apie.synapse.equilibrium.loadbalancers.Server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A collection of utility methods for handling equilibrium library functionality
 * 
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Returns the servers that are alive and have not been tried yet
     */
    public static List<Server> filterOutServers(List<Server> serverList, Set<Server> serversAlreadyTried) {
        // Returns a new list in input order and leaves both arguments unchanged. The list is empty
        // when no server is alive and untried.
        List<Server> upServers = new ArrayList<>();
        for (Server server : serverList) {
            if (server.isAlive() && !serversAlreadyTried.contains(server)) {
                upServers.add(server);
            }
        }
        return upServers;
    }

    /**
     * Checks if the provided throwableToSearchIn contains (inside its cause chain) any of the throwable classes provided
     *
     * @param throwableToSearchIn The topmost throwable which might contain the throwableToSearchFor
     * @param throwableToSearchFor One of the classes to search in throwableToSearchIn
     * @return True if and only if the any of the classes in throwableToSearchFor is present in throwableToSearchIn
     */
    public static boolean isPresentAsCause(Throwable throwableToSearchIn, Collection<Class<? extends Throwable>> throwableToSearchFor) {
        // Walks at most 10 levels of the cause chain. This also ends cause cycles, but a match
        // deeper than 10 levels returns false.
        int infiniteLoopPreventionCounter = 10;
        Throwable currentThrowable = throwableToSearchIn;
        // A null throwable returns false.
        while (currentThrowable != null && infiniteLoopPreventionCounter > 0) {
            infiniteLoopPreventionCounter --;
            for (Class<? extends Throwable> c : throwableToSearchFor) {
                // Matches subclasses too: searching for IOException matches a
                // SocketTimeoutException.
                if (c.isAssignableFrom(currentThrowable.getClass())) {
                    return true;
                }
            }
            currentThrowable = currentThrowable.getCause();
        }
        return false;
    }
}
