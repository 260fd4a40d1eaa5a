// Stand-in for AnalyzerProgressListener of LeakCanary's analyzer (leakcanary-analyzer 1.6.3), which
// the registry does not serve: leakcanary-android's HeapAnalyzerService implements it, so the class
// must exist for LeakCanary.isInAnalyzerProcess to load that service class. No heap is analysed here.
package com.squareup.leakcanary;

public interface AnalyzerProgressListener {

    enum Step {
        READING_HEAP_DUMP_FILE,
        PARSING_HEAP_DUMP,
        DEDUPLICATING_GC_ROOTS,
        FINDING_LEAKING_REF,
        FINDING_SHORTEST_PATH,
        BUILDING_LEAK_TRACE,
        COMPUTING_DOMINATORS,
        COMPUTING_BITMAP_SIZE
    }

    void onProgressUpdate(Step step);
}
