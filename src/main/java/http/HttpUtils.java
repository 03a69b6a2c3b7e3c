/*
 * Builds Apache HttpClient instances for inbound and outbound traffic. Each client is backed by a
 * pooled connection manager whose socket factory registry maps "http" to plain sockets and "https"
 * to a TLSv1.2 factory made by the private getSSLConnectionSocketFactory overloads. The outbound
 * client can also route through a ProxyBean, with basic credentials scoped to that proxy host, and
 * getHttpHost turns the bean's host:port text into the HttpHost used for that. In both builders a
 * failure to create the TLS context is logged, and the client is built from whatever the builder
 * held at that point.
 */
package http;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(HttpUtils.class);
  /**
   * Used as both the total and the per-route pool limit of the outbound client, so that client
   * holds at most two connections at once and further requests wait for a free one.
   */
  private static final int NUMBER_OF_CONNECTIONS = 2;

  /**
   * Per-route pool limit for the inbound client; its total limit is left at the connection
   * manager's default.
   */
  private static final int CONCURRENT_CONNECTIONS = 10;

  private HttpUtils() {
    // Private constructor for utility class
  }

  /**
   * Returns a client whose pooled connections are never kept alive, because the reuse strategy
   * below answers false for every response. If the TLS factory cannot be created, the catch falls
   * through to building a client with the builder's defaults and no custom connection manager.
   */
  public static HttpClient getInboundHttpClient() {
    HttpClientBuilder builder = HttpClientBuilder.create();

    try {
      final SSLConnectionSocketFactory sslsf = getSSLConnectionSocketFactory();
      RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder.create();
      registryBuilder.register("http", PlainConnectionSocketFactory.getSocketFactory());
      registryBuilder.register("https", sslsf);

      PoolingHttpClientConnectionManager ccm =
          new PoolingHttpClientConnectionManager(registryBuilder.build());
      // Sets the period of time in milliseconds to wait before verifying
      // that a persistent connection is valid. 1 millisecond.
      ccm.setValidateAfterInactivity(1);
      // Increase default max connection per route to 10
      ccm.setDefaultMaxPerRoute(CONCURRENT_CONNECTIONS);

      builder.setConnectionManager(ccm);
      // Answering false closes each connection after its response, so the pool never hands back a
      // persistent connection.
      builder.setConnectionReuseStrategy(new ConnectionReuseStrategy() {

        @Override
        public boolean keepAlive(HttpResponse response, HttpContext context) {
          return false;
        }
      });

      return builder.build();

    } catch (NoSuchAlgorithmException | KeyManagementException e) {
      LOGGER.error(e.getMessage(), e);
    }

    return builder.build();
  }

  /**
   * The TLS factory is created first, so if it throws, the pool limits and the proxy settings are
   * both skipped and a default client with no proxy is returned.
   */
  public static HttpClient getOutboundHttpClient(ProxyBean httpProxy, boolean devMode) {
    HttpClientBuilder builder = HttpClientBuilder.create();

    try {
      SSLConnectionSocketFactory sslsf = null;
      if (devMode) {
        // Dev mode skips hostname verification
        sslsf = getSSLConnectionSocketFactory(NoopHostnameVerifier.INSTANCE);
      } else {
        sslsf = getSSLConnectionSocketFactory();
      }


      Registry<ConnectionSocketFactory> socketFactoryRegistry =
          RegistryBuilder.<ConnectionSocketFactory>create().register("https", sslsf)
              .register("http", new PlainConnectionSocketFactory()).build();

      PoolingHttpClientConnectionManager connectionManager =
          new PoolingHttpClientConnectionManager(socketFactoryRegistry);
      connectionManager.setMaxTotal(NUMBER_OF_CONNECTIONS);
      connectionManager.setDefaultMaxPerRoute(NUMBER_OF_CONNECTIONS);
      builder.setConnectionManager(connectionManager);

      if (httpProxy != null) {
        LOGGER.info("[HTTP PROXY] Using proxy");
        HttpHost proxy = getHttpHost(httpProxy);

        // Credentials are attached only when a username is set; a password without a username is
        // ignored.
        if (httpProxy.getUsername() != null) {
          LOGGER.info("[HTTP PROXY] Using proxy credentials");
          CredentialsProvider credsProvider = new BasicCredentialsProvider();
          // An AuthScope built from the proxy HttpHost limits these credentials to challenges from
          // that host and port.
          credsProvider.setCredentials(new AuthScope(proxy),
              new UsernamePasswordCredentials(httpProxy.getUsername(), httpProxy.getPassword()));

          builder.setDefaultCredentialsProvider(credsProvider);
        }

        builder.setProxy(proxy);
      }


    } catch (NoSuchAlgorithmException | KeyManagementException e) {
      LOGGER.error(e.getMessage(), e);
    }

    return builder.build();
  }

  /**
   * Splits "host:port" at the colons and parses the second token, so "myproxy:8080" gives host
   * myproxy and port 8080, and text after a second colon is dropped. A non-numeric port throws
   * NumberFormatException out to the caller, which getOutboundHttpClient does not catch. Text
   * without a colon becomes an HttpHost with no explicit port.
   */
  public static HttpHost getHttpHost(ProxyBean httpProxy) {
    HttpHost proxy;
    if (httpProxy.getHostPort().contains(":")) {
      String[] tokens = httpProxy.getHostPort().split(":");
      String host = tokens[0];
      String port = tokens[1];
      proxy = new HttpHost(host, Integer.parseInt(port));

    } else {
      String host = httpProxy.getHostPort();
      proxy = new HttpHost(host);
    }
    return proxy;
  }

  private static SSLConnectionSocketFactory getSSLConnectionSocketFactory()
      throws NoSuchAlgorithmException, KeyManagementException {
    return getSSLConnectionSocketFactory(SSLConnectionSocketFactory.getDefaultHostnameVerifier());
  }

  private static SSLConnectionSocketFactory getSSLConnectionSocketFactory(
      HostnameVerifier hostnameVerifier)
      throws NoSuchAlgorithmException, KeyManagementException {
    // Initialising with null key managers, trust managers and random source makes the context use
    // the platform defaults for each. Protocols are passed as null so the context's own defaults
    // apply, while cipher suites come from CipherSuites.
    SSLContext context = SSLContext.getInstance("TLSv1.2");
    context.init(null, null, null);
    return new SSLConnectionSocketFactory(context, null, CipherSuites.getCipherSuites(),
        hostnameVerifier);
  }
}
