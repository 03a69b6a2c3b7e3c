package http;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Logs the method and URI of each request and the status of its response. Headers are not
 * logged, since they carry the session token.
 */
public class LoggingRequestInterceptor implements ClientHttpRequestInterceptor {

  private static final Logger LOGGER = LoggerFactory.getLogger(LoggingRequestInterceptor.class);

  @Override
  public ClientHttpResponse intercept(HttpRequest request, byte[] body,
      ClientHttpRequestExecution execution) throws IOException {
    LOGGER.info("[REQUEST] {} {}", request.getMethod(), request.getURI());
    ClientHttpResponse response = execution.execute(request, body);
    LOGGER.info("[RESPONSE] {} {}: {}", request.getMethod(), request.getURI(),
        response.getRawStatusCode());
    return response;
  }
}
