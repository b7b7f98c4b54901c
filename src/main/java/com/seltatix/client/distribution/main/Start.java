/*
 * Entry point that passes the command-line arguments unchanged to Starter.main.
 */
package com.seltatix.client.distribution.main;

import com.seltatix.client.distribution.main.start.Starter;

public final class Start {

    public static void main(String... aArgs) {
        Starter.main(aArgs);
    }
}
