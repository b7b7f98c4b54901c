package com.seltatix.client.distribution.util;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.selector.misc.BufferedProxySelector;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * Diese Klasse liest die Proxy Einstellungen für eine gegebene URL und gibt diese zurück.
 */
public final class ProxyConfig {


    private static final Logger LOG = Logger.getLogger(ProxyConfig.class.getSimpleName());

    static {
        if (SystemUtils.IS_OS_WINDOWS) {
            LOG.log(Level.FINEST, "switching default proxy selector to proxy vole");
            final ProxySearch proxySearch = createProxySearch();
            proxySearch.setPacCacheSettings(10, 2 * 60 * 1000, BufferedProxySelector.CacheScope.CACHE_SCOPE_HOST_PORT);
            proxySearch.setPacCacheSettings(0, 0, BufferedProxySelector.CacheScope.CACHE_SCOPE_HOST_PORT);
            final ProxySelector proxySelector = proxySearch.getProxySelector();
            LOG.log(Level.FINEST, "proxy vole selector is ''{0}''!", proxySelector);

            if (proxySelector != null) {
                ProxySelector.setDefault(new CachingProxySelector(proxySelector));
            } else {
                LOG.log(Level.FINEST, "no proxy selector switching since proxy vole selector ist null");
            }
        }
    }

    private ProxyConfig() {
    }

    /**
     * Erzeugt die zu benutzende {@link ProxySearch Suche nach dem Proxy Server}.
     *
     * @return {@link ProxySearch}-Instanz
     */
    private static ProxySearch createProxySearch() {
        if (GraphicsEnvironment.isHeadless() || !SystemUtils.IS_OS_WINDOWS) {
            System.getProperty("com.seltatix.appstart.proxy.type", ConfigType.SYSTEM.name());
            return ProxySearch.getDefaultProxySearch();
        }

        final ConfigType type = getConfigType();
        final ProxySearch proxySearch = new ProxySearch();
        switch (type) {
            case AUTO:
                proxySearch.addStrategy(ProxySearch.Strategy.JAVA);
                proxySearch.addStrategy(ProxySearch.Strategy.BROWSER);
                break;
            case BACKGROUND:
                proxySearch.addStrategy(ProxySearch.Strategy.JAVA);
                proxySearch.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
                proxySearch.addStrategy(ProxySearch.Strategy.ENV_VAR);
                break;
            case BROWSER:
                proxySearch.addStrategy(ProxySearch.Strategy.BROWSER);
                break;
            case MANUAL:
                proxySearch.addStrategy(ProxySearch.Strategy.JAVA);
                proxySearch.addStrategy(ProxySearch.Strategy.ENV_VAR);
                break;
            case SYSTEM:
                proxySearch.addStrategy(ProxySearch.Strategy.JAVA);
                proxySearch.addStrategy(ProxySearch.Strategy.BROWSER);
                proxySearch.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
                proxySearch.addStrategy(ProxySearch.Strategy.ENV_VAR);
                break;
            default:
                break;
        }

        System.getProperty("com.seltatix.appstart.proxy.type", type.name());
        return proxySearch;
    }

    /**
     * Liest die Konfiguration.
     *
     * @return Konfiguration
     */
    private static ConfigType getConfigType() {
        final String typeName = System.getProperty("com.seltatix.appstart.proxy.type", ConfigType.AUTO.name());
        final ConfigType type = Arrays.stream(ConfigType.values()).filter(c -> StringUtils.equals(c.name(), typeName)).findFirst().orElse(null);

        if (type == null) {
            LOG.log(Level.FINEST, "Unknown proxy config type '" + typeName + "'!");
        }

        return type != null ? type : ConfigType.SYSTEM;
    }

    /**
     * Liest die Proxy Server Einstellungen für eine URL.
     *
     * @param aURL URL, zu der die Proxy Server Einstellungen gesucht werden
     * @return Proxy Server Einstellungen
     * @throws IllegalStateException soll die Proxy Einstellungen nicht gelesen werden
     */
    public static Proxy getProxy(final URL aURL) {
        final String protocol = aURL.getProtocol();
        if (StringUtils.equals(protocol, "jar")) {
            try {
                return getProxy(new URL(aURL.getPath()));
            } catch (final MalformedURLException me) {
                throw new UnsupportedOperationException("Could not get proxy for URL '" + aURL + "'!", me);
            }
        }

        if (isNotOneOf(StringUtils.lowerCase(protocol), "http", "https")) {
            LOG.log(Level.FINEST, "No proxy for unsupported protocol ''{0}''!", protocol);
            return Proxy.NO_PROXY;
        }

        final Proxy proxy = detectProxy(aURL);
        if (proxy == null || proxy.type() == Proxy.Type.DIRECT) {
            LOG.log(Level.FINEST, "No proxy for URL ''{0}''!", aURL.toExternalForm());
            return Proxy.NO_PROXY;
        }

        LOG.log(Level.FINEST, "Detected proxy is ''{0}''!", proxy);
        return proxy;
    }

    /**
     * Prüft, ob der übergebene Wert in den Vergleichswerten nicht vorkommt.
     *
     * @param aValue     Wert, der zu prüfen ist
     * @param aCompareValue Werte, gegen die <code>aValue</code> überprüft wird
     * @return <code>true</code> <code>aValue</code> nicht gegen eine der übergebenen Vergleichswerte ist
     */
    private static boolean isNotOneOf(final String aValue, final String... aCompareValue) {
        return !isOneOf(aValue, aCompareValue);
    }

    /**
     * Prüft, ob der übergebene Wert in den Vergleichswerten vorkommt.
     *
     * @param aValue     Wert, der zu prüfen ist
     * @param aCompareValue Werte, gegen die <code>aValue</code> überprüft wird
     * @return <code>true</code>, wenn <code>aValue</code> gegen einen der übergebenen Vergleichswerte ist
     */
    private static boolean isOneOf(final String aValue, final String... aCompareValue) {
        return Arrays.stream(aCompareValue).anyMatch(aCurrent -> StringUtils.equals(aValue, aCurrent));
    }

    /**
     * Reads the proxy server for the given url.
     *
     * @param aURL url to read proxy from
     * @return proxy for the given url
     */
    private static Proxy detectProxy(final URL aURL) {
        try {
            final Proxy proxy = detectProxy0(aURL);
            LOG.log(Level.FINEST, () -> "Proxy for URL '" + aURL + "' is '" + proxy + "'.");
            return proxy;
        } catch (final URISyntaxException use) {
            throw new IllegalStateException("Could not select proxy for URL '" + aURL.toString() + "'!" , use);
        }
    }

    /**
     * Sucht einen funktionierenden Proxy.
     *
     * @param aURL URL, zu der ein Proxy gesucht wird
     * @return gefundener Proxy oder {@link Proxy#NO_PROXY}
     * @throws URISyntaxException URL konnte nicht auf einen Proxy abgebildet werden
     */
    private static Proxy detectProxy0(final URL aURL) throws URISyntaxException {
        LOG.log(Level.FINEST, () -> "trying to detect a proxy");
        final List<Proxy> urlProxies = detectProxyList(aURL, ProxySelector.getDefault());
        return urlProxies.stream().findFirst().orElse(Proxy.NO_PROXY);
    }

    /**
     * Sucht die HTTP Proxies zu einer URL.
     *
     * @param aURL      URL, zu der ein Proxy gesucht wird
     * @param aSelector Proxy Selector
     * @return gefundene HTTP Proxies
     * @throws URISyntaxException URL konnte nicht auf einen Proxy abgebildet werden
     */
    private static List<Proxy> detectProxyList(final URL aURL, final ProxySelector aSelector) throws URISyntaxException {
        if (aSelector == null) {
            return Collections.emptyList();
        }

        final List<Proxy> urlProxies = aSelector.select(aURL.toURI());
        if (hasNoResult(urlProxies)) {
            return Collections.emptyList();
        }

        return urlProxies.stream().filter(Objects::nonNull).filter(aProxy -> aProxy.type() == Proxy.Type.HTTP).collect(Collectors.toList());
    }

    private static boolean hasNoResult(final List<Proxy> aProxies) {
        return aProxies == null || aProxies.isEmpty();
    }

    /**
     * Konfigurationstypen.
     */
    private enum ConfigType {
        AUTO,
        BACKGROUND,
        BROWSER,
        MANUAL,
        SYSTEM
    }

    /**
     * Cacht sich befüllenden Proxy Selektor.
     */
    private static class CachingProxySelector extends ProxySelector {

        private final ProxySelector delegate;
        private final Map<String, List<Proxy>> proxyCache;
        private final ReentrantReadWriteLock lock;

        CachingProxySelector(final ProxySelector aDelegate) {
            super();
            this.delegate = aDelegate;
            this.proxyCache = new HashMap<>();
            this.lock = new ReentrantReadWriteLock();
        }

        @Override
        public List<Proxy> select(final URI aUri) {
            final String key = getKey(aUri);
            this.lock.readLock().lock();
            try {
                final List<Proxy> proxies = proxyCache.get(key);
                if (proxies != null) {
                    return proxies;
                }
            } finally {
                this.lock.readLock().unlock();
            }

            this.lock.writeLock().lock();
            try {
                final List<Proxy> proxies = delegate != null ? delegate.select(aUri) : null;
                if (proxies != null && !proxies.isEmpty()) {
                    this.proxyCache.put(key, new ArrayList<>(proxies));
                }
                return proxies;
            } finally {
                this.lock.writeLock().unlock();
            }
        }

        @Override
        public void connectFailed(final URI aUri, final SocketAddress aAddress, final IOException aException) {
            final String key = getKey(aUri);
            this.lock.writeLock().lock();
            try {
                final List<Proxy> proxies = this.proxyCache.get(key);
                if (proxies != null) {
                    final ListIterator<Proxy> iter = proxies.listIterator();
                    while (iter.hasNext()) {
                        final Proxy proxy = iter.next();
                        // DIRECT proxies have no address
                        if (Objects.equals(proxy.address(), aAddress)) {
                            iter.remove();
                        }
                    }

                    if (proxies.isEmpty()) {
                        this.proxyCache.remove(key);
                    }
                }
            } finally {
                this.lock.writeLock().unlock();
            }

            delegate.connectFailed(aUri, aAddress, aException);
        }

        private String getKey(final URI aUri) {
            return aUri.getScheme() + "://" + aUri.getHost() + ':' + aUri.getPort();
        }
    }
}
