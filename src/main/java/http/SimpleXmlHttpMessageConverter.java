/*
 * Lets Spring's HTTP message handling write Simple XML annotated classes as request bodies and
 * read replies back into them, using one shared Persister. Spring first asks supports whether a
 * class qualifies, then calls readInternal or writeInternal. Serializer failures surface as
 * Spring's not-readable or not-writable exceptions.
 */
package http;

import java.io.IOException;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;

/**
 * Reads and writes the Simple XML classes of rest.model, the HMC's XML replies and requests.
 */
public class SimpleXmlHttpMessageConverter extends AbstractHttpMessageConverter<Object> {

  private final Serializer serializer = new Persister();

  public SimpleXmlHttpMessageConverter() {
    // The wildcard covers any application/...+xml type, so vendor XML media types are matched as
    // well as Atom and plain XML.
    super(MediaType.APPLICATION_ATOM_XML, MediaType.APPLICATION_XML,
        new MediaType("application", "*+xml"));
  }

  @Override
  protected boolean supports(Class<?> clazz) {
    return clazz.isAnnotationPresent(Root.class);
  }

  @Override
  protected Object readInternal(Class<? extends Object> clazz, HttpInputMessage inputMessage)
      throws IOException {
    try {
      // The false argument turns strict mode off for this read, so elements the classes do not map
      // are skipped instead of failing.
      return serializer.read(clazz, inputMessage.getBody(), false);
    } catch (Exception e) {
      throw new HttpMessageNotReadableException(e.getMessage(), e, inputMessage);
    }
  }

  @Override
  protected void writeInternal(Object o, HttpOutputMessage outputMessage) throws IOException {
    try {
      serializer.write(o, outputMessage.getBody());
    } catch (Exception e) {
      throw new HttpMessageNotWritableException(e.getMessage(), e);
    }
  }
}
