/*
 * Provides a cross-process lock on a directory by holding a file lock on a ".lock" file inside it,
 * usable in try-with-resources. newLock blocks until the lock is taken, retrying whenever
 * something in the directory is deleted and at least every five seconds; unlock releases it and
 * clears the state so lock can be called again.
 */
package com.seltatix.client.distribution.main;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

public final class DirectoryLock implements AutoCloseable {

    //~ CONSTANTS

    private static final Logger LOG = Logger.getLogger(DirectoryLock.class.getSimpleName());
    private static final String DEFAULT_NAME = ".lock";

    //~ ATTRIBUTES

    private final Path lockFile;
    private FileChannel channel;
    private FileLock lock;

    //~ CONSTRUCTOR

    private DirectoryLock(Path aLockDir) {
        lockFile = aLockDir.resolve( DEFAULT_NAME );
    }

    //~ STATIC METHODS

    public static DirectoryLock newLock(File aLockDir) {
        return newLock( aLockDir.toPath() );
    }

    /**
     * Blocks while another process holds the lock; on interruption or an I/O error it returns an
     * unlocked instance, so callers should check isLocked.
     */
    public static DirectoryLock newLock(Path aLockDir) {
        DirectoryLock lock = new DirectoryLock( aLockDir );
        lock.lock();
        return lock;
    }

    //~ METHODS

    public void lock() {
        // Repeated calls on an already locked instance do nothing.
        if ( isLocked() ) {
            return;
        }

        try {
            lock( lockFile.getParent() );
        } catch ( InterruptedException ex ) {
            // The interrupt flag is restored and the method returns without the lock.
            Thread.currentThread().interrupt();
        } catch ( IOException ex ) {
            LOG.log( Level.SEVERE , "Could not establish lock!" , ex );
        }
    }

    /**
     * Watches the lock file's directory, which is the directory given to newLock.
     */
    private void lock(Path aDir) throws IOException, InterruptedException {
        try ( WatchService watcher = aDir.getFileSystem().newWatchService() ) {
            aDir.register( watcher , StandardWatchEventKinds.ENTRY_DELETE );

            while ( !establishLock() ) {
                // wait for deletions in the lock directory, retry every 5 seconds
                WatchKey key = watcher.poll( 5, TimeUnit.SECONDS );
                if ( key == null ) {
                    // A timeout still leads to another attempt, so a lock released without a
                    // deletion in the directory is picked up within five seconds.
                    continue;
                }

                key.pollEvents();
                // A failed reset means the key is no longer valid, for example when the directory
                // is gone; the loop then ends without a lock.
                if ( !key.reset() ) {
                    key.cancel();
                    break;
                }
            }
        }
    }

    private boolean establishLock() {
        lock = createLock();
        return lock != null;
    }

    private FileLock createLock() {
        try {
            // A new channel is opened on every attempt and kept in the field only while its lock
            // is held.
            channel = FileChannel.open( lockFile , StandardOpenOption.CREATE,
                StandardOpenOption.READ , StandardOpenOption.WRITE , StandardOpenOption.SYNC );
            FileLock fileLock = channel.tryLock();
            if ( fileLock == null ) {
                // A null lock means another process holds it; closing the channel keeps retries
                // from leaking open files.
                channel.close();
            }
            return fileLock;
        } catch ( IOException ex ) {
            LOG.log( Level.SEVERE , "Could create lock!" , ex );
            IOUtils.closeQuietly( channel );
            return null;
        }
    }

    public boolean isLocked() {
        // A lock becomes invalid once released or once its channel is closed.
        return lock != null && lock.isValid();
    }

    @Override
    public void close() {
        unlock();
    }
    
    public void unlock() {
        if ( isLocked() ) {
            try {
                lock.release();
                channel.close();
            } catch ( IOException ex ) {
                LOG.log( Level.SEVERE , "Could not unlock!" , ex );
            }
            // Both fields are cleared even when release or close fails, so a later lock call
            // starts from scratch.
            channel = null;
            lock = null;
        }
    }
    
    //~ GETTER/SETTER
    
    public Path getLockFile() {
        return lockFile;
    }
}
