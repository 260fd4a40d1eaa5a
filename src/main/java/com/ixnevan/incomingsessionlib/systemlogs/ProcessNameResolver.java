package com.ixnevan.incomingsessionlib.systemlogs;

/**
 * Provides an Interface to resolve a process name from a given pid
 */
public interface ProcessNameResolver
{
    /**
     * Resolves a process name by a given pid
     * @param pid PID of a process id for which you want to resolve the process name
     * @return returns the process name
     */
    public String resolveProcessName(int pid);
}
