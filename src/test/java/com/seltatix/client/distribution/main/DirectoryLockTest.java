/*
 * Checks that DirectoryLock.newLock waits for a lock held by another process. The test starts a
 * second JVM running this class's main on the same folder. That process takes the lock, prints
 * "locked", holds it for a second and exits 0. Only after reading that line does the test process
 * ask for the lock itself.
 */
package com.seltatix.client.distribution.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectoryLockTest {

    @Test
    void lockOfAnotherProcessIsAwaited(@TempDir Path aDir) throws Exception {
        // The child runs the same java and classpath, so it finds this class and DirectoryLock.
        Process holder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
            System.getProperty("java.class.path"), DirectoryLockTest.class.getName(), aDir.toString()).start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(holder.getInputStream(), StandardCharsets.UTF_8))) {
            // readLine blocks until the child prints, so the child holds the lock before newLock
            // is called here.
            assertEquals("locked", out.readLine());
        }

        try (DirectoryLock lock = DirectoryLock.newLock(aDir)) {
            assertTrue(lock.isLocked());
        }
        // Exit code 0 means the child released the lock and deleted "held" without an exception.
        assertEquals(0, holder.waitFor());
    }

    /** Holds the lock of the folder a second, then releases it and deletes a file in the folder. */
    public static void main(String... aArgs) throws Exception {
        Path dir = Paths.get(aArgs[0]);
        // createFile fails if "held" already exists, which ends the child with a nonzero code.
        Files.createFile(dir.resolve("held"));
        try (DirectoryLock lock = DirectoryLock.newLock(dir)) {
            System.out.println("locked");
            // Holds the lock for a second, so the parent's newLock has to wait.
            Thread.sleep(1000);
        }
        Files.delete(dir.resolve("held"));
    }
}
