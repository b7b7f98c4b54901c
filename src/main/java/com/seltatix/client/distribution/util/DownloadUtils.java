package com.seltatix.client.distribution.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.JarURLConnection;
import java.net.ProtocolException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

//@formatter:off
/**
 * lets you download files from the given url.
 */
public final class DownloadUtils {
	/** The logger for the {@link DownloadUtils}. */
	private static final Logger LOG = Logger.getLogger(DownloadUtils.class.getSimpleName());
	/** The HTTP Header method 'HEAD'. */
	private static final String REQUEST_METHOD_HEAD = "HEAD";
	/** The HTTP Header method 'GET'. */
	private static final String REQUEST_METHOD_GET = "GET";

	/**
	 * Dummy constructor to prevent users from create instances of this static class.
	 */
	private DownloadUtils() {
		super();
	}

	/**
	 * Downloads the file from the given URL and stores it to a temporary file. The download is done without using
	 * caches.
	 * 
	 * @param aDownloadURL
	 *            the URL of the file to download.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @see #downloadTempFile(String, boolean)
	 */
	public static File downloadTempFile(final String aDownloadURL) throws IOException {
		return downloadTempFile(aDownloadURL, false);
	}

	/**
	 * Downloads the file from the given URL and stores it to a temporary file. The method {@link File#deleteOnExit()}
	 * is called for the result file so that the file is deleted when the program has ended.<br>
	 * <br>
	 * If the downloading had failed, the (partially downloaded) file is not removed.<br>
	 * <br>
	 * If caches are activated, the download can be performed with the caches.
	 * 
	 * @param aDownloadURL
	 *            the URL of the file to download.
	 * @param aUseCaches
	 *            {@code true}-If the download should be done with caches, {@code false} otherwise.
	 * @return a handle to the downloaded file.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @see #downloadTempFile(URL, boolean)
	 */
	public static File downloadTempFile(final String aDownloadURL, final boolean aUseCaches) throws IOException {
		// new URL throws MalformedURLException, which is an IOException, for an unparseable
		// string.
		return downloadTempFile(new URL(aDownloadURL), aUseCaches);
	}

	/**
	 * Downloads the file from the given URL and stores it to a temporary file. If the downloading had failed, the
	 * (partially downloaded) file is not removed. The download is done without using caches.
	 * 
	 * @param aDownloadURL
	 *            the URL of the file to download.
	 * @param aPrefix
	 *            The prefix string to be used in generating the file's name; must be at least three characters long.
	 * @return a handle to the downloaded file.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @see #downloadTempFile(String, String, boolean)
	 */
	public static File downloadTempFile(final String aDownloadURL, final String aPrefix) throws IOException {
		return downloadTempFile(aDownloadURL, aPrefix, false);
	}

	/**
	 * Downloads the file from the given URL and stores it to a temporary file. If the downloading had failed, the
	 * (partially downloaded) file is not removed.<br>
	 * <br>
	 * If caches are activated, the download can be performed with the caches.
	 * 
	 * @param aDownloadURL
	 *            the URL of the file to download.
	 * @param aPrefix
	 *            The prefix string to be used in generating the file's name; must be at least three characters long.
	 * @param aUseCaches
	 *            {@code true}-If the download should be done with caches, {@code false} otherwise.
	 * @return a handle to the downloaded file.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @see #downloadTempFile(URL, String, boolean)
	 */
	public static File downloadTempFile(final String aDownloadURL, final String aPrefix, final boolean aUseCaches)
			throws IOException {
		return downloadTempFile(new URL(aDownloadURL), aPrefix, aUseCaches);
	}

	/**
	 * Downloads the file from the given URL and stores it to a temporary file. If the downloading had failed, the
	 * (partially downloaded) file is not removed. The download is done without using caches.
	 * 
	 * @param aDownloadURL
	 *            the URL of the file to download.
	 * @param aPrefix
	 *            The prefix string to be used in generating the file's name; must be at least three characters long.
	 * @param aSuffix
	 *            The suffix string to be used in generating the file's name; may be {@code null}, in which case the
	 *            suffix ".tmp" will be used.
	 * @return a handle to the downloaded file.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @see #downloadTempFile(String, String, String, boolean)
	 */
	public static File downloadTempFile(final String aDownloadURL, final String aPrefix, final String aSuffix)
			throws IOException {
		return downloadTempFile(aDownloadURL, aPrefix, aSuffix, false);
	}

	/**
	 * Downloads the file from the given URL and stores it to a temporary file. If the downloading had failed, the
	 * (partially downloaded) file is not removed.<br>
	 * <br>
	 * If caches are activated, the download can be performed with the caches.
	 * 
	 * @param aDownloadURL
	 *            the URL of the file to download.
	 * @param aPrefix
	 *            The prefix string to be used in generating the file's name; must be at least three characters long.
	 * @param aSuffix
	 *            The suffix string to be used in generating the file's name; may be {@code null}, in which case the
	 *            suffix ".tmp" will be used.
	 * @param aUseCaches
	 *            {@code true}-If the download should be done with caches, {@code false} otherwise.
	 * @return a handle to the downloaded file.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @see #downloadTempFile(URL, String, String, boolean)
	 */
	public static File downloadTempFile(final String aDownloadURL, final String aPrefix, final String aSuffix,
			final boolean aUseCaches) throws IOException {
		return downloadTempFile(new URL(aDownloadURL), aPrefix, aSuffix, aUseCaches);
	}

	/**
	 * Downloads the file from the given URL and stores it to a temporary file with the prefix "download-" and the
	 * suffix ".tmp". The download is done without using caches.
	 * 
	 * @param aDownloadURL
	 *            the URL of the file to download.
	 * @return a handle to the downloaded file.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @see #downloadTempFile(URL, String, String, boolean)
	 * @see #download(URL)
	 */
	public static File downloadTempFile(final URL aDownloadURL) throws IOException {
		// "download-" meets the three-character minimum that File.createTempFile requires for the
		// prefix.
		return downloadTempFile(aDownloadURL, "download-", false);
	}

	/**
	 * Downloads the file from the given URL and stores it to a temporary file with the prefix "download-" and the
	 * suffix ".tmp".
	 * <p>
	 * If caches are activated, the download can be performed with the caches.
	 * 
	 * @param aDownloadURL
	 *            the URL of the file to download.
	 * @param aUseCaches
	 *            {@code true}-If the download should be done with caches, {@code false} otherwise.
	 * @return a handle to the downloaded file.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @see #downloadTempFile(URL, String, String, boolean)
	 * @see #download(URL)
	 */
	public static File downloadTempFile(final URL aDownloadURL, final boolean aUseCaches) throws IOException {
		return downloadTempFile(aDownloadURL, "download-", aUseCaches);
	}

	/**
	 * Downloads the file from the given URL and stores it to a temporary file with the suffix ".tmp". The download is
	 * done without using caches.
	 * 
	 * @param aDownloadURL
	 *            the URL of the file to download.
	 * @param aPrefix
	 *            The prefix string to be used in generating the file's name; must be at least three characters long.
	 * @return a handle to the downloaded file.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @see #downloadTempFile(URL, String, String, boolean)
	 * @see #download(URL)
	 */
	public static File downloadTempFile(final URL aDownloadURL, final String aPrefix) throws IOException {
		return downloadTempFile(aDownloadURL, aPrefix, false);
	}

	/**
	 * Downloads the file from the given URL and stores it to a temporary file with the suffix ".tmp".
	 * <p>
	 * If caches are activated, the download can be performed with the caches.
	 * 
	 * @param aDownloadURL
	 *            the URL of the file to download.
	 * @param aPrefix
	 *            The prefix string to be used in generating the file's name; must be at least three characters long.
	 * @param aUseCaches
	 *            {@code true}-If the download should be done with caches, {@code false} otherwise.
	 * @return a handle to the downloaded file.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @see #downloadTempFile(URL, String, String, boolean)
	 * @see #download(URL)
	 */
	public static File downloadTempFile(final URL aDownloadURL, final String aPrefix, final boolean aUseCaches)
			throws IOException {
		return downloadTempFile(aDownloadURL, aPrefix, ".tmp", aUseCaches);
	}

	/**
	 * Downloads the file from the given URL and stores it to a temporary file.
	 * <p>
	 * The temporary file is created in the directory of {@link TempDirectory}.
	 * <p>
	 * The method {@link File#deleteOnExit()} is called for the result file so that the file is deleted when the program
	 * has ended.<br>
	 * <br>
	 * If the downloading had failed, the (partially downloaded) file is not removed.<br>
	 * <br>
	 * The download is done without using caches.
	 * 
	 * @param aDownloadURL
	 *            the URL of the file to download.
	 * @param aPrefix
	 *            The prefix string to be used in generating the file's name; must be at least three characters long.
	 * @param aSuffix
	 *            The suffix string to be used in generating the file's name; may be {@code null}, in which case the
	 *            suffix ".tmp" will be used.
	 * @return a handle to the downloaded file.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @see #downloadTempFile(URL, String, String, boolean)
	 * @see #download(URL)
	 */
	public static File downloadTempFile(final URL aDownloadURL, final String aPrefix, final String aSuffix)
			throws IOException {
		return downloadTempFile(aDownloadURL, aPrefix, aSuffix, false);
	}

	/**
	 * Downloads the file from the given URL and stores it to a temporary file.
	 * <p>
	 * The temporary file is created in the directory of {@link TempDirectory}.
	 * <p>
	 * The method {@link File#deleteOnExit()} is called for the result file so that the file is deleted when the program
	 * has ended.<br>
	 * <br>
	 * If the downloading had failed, the (partially downloaded) file is not removed.<br>
	 * <br>
	 * If caches are activated, the download can be performed with the caches.
	 * 
	 * @param aDownloadURL
	 *            the URL of the file to download.
	 * @param aPrefix
	 *            The prefix string to be used in generating the file's name; must be at least three characters long.
	 * @param aSuffix
	 *            The suffix string to be used in generating the file's name; may be {@code null}, in which case the
	 *            suffix ".tmp" will be used.
	 * @param aUseCaches
	 *            {@code true}-If the download should be done with caches, {@code false} otherwise.
	 * @return a handle to the downloaded file.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @see #download(URL)
	 */
	public static File downloadTempFile(final URL aDownloadURL, final String aPrefix, final String aSuffix,
			final boolean aUseCaches) throws IOException {
		// The temporary file is created in the TempDirectory directory before any network access,
		// so a bad URL or failed connection still leaves an empty file behind. File.createTempFile
		// rejects a prefix shorter than three characters and uses ".tmp" for a null suffix.
		final File result = File.createTempFile(aPrefix, aSuffix, TempDirectory.getInstance().getDirectory());
		// Registered before the download so that even a partially written file from a failed
		// download is removed when the JVM exits, though not earlier.
		result.deleteOnExit();
		// If this throws, the caller never receives the handle, and the file stays on disk until
		// exit.
		download(aDownloadURL, result, aUseCaches);
		return result;
	}

	/**
	 * Downloads the file from the given URL and stores it to a given file. The download is done without using caches.
	 * 
	 * @param aDownloadURL
	 *            the URL of the file to download.
	 * @param aDestination
	 *            the destination file.
	 * @return the fields of the header.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @see #download(URL, boolean)
	 * @see #downloadTempFile(URL, String, String, boolean)
	 */
	public static Map<String, List<String>> download(final URL aDownloadURL, final File aDestination)
			throws IOException {
		return download(aDownloadURL, aDestination, false);
	}

	/**
	 * Downloads the file from the given URL and stores it to a given file.<br>
	 * <br>
	 * If caches are activated, the download can be performed with the caches.
	 * 
	 * @param aDownloadURL
	 *            the URL of the file to download.
	 * @param aDestination
	 *            the destination file.
	 * @param aUseCaches
	 *            {@code true}-If the download should be done with caches, {@code false} otherwise.
	 * @return the fields of the header.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @see #downloadTempFile(URL, String, String, boolean)
	 */
	public static Map<String, List<String>> download(final URL aDownloadURL, final File aDestination,
			final boolean aUseCaches) throws IOException {
		return download(aDownloadURL, aDestination.toPath(), aUseCaches);
	}

	/**
	 * Downloads the file from the given URL and stores it to a given file. The download is done without using caches.
	 * 
	 * @param aDownloadURL
	 *            the URL of the file to download.
	 * @param aDestination
	 *            the destination file.
	 * @return the fields of the header.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @see #download(URL, boolean)
	 * @see #downloadTempFile(URL, String, String, boolean)
	 */
	public static Map<String, List<String>> download(final URL aDownloadURL, final Path aDestination)
			throws IOException {
		return download(aDownloadURL, aDestination, false);
	}

	/**
	 * Downloads the file from the given URL and stores it to a given file. The last modified time of the destination
	 * is set from the source if available.<br>
	 * <br>
	 * If caches are activated, the download can be performed with the caches.
	 * 
	 * @param aDownloadURL
	 *            the URL of the file to download.
	 * @param aDestination
	 *            the destination file.
	 * @param aUseCaches
	 *            {@code true}-If the download should be done with caches, {@code false} otherwise.
	 * @return the fields of the header.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @see #downloadTempFile(URL, String, String, boolean)
	 */
	public static Map<String, List<String>> download(final URL aDownloadURL, final Path aDestination,
			final boolean aUseCaches) throws IOException {
		// Local files are copied directly instead of being read through a URLConnection, and the
		// header is built from the copied file, so callers get header fields in both cases.
		if (Strings.CS.equals(aDownloadURL.getProtocol(), "file")) {
			copyFile(aDownloadURL, aDestination);
			// set last modified
			final HttpHeader header = new HttpHeader(aDestination.toFile());
			// Applies the last modified time taken from the header of the copied destination to
			// the destination itself.
			Files.setLastModifiedTime(aDestination, FileTime.fromMillis(header.getLastModified()));
			return header.getFields();
		}
		// Logged at INFO for every remote download; local file copies are not logged here.
		LOG.info(() -> "Downloading file from URL '" + aDownloadURL + "' to file '" + aDestination + "' "
				+ (aUseCaches ? "with" : "without") + " caches.");
		// TRUNCATE_EXISTING makes a shorter download replace a longer existing file completely.
		// The destination is created or truncated before connecting, so an HTTP error still leaves
		// an empty file. The private download closes this stream, which also flushes the buffer.
		Map<String, List<String>> header = download(aDownloadURL,
				IOUtils.buffer(Files.newOutputStream(aDestination, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
						StandardOpenOption.TRUNCATE_EXISTING)),
				aUseCaches);
		// The destination keeps its write time when the response has no Last-Modified header.
		final Long lastModified = getLastModified(header);
		if (lastModified != null) {
			Files.setLastModifiedTime(aDestination, FileTime.fromMillis(lastModified));
		}
		return header;
	}

	/**
	 * Copy file.
	 *
	 * @param aFromFileURL
	 *            the from file.
	 * @param aTo
	 *            the to path.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private static void copyFile(final URL aFromFileURL, final Path aTo) throws IOException {
		try {
			// Paths.get(URI) needs an absolute file URI; a URISyntaxException from toURI is
			// rethrown as an IOException.
			FileUtils.copy(Paths.get(aFromFileURL.toURI()), aTo);
		} catch (final URISyntaxException e) {
			throw new IOException("Could not open file '" + aFromFileURL.toExternalForm() + "'!", e);
		}
	}

	/**
	 * Downloads the file from the given URL. The download is done without using caches.
	 * 
	 * @param aURL
	 *            the URL of the file to download.
	 * @return a buffer containing the content of the downloaded file.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @see #download(URL, boolean)
	 * @see #downloadTempFile(URL, String, String, boolean)
	 */
	public static byte[] download(final URL aURL) throws IOException {
		return download(aURL, false);
	}

	/**
	 * Downloads the file from the given URL.<br>
	 * <br>
	 * If caches are activated, the download can be performed with the caches.
	 * 
	 * @param aURL
	 *            the URL of the file to download.
	 * @param aUseCaches
	 *            {@code true}-If the download should be done with caches, {@code false} otherwise.
	 * @return a buffer containing the content of the downloaded file.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @see #downloadTempFile(URL, String, String, boolean)
	 */
	public static byte[] download(final URL aURL, final boolean aUseCaches) throws IOException {
		LOG.info(() -> "Downloading file from URL '" + aURL + "' " + (aUseCaches ? "with" : "without") + " caches.");
		// 16384 bytes is only the starting capacity; the buffer grows for larger downloads.
		ByteArrayOutputStream out = new ByteArrayOutputStream(16384);
		download(aURL, out, aUseCaches);
		return out.toByteArray();
	}

	/**
	 * Takes ownership of aOut and closes it on every path, including when connect throws before
	 * any byte is copied.
	 */
	@SuppressWarnings("squid:S3776")
	private static Map<String, List<String>> download(final URL aURL, final OutputStream aOut,
			final boolean aUseCaches) throws IOException {
		LOG.finest(() -> "Start download file from URL '" + aURL + "'...");
		try (OutputStream out = aOut) {
			// connect already throws for any HTTP status other than 200, so error bodies are never
			// written to the output.
			final URLConnection connection = connect(aURL, aUseCaches);
			try (InputStream in = IOUtils.buffer(connection.getInputStream())) {
				IOUtils.copy(in, out);
				LOG.finest(() -> "End download file from URL '" + aURL + "'.");
				// The header fields are read after the body has been copied completely and are
				// returned to the caller.
				return connection.getHeaderFields();
			}
		}
	}

	@SuppressWarnings("squid:S4449")
	private static URLConnection connect(final URL aURL, final boolean aUseCaches) throws IOException {
		return connect(aURL, aUseCaches, REQUEST_METHOD_GET);
	}

	@SuppressWarnings("squid:S4449")
	private static URLConnection connect(final URL aURL, final boolean aUseCaches, final String aMethod)
			throws IOException {
		// Jar URLs are opened without a proxy; every other protocol uses the proxy chosen by
		// ProxyConfig for that URL.
		final URLConnection connection = Strings.CS.equals("jar", aURL.getProtocol()) ? aURL.openConnection()
				: aURL.openConnection(ProxyConfig.getProxy(aURL));
		// 10000 ms is 10 seconds, and only establishing the connection is bounded. Reading the
		// body uses the connection's default read timeout.
		connection.setConnectTimeout(10000);
		// Jar connections never use caches, whatever aUseCaches says.
		connection.setUseCaches(aUseCaches && !(connection instanceof JarURLConnection));
		connection.setAllowUserInteraction(false);
		connection.setDoOutput(false);
		// The request method has to be set before connect(); HttpURLConnection rejects changing it
		// once connected.
		prepareHttpConnection(connection, aMethod);
		// For HTTP, the response code is read right after connecting, before any body is consumed.
		connection.connect();
		exceptionOnError(connection);
		return connection;
	}

	private static void prepareHttpConnection(final URLConnection aConnection, final String aMethod)
			throws ProtocolException {
		if (aConnection instanceof HttpURLConnection) {
			prepareHttpConnection((HttpURLConnection) aConnection, aMethod);
		}
	}

	private static void prepareHttpConnection(final HttpURLConnection aConnection, final String aMethod)
			throws ProtocolException {
		// Redirects are not followed, so a 3xx response reaches exceptionOnError and is thrown as
		// an HttpException.
		aConnection.setInstanceFollowRedirects(false);
		// HEAD is used for header queries and GET for downloads.
		aConnection.setRequestMethod(aMethod);
	}

	/**
	 * Exception on error.
	 *
	 * @param aConnection
	 *            the connection.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	static void exceptionOnError(final URLConnection aConnection) throws IOException {
		// Only HTTP connections are checked; jar, file and other protocols never throw here.
		if (aConnection instanceof HttpURLConnection) {
			exceptionOnError((HttpURLConnection) aConnection);
		}
	}

	private static void exceptionOnError(final HttpURLConnection aConnection) throws IOException {
		final int code = aConnection.getResponseCode();
		LOG.log(getLogLevel(code), () -> "Received response code " + code + " for " + aConnection.getRequestMethod()
				+ " request from '" + aConnection.getURL() + "'.");
		// Only 200 counts as success, so 204, 206 and every 3xx code throw as well.
		if (code != HttpURLConnection.HTTP_OK) {
			throw new HttpException(aConnection.getURL(), code);
		}
	}

	/**
	 * Gets the log level for given http response code
	 *
	 * @param aHttpResponseCode
	 *            the http response code
	 * @return the log level
	 */
	private static Level getLogLevel(final int aHttpResponseCode) {
		// Any code other than 200 is logged at WARNING, even if the caller handles the resulting
		// exception.
		return aHttpResponseCode == HttpURLConnection.HTTP_OK ? Level.FINEST : Level.WARNING;
	}

	/**
	 * Gets the last modified in milliseconds.
	 *
	 * @param aHeaderFields
	 *            the header fields.
	 * @return the last modified in milliseconds or {@code null} if not available.
	 */
	private static Long getLastModified(final Map<String, List<String>> aHeaderFields) {
		return new HttpHeader(aHeaderFields).getLastModified();
	}

	/**
	 * Gets the last modified in milliseconds.
	 * 
	 * @param aURL
	 *            the URL.
	 * @return the last modified in milliseconds or {@code null} if not available.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static Long getLastModified(final URL aURL) throws IOException {
		// local file
		if (Strings.CS.equals(aURL.getProtocol(), "file")) {
			try {
				// File.lastModified returns 0 for a missing file, so a nonexistent local file
				// yields 0 rather than null.
				return Long.valueOf(new File(aURL.toURI()).lastModified());
			} catch (final URISyntaxException e) {
				throw new IOException("Could not detect last modified of file '" + aURL.toExternalForm() + "'!", e);
			}
		}
		final String result;
		// Any I/O failure, including a non-200 response, is turned into null here. getLength
		// propagates the same failures instead.
		try {
			result = getHeaderField(aURL, HttpHeader.LAST_MODIFIED);
		} catch (IOException aE) {
			return null;
		}
		// A missing or blank header also yields null, with a warning.
		if (StringUtils.isBlank(result)) {
			LOG.warning(() -> "Could not get last modified (" + result + ") from '" + aURL + "'!");
			return null;
		}
		LOG.finest(() -> "last modified of '" + aURL + "' is '" + result + '\'');
		return Long.valueOf(DateTimeUtils.httpHeaderTimeToMillis(result));
	}

	/**
	 * Gets the length of a file.
	 * 
	 * @param aURL
	 *            the URL.
	 * @return the length of the file.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static Long getLength(final URL aURL) throws IOException {
		// local file
		if (Strings.CS.equals(aURL.getProtocol(), "file")) {
			try {
				// File.length returns 0 for a missing file, so a nonexistent local file reports
				// length 0.
				return Long.valueOf(new File(aURL.toURI()).length());
			} catch (final URISyntaxException e) {
				throw new IOException("Could not detect last modified of file '" + aURL.toExternalForm() + "'!", e);
			}
		}
		// Each call sends its own HEAD request. A non-numeric Content-Length makes Long.valueOf
		// throw NumberFormatException.
		final String length = getHeaderField(aURL, HttpHeader.CONTENT_LENGTH);
		return StringUtils.isNotBlank(length) ? Long.valueOf(length) : null;
	}

	/**
	 * Gets the header of the given file.
	 * 
	 * @param aURL
	 *            the URL of the file.
	 * @return the header of the file.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static HttpHeader getHeader(final URL aURL) throws IOException {
		// local file
		if (Strings.CS.equals(aURL.getProtocol(), "file")) {
			// Wraps a URISyntaxException as an IOException, like the other local-file branches.
			final File file = toFile(aURL);
			LOG.finest(() -> "Getting file header from local file '" + file.getAbsolutePath() + "'...");
			return new HttpHeader(file);
		}
		// HEAD transfers headers only, and the connection is opened without caches.
		return new HttpHeader(connect(aURL, false, REQUEST_METHOD_HEAD).getHeaderFields());
	}

	/**
	 * Gets the file for the given URL.
	 *
	 * @param aFileURL
	 *            the file URL.
	 * @return the file for given URL.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private static File toFile(final URL aFileURL) throws IOException {
		try {
			return new File(aFileURL.toURI());
		} catch (final URISyntaxException e) {
			throw new IOException("Illegal file URL '" + aFileURL.toExternalForm() + "'!", e);
		}
	}

	/**
	 * Gets a header field from a URL.
	 * 
	 * @param aURL
	 *            the URL.
	 * @param aFieldName
	 *            the name of the field to read.
	 * @return the value of the field with the given name.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static String getHeaderField(final URL aURL, final String aFieldName) throws IOException {
		LOG.finest(() -> "Downloading file header from URL '" + aURL.getFile() + "'...");
		// Opens a new HEAD connection on every call and returns null if the field is absent.
		return connect(aURL, false, REQUEST_METHOD_HEAD).getHeaderField(aFieldName);
	}
}
//@formatter:on
