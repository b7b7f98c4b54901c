/*
 * Contract for a launch strategy, run through one argument-free start call.
 */
package com.seltatix.client.distribution.main.start;

interface StartStrategy {
    void start();
}
