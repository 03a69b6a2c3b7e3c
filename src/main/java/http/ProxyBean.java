/*
 * Holds a proxy's type, host:port text and optional credentials, and checks the proxy in two ways.
 * isReachable opens and closes a plain TCP socket to the host and port. isAuthenticationValid
 * sends one GET through the proxy with an OkHttp client and treats any answer other than 407 Proxy
 * Authentication Required as success. getHostname and getPort split the stored text on each call,
 * so a value changed through setHostPort is seen by both checks. For SOCKS proxies the credentials
 * are installed as the process-wide java.net.Authenticator default, which stays in place after the
 * call returns.
 */
package http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

public class ProxyBean {
  private static final Logger LOGGER = LoggerFactory.getLogger(ProxyBean.class);
  /**
   * Connect, write and read timeout of the OkHttp client in isAuthenticationValid.
   */
  private static final int TIMEOUT_SECONDS = 15;
  /**
   * Socket connect timeout used by isReachable.
   */
  private static final int TIMEOUT_MS = 5000;
  private static final int DEFAULT_HTTP_PROXY_PORT = 3128;
  private static final int DEFAULT_SOCKS_PROXY_PORT = 1080;

  private static final String PROXY_AUTHORIZATION = "Proxy-Authorization";

  private String hostPort;

  private String username;

  private String password;

  private Proxy.Type type;

  /**
   * Appends the default port for the type when hostPort has no colon, so ("squid", SOCKS) is
   * stored as "squid:1080" and ("squid", HTTP) as "squid:3128"; setHostPort does not do this.
   */
  public ProxyBean(Proxy.Type type, String hostPort) {
    this.hostPort = hostPort;
    if (!this.hostPort.contains(":"))
      this.hostPort +=
          ":" + (type.equals(Proxy.Type.SOCKS) ? DEFAULT_SOCKS_PROXY_PORT : DEFAULT_HTTP_PROXY_PORT);
    this.username = null;
    this.password = null;
    this.type = type;
  }

  public ProxyBean(Proxy.Type type, String hostPort, String username, String password) {
    this(type, hostPort);
    this.username = username;
    this.password = password;
  }

  public String getHostPort() {
    return hostPort;
  }

  public void setHostPort(String hostPort) {
    this.hostPort = hostPort;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public Proxy.Type getType() {
    return type;
  }

  public void setType(Proxy.Type type) {
    this.type = type;
  }

  /**
   * Returns false when the connection is refused, times out or the host cannot be resolved, since
   * each of those surfaces as an IOException that is logged here.
   */
  public boolean isReachable() {

    try {

      String hostName = getHostname();
      int proxyPort = getPort();

      LOGGER.info("[PROXY_CHECK] hostname: " + hostName);
      LOGGER.info("[PROXY_CHECK] proxyPort: " + proxyPort);

      return isProxyReachable(hostName, proxyPort, TIMEOUT_MS);

    } catch (IOException e) {
      LOGGER.error(e.getMessage(), e);
    }

    return false;

  }

  /**
   * Uses the type argument, not the stored field, both to build the Proxy and to choose the SOCKS
   * path. Returns true without any network call only when both username and password are null.
   */
  public boolean isAuthenticationValid(Proxy.Type type) {
    if (username == null && password == null) {
      return true;
    }

    final Authenticator proxyAuthenticator = new Authenticator() {
      @Override
      public Request authenticate(Route route, Response response) throws IOException {
        String credential = Credentials.basic(username, password);
        // OkHttp invokes this for each 407 reply; the first call adds the Proxy-Authorization
        // header to a copy of the request.
        if (credential.equals(response.request().header(PROXY_AUTHORIZATION))) {
          return null; // If we already failed with these credentials, don't retry.
        }
        return response.request().newBuilder().header(PROXY_AUTHORIZATION, credential).build();
      }
    };

    if (type == Proxy.Type.SOCKS) {
      // OkHttp's proxyAuthenticator serves HTTP proxies only; SOCKS asks java.net.Authenticator
      java.net.Authenticator.setDefault(new java.net.Authenticator() {
        @Override
        protected java.net.PasswordAuthentication getPasswordAuthentication() {
          return "SOCKS5".equals(getRequestingProtocol())
              ? new java.net.PasswordAuthentication(username, String.valueOf(password).toCharArray())
              : null;
        }
      });
    }

    // A port of -1 from getPort, which occurs only when hostPort lacks a colon, falls back to the
    // HTTP default port even for SOCKS.
    final OkHttpClient client = new OkHttpClient.Builder()
        .connectTimeout(ProxyBean.TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .writeTimeout(ProxyBean.TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(ProxyBean.TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .proxy(new Proxy(type, new InetSocketAddress(getHostname(),
            getPort() == -1 ? DEFAULT_HTTP_PROXY_PORT : getPort())))
        .proxyAuthenticator(proxyAuthenticator).build();

    final Request request = new Request.Builder()
        .url("http://does-not-matter.com").get().build();

    try (Response response = client.newCall(request).execute()) {
      // Any status other than 407, including errors from the target site, counts as valid
      // credentials. A connection or timeout failure reaches the catch and yields false.
      return (response.code() != HttpStatus.PROXY_AUTHENTICATION_REQUIRED.value());
    } catch (IOException exception) {
      LOGGER.error(exception.getMessage(), exception);
    }

    return false;
  }

  public boolean isAuthenticationValidSocks() {
    return false;
  }

  public String getHostname() {
    // "squid:3128" gives "squid"; without a colon the whole text is returned.
    return hostPort.contains(":") ? hostPort.split(":")[0] : hostPort;
  }

  public int getPort() {
    // Parses the token after the first colon, throwing NumberFormatException if it is not an
    // integer; -1 means no port was given.
    return hostPort.contains(":") ? Integer.parseInt(hostPort.split(":")[1]) : -1;
  }

  private static boolean isProxyReachable(String address, int port, int timeout)
      throws IOException {
    boolean isReachable = false;
    Socket proxySocket = new Socket();
    // connect throws on refusal or timeout, so reaching the next line already means the socket is
    // connected.
    proxySocket.connect(new InetSocketAddress(address, port), timeout);
    if (proxySocket.isConnected()) {
      isReachable = true;
    } else {
      isReachable = false;
    }

    // Close the proxySocket if open
    try {
      proxySocket.close();
    } catch (IOException e) {
      LOGGER.error(e.getMessage(), e);
    }

    return isReachable;
  }

}
