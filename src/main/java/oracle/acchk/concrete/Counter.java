package oracle.acchk.concrete;

/**
 * Holds the counts of passed, failed and warning results that the summary prints.
 */
class Counter {
    static int passed = 0;
    static int failed = 0;
    static int warn = 0;
}
