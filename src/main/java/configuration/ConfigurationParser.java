/*
 * Contract for building an Account, its credential and its applications from one JSON object.
 */
package configuration;

import java.util.List;

import org.json.JSONObject;

import user.Account;
import user.Credential;

public interface ConfigurationParser {

	Account extractAccount(JSONObject o);
	
	Credential extractCredential(JSONObject o);
	
	List<CloudApplication> extractApplications(JSONObject o);
	
}
