/*
 * Names rrd4j backend factories; RRDMemoryHandler looks each up by name().
 */
package ae.galdetor.arena.am.server.persistence;

public enum ERrdBackendStorage {
    FILE,MEMORY,NIO,SAFE
}
