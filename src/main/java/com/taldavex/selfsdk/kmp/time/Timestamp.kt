package com.taldavex.selfsdk.kmp.time

class Timestamp {
    companion object {
        /**
         * Loads the native libraries once, before now() can be bound and called.
         */
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }

        /**
         * Returns the current system timestamp
         * @return a 64 bit signed integer representing system time
         */
        external fun now(): Long
    }
}
