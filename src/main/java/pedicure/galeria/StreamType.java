/*
 * Single-valued enum naming the one way remote tracks are played.
 */
package pedicure.galeria;

/** How the player takes a remote track: streamed as it plays. */
public enum StreamType {
    STREAM
}
