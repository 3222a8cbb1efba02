/*
 * Base class for the launcher's REST clients. It shares one Jackson mapper and one HttpClient, and
 * that client's TLS trust accepts a server chain if either the JRE's default store or the Windows
 * root store trusts it. send retries a failed TLS handshake first on a lazily built TLS 1.2 client
 * and then on a TLS 1.2 client pinned to HTTP/1.1. Before the first retry it logs diagnostics:
 * Java and OS details, protocols, the cause chain, a TCP probe and a scan of running processes.
 * Subclasses build requests with newRequestBuilder and call send. They turn non-success responses
 * into ApiException with createApiException and turn transport or parsing failures into one with
 * toNetworkException.
 */
package com.alvito.launcher.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.alvito.launcher.config.LauncherConstants;
import com.alvito.launcher.exception.ApiException;
import com.alvito.launcher.i18n.I18n;
import com.alvito.launcher.util.HttpUtil;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ApiClient {

    private static final Logger log = LoggerFactory.getLogger(ApiClient.class);

    /**
     * Static and shared by every subclass. JavaTimeModule lets Jackson map java.time types in the
     * DTOs.
     */
    protected static final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JavaTimeModule());

    /**
     * Built once when the class loads. If the combined trust store cannot be set up, it uses JRE
     * defaults.
     */
    protected static HttpClient httpClient = createHttpClient();
    /**
     * Volatile so that the double-checked locking in the getOrCreate methods publishes a fully
     * built client to other threads.
     */
    private static volatile HttpClient httpClientTls12;
    private static volatile HttpClient httpClientHttp11;

    /**
     * Only SSLHandshakeException triggers a fallback, so every other failure goes straight to the
     * caller. The HTTP/1.1 client is tried only when the TLS 1.2 client also fails its handshake,
     * and an exception from that last attempt propagates. The same request and handler are reused
     * for each attempt.
     */
    protected <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> handler) throws Exception {
        try {
            return httpClient.send(request, handler);
        } catch (SSLHandshakeException e) {
            logSslDiagnostics(e);
            log.warn("SSL handshake failed, retrying with TLS 1.2: {}", e.getMessage());
            try {
                return getOrCreateTls12Client().send(request, handler);
            } catch (SSLHandshakeException e2) {
                log.warn("TLS 1.2 also failed, retrying with HTTP/1.1 + TLS 1.2: {}", e2.getMessage());
                return getOrCreateHttp11Client().send(request, handler);
            }
        }
    }

    private static HttpClient getOrCreateTls12Client() {
        // The unsynchronized check keeps the common path lock-free. The second check inside the
        // lock stops two threads from each building a client.
        if (httpClientTls12 == null) {
            synchronized (ApiClient.class) {
                if (httpClientTls12 == null) {
                    httpClientTls12 = createTls12Client();
                }
            }
        }
        return httpClientTls12;
    }

    private static HttpClient getOrCreateHttp11Client() {
        if (httpClientHttp11 == null) {
            synchronized (ApiClient.class) {
                if (httpClientHttp11 == null) {
                    httpClientHttp11 = createHttp11Client();
                }
            }
        }
        return httpClientHttp11;
    }

    private static HttpClient createHttp11Client() {
        try {
            // createSslContext returns null when the Windows root store or an X509 trust manager
            // is missing. Initialising with null trust managers then gives a TLSv1.2 context with
            // the JRE's default trust.
            SSLContext sslContext = createSslContext("TLSv1.2");
            if (sslContext == null) {
                sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
            }
            log.info("Created HTTP/1.1 + TLS 1.2 fallback HTTP client");
            // Pins HTTP/1.1, whereas the other clients keep the builder's default version of
            // HTTP/2. Timeout and redirect settings match the primary client.
            return HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_1_1)
                    .connectTimeout(Duration.ofSeconds(15))
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .sslContext(sslContext)
                    .build();
        } catch (Exception e) {
            log.error("Failed to create HTTP/1.1 client: {}", e.getMessage());
            // The primary client is cached in the fallback field. This and every later fallback
            // through this path then repeat the primary client's configuration.
            return httpClient; // fallback to original client
        }
    }

    private static HttpClient createTls12Client() {
        try {
            SSLContext sslContext = createSslContext("TLSv1.2");
            if (sslContext == null) {
                sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
            }
            log.info("Created TLS 1.2 fallback HTTP client");
            return HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(15))
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .sslContext(sslContext)
                    .build();
        } catch (Exception e) {
            log.error("Failed to create TLS 1.2 client: {}", e.getMessage());
            return httpClient; // fallback to original client
        }
    }

    /**
     * Only logs. Any exception raised while gathering diagnostics is caught here, so the caller
     * still sees the original handshake failure and the retry still runs.
     */
    private static void logSslDiagnostics(SSLHandshakeException e) {
        try {
            // Java and OS version
            log.error("SSL diagnostics: java={} ({}), os={} {}",
                    System.getProperty("java.version"),
                    System.getProperty("java.vendor"),
                    System.getProperty("os.name"),
                    System.getProperty("os.version"));

            // Supported protocols
            SSLContext defaultContext = SSLContext.getDefault();
            String[] protocols = defaultContext.getSupportedSSLParameters().getProtocols();
            String[] enabledProtocols = defaultContext.getDefaultSSLParameters().getProtocols();
            log.error("SSL diagnostics: supported protocols={}, enabled protocols={}",
                    Arrays.toString(protocols), Arrays.toString(enabledProtocols));

            // Root cause chain
            log.error("SSL diagnostics: exception chain:");
            Throwable cause = e;
            while (cause != null) {
                log.error("  -> {}: {}", cause.getClass().getName(), cause.getMessage());
                cause = cause.getCause();
            }

            // Socket-level test: try plain TCP to see if port 443 is reachable
            try {
                // The host comes from API_BASE_URL, but the probe always uses port 443 with a
                // 5-second timeout, whatever port the URL names.
                String host = URI.create(LauncherConstants.API_BASE_URL).getHost();
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(host, 443), 5000);
                socket.close();
                log.error("SSL diagnostics: TCP connection to {}:443 OK (SSL is the problem, not network)", host);
            } catch (Exception tcpEx) {
                log.error("SSL diagnostics: TCP connection to port 443 FAILED: {}", tcpEx.getMessage());
            }

            // Check for common Windows antivirus processes
            detectAntivirus();
        } catch (Exception ex) {
            log.error("Failed to log SSL diagnostics: {}", ex.getMessage());
        }
    }

    /**
     * Lists running processes with tasklist as headerless CSV and matches each table entry as a
     * case-insensitive substring of that whole output. tasklist is a Windows command, so on other
     * systems start throws and the catch logs the failure.
     */
    private static void detectAntivirus() {
        try {
            Process process = new ProcessBuilder("tasklist", "/FO", "CSV", "/NH")
                    .redirectErrorStream(true)
                    .start();
            String output = new String(process.getInputStream().readAllBytes());
            process.waitFor(5, TimeUnit.SECONDS);

            String[][] avProcesses = {
                {"avp", "Kaspersky"}, {"kavfs", "Kaspersky"},
                {"avast", "Avast"}, {"avastsvc", "Avast"},
                {"avgnt", "Avira"}, {"avguard", "Avira"},
                {"ekrn", "ESET"}, {"egui", "ESET"},
                {"mbam", "Malwarebytes"},
                {"bdagent", "Bitdefender"}, {"vsserv", "Bitdefender"},
                {"mcshield", "McAfee"}, {"mfemms", "McAfee"},
                {"NortonSecurity", "Norton"}, {"ns.exe", "Norton"},
                {"drweb", "Dr.Web"}, {"dwservice", "Dr.Web"},
            };

            String outputLower = output.toLowerCase();
            var detected = new ArrayList<String>();
            for (String[] av : avProcesses) {
                // The second check reports each vendor once. For example, two running processes
                // that match entries sharing a vendor name add that name to the list only once.
                if (outputLower.contains(av[0].toLowerCase()) && !detected.contains(av[1])) {
                    detected.add(av[1]);
                }
            }
            if (detected.isEmpty()) {
                log.error("SSL diagnostics: no known antivirus detected in running processes");
            } else {
                log.error("SSL diagnostics: detected antivirus: {}", String.join(", ", detected));
            }
        } catch (Exception ex) {
            log.error("SSL diagnostics: failed to check antivirus processes: {}", ex.getMessage());
        }
    }

    /**
     * 15-second connect timeout with NORMAL redirects. If createSslContext returns null or throws,
     * the builder keeps the JRE's default SSL context.
     */
    private static HttpClient createHttpClient() {
        var builder = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.NORMAL);

        try {
            SSLContext sslContext = createSslContext();
            if (sslContext != null) {
                builder.sslContext(sslContext);
                log.info("Using combined JRE + Windows system SSL trust store");
            }
        } catch (Exception e) {
            log.warn("Failed to configure system SSL trust store, using JRE defaults: {}", e.getMessage());
        }

        return builder.build();
    }

    private static SSLContext createSslContext() throws Exception {
        return createSslContext("TLS");
    }

    /**
     * Initialising with a null KeyStore loads the JRE's default trust store. If the Windows-ROOT
     * keystore cannot be opened, or either factory yields no X509TrustManager, the method returns
     * null and callers fall back to JRE defaults.
     */
    private static SSLContext createSslContext(String protocol) throws Exception {
        // Create default JRE TrustManager
        TrustManagerFactory defaultTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        defaultTmf.init((KeyStore) null);

        // Try to get Windows system certificates
        KeyStore windowsStore;
        try {
            windowsStore = KeyStore.getInstance("Windows-ROOT");
            windowsStore.load(null, null);
        } catch (Exception e) {
            log.debug("Windows-ROOT keystore not available (not Windows?): {}", e.getMessage());
            return null;
        }

        TrustManagerFactory windowsTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        windowsTmf.init(windowsStore);

        X509TrustManager defaultTm = findX509TrustManager(defaultTmf);
        X509TrustManager windowsTm = findX509TrustManager(windowsTmf);

        if (defaultTm == null || windowsTm == null) {
            return null;
        }

        // Create combined trust manager that tries JRE first, then Windows
        X509TrustManager combinedTm = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                defaultTm.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // The JRE store is tried first. If it rejects the chain, the Windows store decides
                // alone, and the Windows store's exception is the one thrown.
                try {
                    defaultTm.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    // Try Windows cert store as fallback
                    windowsTm.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Returns the two issuer lists concatenated. A certificate present in both stores
                // appears twice.
                List<X509Certificate> issuers = new ArrayList<>();
                issuers.addAll(Arrays.asList(defaultTm.getAcceptedIssuers()));
                issuers.addAll(Arrays.asList(windowsTm.getAcceptedIssuers()));
                return issuers.toArray(new X509Certificate[0]);
            }
        };

        SSLContext sslContext = SSLContext.getInstance(protocol);
        sslContext.init(null, new TrustManager[]{combinedTm}, null);
        return sslContext;
    }

    private static X509TrustManager findX509TrustManager(TrustManagerFactory tmf) {
        // Returns the first X509TrustManager the factory offers, or null if there is none.
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager x509Tm) {
                return x509Tm;
            }
        }
        return null;
    }

    protected String getBaseUrl() {
        return LauncherConstants.API_BASE_URL;
    }

    protected HttpRequest.Builder newRequestBuilder() {
        // Every request carries these two headers. The language value is the current I18n locale's
        // language code, for example "en".
        return HttpRequest.newBuilder()
                .header("X-User-Agent", HttpUtil.USER_AGENT)
                .header(LauncherConstants.LANGUAGE_HEADER, I18n.getLocale().getLanguage());
    }

    protected ApiException createApiException(HttpResponse<String> response) {
        // Only 400, 401, 403 and 404 get their own codes. Any other status, for example 409 or
        // 503, maps to SERVER_ERROR while the numeric status is kept in the exception.
        String code = switch (response.statusCode()) {
            case 400 -> "BAD_REQUEST";
            case 401 -> "UNAUTHORIZED";
            case 403 -> "FORBIDDEN";
            case 404 -> "NOT_FOUND";
            default -> "SERVER_ERROR";
        };
        log.debug("API error response: status={}, body={}", response.statusCode(), response.body());
        String message = parseErrorMessage(response.body());
        return new ApiException(response.statusCode(), code, message);
    }

    protected String parseErrorMessage(String json) {
        // Falls back to "Server error" for an empty or null body, a missing "message" field, a
        // message that is neither text nor object, or JSON that fails to parse. A text message is
        // returned as is, and an object is treated as per-field validation errors.
        if (json == null || json.isEmpty()) return "Server error";
        try {
            JsonNode root = mapper.readTree(json);
            JsonNode messageNode = root.get("message");
            if (messageNode == null) return "Server error";
            if (messageNode.isTextual()) return messageNode.asText();
            if (messageNode.isObject()) {
                String formatted = formatValidationErrors(messageNode);
                return formatted != null ? formatted : "Server error";
            }
            return "Server error";
        } catch (Exception e) {
            log.warn("Failed to parse API error response: {}, body: {}", e.getMessage(), json);
            return "Server error";
        }
    }

    /**
     * Only array-valued fields count, and field names are dropped. For example,
     * {"email":["taken"],"name":["too short","bad"]} gives "taken\ntoo short\nbad". If no field
     * holds an array, null is returned and the caller substitutes "Server error".
     */
    private String formatValidationErrors(JsonNode node) {
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> entry = fields.next();
            if (entry.getValue().isArray()) {
                entry.getValue().forEach(v -> {
                    if (!sb.isEmpty()) sb.append("\n");
                    sb.append(v.asText());
                });
            }
        }
        return sb.isEmpty() ? null : sb.toString();
    }

    /**
     * Walks the cause chain from the outermost exception inward, and the first link that matches
     * wins. Within each link the checks run in the order SSL, timeout, connect, DNS.
     * HttpConnectTimeoutException is a subclass of HttpTimeoutException, so it maps to
     * TIMEOUT_ERROR. Status 0 marks that no HTTP response was received, and the NETWORK_ERROR
     * fallback uses the outermost exception's message.
     */
    protected ApiException toNetworkException(Exception e) {
        Throwable cause = e;
        while (cause != null) {
            if (cause instanceof SSLException) {
                return new ApiException(0, "SSL_ERROR", "SSL error: " + cause.getMessage());
            }
            if (cause instanceof HttpTimeoutException) {
                return new ApiException(0, "TIMEOUT_ERROR", "Timeout: " + cause.getMessage());
            }
            if (cause instanceof ConnectException) {
                return new ApiException(0, "CONNECT_ERROR", "Connection refused: " + cause.getMessage());
            }
            if (cause instanceof UnknownHostException) {
                return new ApiException(0, "DNS_ERROR", "DNS error: " + cause.getMessage());
            }
            cause = cause.getCause();
        }
        return new ApiException(0, "NETWORK_ERROR", "Network error: " + e.getMessage());
    }
}
