package security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import model.IBMPowerManagementEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the session token of each console, so that a later login tries it before a new logon.
 */
public class TokenManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(TokenManager.class);

	private static final TokenManager INSTANCE = new TokenManager();

	private final Map<String, Secret> secrets = new ConcurrentHashMap<>();

	private TokenManager() {}

	public static TokenManager getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the token saved for the console, "" when there is none.
	 */
	public String getSecret(IBMPowerManagementEntity entity) {
		Secret secret = secrets.get(entity.getHostname());
		return secret == null || secret.getSecret() == null ? "" : secret.getSecret();
	}

	public void saveSecret(IBMPowerManagementEntity entity, Secret secret) {
		secrets.put(entity.getHostname(), secret);
	}

	/**
	 * Reads the token from the session file that the logon response names.
	 *
	 * @return the token, or null when the file cannot be read
	 */
	public Secret buildSecret(String sessionFile) {
		try {
			return new XApiSessionToken(new String(Files.readAllBytes(Paths.get(sessionFile)), StandardCharsets.UTF_8).trim());
		} catch (IOException | RuntimeException e) {
			LOGGER.error("Could not read session file {}", sessionFile, e);
			return null;
		}
	}
}
