/*
 * Keeps a Subject and a consumer string per thread in two ThreadLocals, so each thread reads only
 * what it set itself; unset removes both, so a pooled thread that is reused does not carry the
 * earlier values.
 */
package com.sylatix.apie.aaa.common;

public final class SecurityContext {
    private static final ThreadLocal<Subject> subject = new ThreadLocal<Subject>();
    private static final ThreadLocal<String> consumer = new ThreadLocal<String>();

    private SecurityContext() {
        throw new UnsupportedOperationException();
    }

    public static void setSubject(Subject subject) {
        SecurityContext.subject.set(subject);
    }

    public static void setConsumer(String consumer) {
        SecurityContext.consumer.set(consumer);
    }

    public static void unset() {
        subject.remove();
        consumer.remove();
    }

    public static Subject getSubject() {
        return subject.get();
    }

    public static String getConsumer() {
        return consumer.get();
    }
}
