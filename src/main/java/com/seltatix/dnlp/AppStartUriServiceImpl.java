/*
 * Passes an appstart URI invocation between processes of the same application over loopback
 * sockets. A launching process calls fireAppStartUriInvokedEvent, which looks up the instance
 * locks for the app id and sends the serialized event to each valid lock's port until one reports
 * it consumed; invalid locks are deleted on the way. A running process that registers a listener
 * starts, once and only if no valid lock exists, a daemon thread with a server that publishes its
 * port in the lock, accepts one connection at a time, filters deserialization to the event class,
 * hands the event to the listeners and replies with the consumed flag. A lock and condition let
 * callers wait for that server to start or stop.
 */
package com.seltatix.dnlp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppStartUriServiceImpl implements AppStartUriService {
    private static final Logger LOG = Logger.getLogger(AppStartUriServiceImpl.class.getName());
    /**
     * Numbers server threads so each gets a distinct name.
     */
    private static final AtomicInteger THREAD_COUNTER = new AtomicInteger();
    private final String appId;
    private final List<AppStartUriEventListener> listeners;

    /**
     * These three fields are written only inside the synchronized init, so at most one server is
     * started per instance.
     */
    private boolean initialized;
    private AppStartUriEventListenerServer eventListenerServer;
    private Thread serverThread;

    AppStartUriServiceImpl(String aAppId) {
        appId = aAppId;
        listeners = new CopyOnWriteArrayList<>();
    }

    public static AppStartUriEvent fireAppStartUriInvokedEvent(AppStartUri aUri) {
        AppStartUriEvent event = new AppStartUriEventImpl(
            aUri.getUri(),
            aUri.getAppId(),
            aUri.getArgs());

        // A true reply from any instance marks the event consumed locally, which stops the
        // remaining instances from being tried.
        for (InstanceLock lockFile : InstanceLock.getAll(aUri.getAppId())) {
            sendEventToRunningApplication(event, lockFile);
            if (event.isConsumed()) {
                break;
            }
        }
        return event;
    }

    private static void sendEventToRunningApplication(AppStartUriEvent aEvent, InstanceLock aLockFile) {
        if (aLockFile.isValid()) {
            sendEventToRunningApplication(aEvent, aLockFile.getPort());
        } else {
            deleteOutdatedLock(aLockFile);
        }
    }

    private static void sendEventToRunningApplication(AppStartUriEvent aEvent, int aPort) {
        LOG.info(() -> "Try to notify a running instance of the app about the uri invocation event "
            + "(port " + aPort + ")");
        // A null host makes Socket connect to the loopback address, matching the loopback-only
        // server socket.
        try (Socket serverCommunicationSocket = new Socket((String) null, aPort)) {
            sendEvent(aPort, aEvent, serverCommunicationSocket);
        } catch (UnknownHostException aE) {
            throw new IllegalStateException("Failed to resolve localhost", aE);
        } catch (IOException aE) {
            LOG.log(Level.SEVERE, aE, () -> "Failed to notify a running instance of the app about the "
                + "uri invocation");
        }
    }

    private static void sendEvent(int aPort, AppStartUriEvent aEvent, Socket aSocket) throws IOException {
        // The output stream is built first because ObjectInputStream's constructor blocks until it
        // reads the peer's header; the server builds its streams in the opposite order, so neither
        // side waits forever.
        try (ObjectOutputStream out = new ObjectOutputStream(aSocket.getOutputStream());
             ObjectInputStream in = new ObjectInputStream(aSocket.getInputStream());
        ) {
            out.writeObject(aEvent);
            processResponse(aEvent, in);
        } catch (SocketTimeoutException e) {
            throw new IOException("Failed to notify the process running on port " + aPort + " about the event (timeout)", e);
        }
    }

    private static void processResponse(
        AppStartUriEvent aEvent,
        ObjectInputStream aInputStream) throws IOException {

        // The server's reply is a single boolean: the event's consumed flag after its listeners
        // ran.
        if (aInputStream.readBoolean()) {
            LOG.info(() -> "The uri invocation event has been consumed by the instance. Exiting.");
            aEvent.consume();
        } else {
            LOG.info(() -> "The uri invocation event has not been consumed by the instance");
        }
    }

    private static ObjectInputStream newEventInputStream(InputStream aIn) throws IOException {
        // Only AppStartUriEventImpl and String[] class descriptors are accepted, so any other
        // class in the stream throws before it is loaded; String values themselves are serialized
        // as string records and do not pass through resolveClass.
        return new ObjectInputStream(aIn) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass aDesc) throws IOException, ClassNotFoundException {
                String name = aDesc.getName();
                if (! AppStartUriEventImpl.class.getName().equals(name)
                    && ! String[].class.getName().equals(name)) {
                    throw new InvalidClassException(name, "Unexpected class in uri invocation event");
                }
                return super.resolveClass(aDesc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] aInterfaces) throws IOException {
                throw new InvalidClassException("Unexpected proxy class in uri invocation event");
            }
        };
    }

    private static void deleteOutdatedLock(InstanceLock aLockFile) {
        try {
            aLockFile.delete();
            LOG.info(() -> "Deleted an outdated instance lock: " + aLockFile);
        } catch (IOException e) {
            // A failed delete is only logged, so the stale lock is tried and deleted again on the
            // next fire.
            LOG.info(() -> "Failed to delete an invalid instance lock file: " + aLockFile);
        }
    }

    @Override
    public void addUriInvocationListener(AppStartUriEventListener aListener) {
        // Registering a listener is what starts the server; if another instance already holds a
        // valid lock, no server runs here and listeners added to this object are never called.
        init();
        listeners.add(aListener);
    }

    private synchronized void init() {
        if (initialized) {
            return;
        }
        // Set before the lock check, so a failed server start is not retried by later calls.
        initialized = true;
        InstanceLock lockFile = new InstanceLock(appId);
        if (! lockFile.isValid()) {
            startListeningServer(lockFile);
        }
    }

    private void startListeningServer(InstanceLock aLockFile) {
        eventListenerServer = new AppStartUriEventListenerServer(aLockFile);
        serverThread = new Thread(
            eventListenerServer,
            "AppStartUriEventListenerServer-" + THREAD_COUNTER.incrementAndGet());
        serverThread.setDaemon(true);
        serverThread.start();
    }

    @Override
    public void removeUriInvocationListener(AppStartUriEventListener aListener) {
        listeners.remove(aListener);
    }

    /**
     * Blocks until the server has published its port or has stopped; requires init to have started
     * a server.
     */
    void awaitServerStartup() throws InterruptedException {
        eventListenerServer.awaitRun();
    }

    void destroy() throws InterruptedException {
        if (eventListenerServer != null) {
            eventListenerServer.shutdownAndWait();
        }
    }

    private final class AppStartUriEventListenerServer implements Runnable {
        private final InstanceLock lockFile;
        private final AtomicBoolean shutdown;
        private final AtomicBoolean running;
        private final ReentrantLock runLock;
        private final Condition runCondition;
        private ServerSocket acceptorSocket;

        AppStartUriEventListenerServer(InstanceLock aLockFile) {
            lockFile = aLockFile;
            shutdown = new AtomicBoolean();
            running = new AtomicBoolean();
            runLock  = new ReentrantLock();
            runCondition = runLock.newCondition();
        }

        @Override
        public void run() {
            // Port 0 lets the system pick a free port, the backlog is 50, and binding to loopback
            // keeps other hosts from connecting.
            try (ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
                acceptorSocket = serverSocket;
                // The lock records the chosen port so launching processes can find it; running is
                // set only afterwards, so awaitRun returns once the port is published.
                lockFile.create(acceptorSocket.getLocalPort());
                LOG.info(() -> "AppStartUriEventListenerServer runs on port " + acceptorSocket.getLocalPort());
                setRunning(true);
                listenForEvents(acceptorSocket);
            } catch (IOException aE) {
                LOG.log(Level.SEVERE, "Failed to start AppStartUriEventListenerServer", aE);
            } finally {
                // Marking shutdown and clearing running here wakes awaitRun and awaitShutdown even
                // when the socket could not be opened.
                shutdown.set(true);
                setRunning(false);
            }
        }

        private void setRunning(boolean aRunning) {
            runLock.lock();
            try {
                running.set(aRunning);
                runCondition.signalAll();
            } finally {
                runLock.unlock();
            }
        }

        private void listenForEvents(ServerSocket aAcceptorSocket) {
            while (! shutdown.get()) {
                // Connections are handled one at a time on this thread. When awaitShutdown closes
                // the socket, accept throws, the error is logged and the loop then sees the
                // shutdown flag and exits.
                try (Socket clientSocket = aAcceptorSocket.accept()) {
                    processEvent(clientSocket);
                } catch (Exception e) {
                    LOG.log(Level.SEVERE, "Failed to process AppStartUriEvent", e);
                }
            }
        }

        private void processEvent(Socket clientSocket) throws IOException, ClassNotFoundException {
            // The input stream is built first to read the client's header before answering with
            // this side's own.
            try (ObjectInputStream in = newEventInputStream(clientSocket.getInputStream());
                 ObjectOutputStream out = new ObjectOutputStream(clientSocket.getOutputStream());) {
                AppStartUriEvent event = (AppStartUriEvent) in.readObject();
                // If a listener throws, no reply is written, so the sender's readBoolean fails and
                // it logs the failure.
                notifyAppStartUriEventListeners(event);
                out.writeBoolean(event.isConsumed());
            }
        }

        private void notifyAppStartUriEventListeners(AppStartUriEvent aEvent) {
            // Listeners run in registration order; the copy-on-write list lets other threads add
            // or remove listeners while this loop iterates over a snapshot.
            for (AppStartUriEventListener listener : listeners) {
                listener.onUriInvoked(aEvent);
                if (aEvent.isConsumed()) {
                    break;
                }
            }
        }

        public void awaitRun() throws InterruptedException {
            while (! running.get() && ! shutdown.get()) {
                runLock.lock();
                try {
                    // Rechecking under the lock closes the gap where setRunning could signal
                    // between the unlocked check and await; the outer loop also covers spurious
                    // wakeups.
                    if (! running.get() && ! shutdown.get()) {
                        runCondition.await();
                    }
                } finally {
                    runLock.unlock();
                }
            }
        }

        public void shutdownAndWait() throws InterruptedException {
            // The flag alone does not end the loop, which may be blocked in accept; awaitShutdown
            // closes the socket to unblock it.
            shutdown.set(true);
            awaitShutdown();
        }

        public void awaitShutdown() throws InterruptedException {
            // running becomes true only after acceptorSocket is assigned, so the close below has a
            // socket to act on; the thread's finally block clears running and signals.
            while (running.get()) {
                runLock.lock();
                try {
                    if (running.get()) {
                        try {
                            // Unblocks the pending accept() of the listening thread
                            acceptorSocket.close();
                        } catch (Exception ignored) {

                        }
                        runCondition.await();
                    }
                } finally {
                    runLock.unlock();
                }
            }
        }
    }
}
