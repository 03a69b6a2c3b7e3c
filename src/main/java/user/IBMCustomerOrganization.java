/*
 * An Organization that holds only the name it is constructed with.
 */
package user;

public class IBMCustomerOrganization implements Organization {

	private String name;

	public IBMCustomerOrganization(String name) {
		this.name = name;
	}
}
