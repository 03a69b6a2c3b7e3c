package util;

/**
 * Something that carries a name, such as a cloud application or an endpoint.
 */
public interface Nameable {

	public String getName();

	public void setName(String name);

}
