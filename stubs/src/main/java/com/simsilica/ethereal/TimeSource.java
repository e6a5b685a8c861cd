// Stand-in for the com.simsilica.ethereal networking library, which no registry serves.
// Only the time source interface that this project's callers use.
package com.simsilica.ethereal;

/**
 *  A source of the (server) time that frames are stamped with.
 */
public interface TimeSource {
    public long getTime();
}
