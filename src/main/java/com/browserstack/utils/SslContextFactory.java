package com.browserstack.utils;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A TLS context for the reporting clients that also trusts the CA certificates in the file named by
 * the {@code browserstack.sslCertificatePath} system property (or the
 * {@code BROWSERSTACK_SSL_CERTIFICATE_PATH} environment variable), for example the CA of a
 * TLS-inspecting proxy. Without that setting, or when the file cannot be used, there is no custom
 * context and the JVM defaults apply.
 */
public class SslContextFactory {
    static final String CERTIFICATE_PATH_PROPERTY = "browserstack.sslCertificatePath";
    static final String CERTIFICATE_PATH_ENV = "BROWSERSTACK_SSL_CERTIFICATE_PATH";

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(SslContextFactory.class);

    private static boolean built;
    private static SSLContext sslContext;
    private static X509TrustManager trustManager;

    public static synchronized SSLContext buildIfConfigured() {
        if (!built) {
            built = true;
            String path = System.getProperty(CERTIFICATE_PATH_PROPERTY, System.getenv(CERTIFICATE_PATH_ENV));
            if (path != null && !path.trim().isEmpty()) {
                build(path.trim());
            }
        }
        return sslContext;
    }

    /** The trust manager of the custom context; null when there is none. */
    public static synchronized X509TrustManager getTrustManager() {
        buildIfConfigured();
        return trustManager;
    }

    private static void build(String path) {
        try {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
            int index = 0;
            // The JVM's own trusted CAs stay trusted; the file's CAs are added to them.
            for (X509Certificate certificate : defaultTrustManager(null).getAcceptedIssuers()) {
                store.setCertificateEntry("default-" + index++, certificate);
            }
            Collection<? extends Certificate> certificates;
            try (InputStream in = Files.newInputStream(Paths.get(path))) {
                certificates = CertificateFactory.getInstance("X.509").generateCertificates(in);
            }
            if (certificates.isEmpty()) {
                logger.error("No certificate found in {}; using the default trust store", path);
                return;
            }
            for (Certificate certificate : certificates) {
                store.setCertificateEntry("custom-" + index++, certificate);
            }
            X509TrustManager manager = defaultTrustManager(store);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {manager}, null);
            trustManager = manager;
            sslContext = context;
            logger.debug("Trusting {} certificate(s) from {}", certificates.size(), path);
        } catch (Exception e) {
            logger.error("Cannot use the certificates in {}; using the default trust store: {}", path, e.toString());
        }
    }

    private static X509TrustManager defaultTrustManager(KeyStore store) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        List<X509TrustManager> managers = new ArrayList<>();
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                managers.add((X509TrustManager) manager);
            }
        }
        return managers.get(0);
    }
}
