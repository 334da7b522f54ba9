/*
 * Stand-in for LDNetDiagnoService's listener (com.netease.LDNetDiagnoService), which no registry
 * serves. Every call arrives on the main thread.
 */
package com.netease.LDNetDiagnoService;

public interface LDNetDiagnoListener {
    /** The trace ended; the argument is the whole log. */
    void onDataSuccessfully(String log);

    /** The trace could not run. */
    void onDataFailed();

    /** One more line of the log, ending in a line break. */
    void onLogUpdated(String line);
}
