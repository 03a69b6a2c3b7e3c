/*
 * Checks that CloudConnectorStatus records its state and memory figures in the JSON status file,
 * which is read back after both setState and setMemory have run.
 */
package status;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CloudConnectorStatusTest {

	@Test
	void stateAndMemoryFiguresGoToTheStatusFile() throws Exception {
		CloudConnectorStatus status = new CloudConnectorStatus();
		status.setState(State.ACTIVE);
		Memory mem = status.getMemory();
		mem.save("{\"a\":[1]}");
		mem.save("xy");
		status.setMemory(mem);

		JSONObject file = new JSONObject(new String(Files.readAllBytes(CloudConnectorStatus.STATUS_FILE.toPath()), "UTF-8"));
		assertEquals("ACTIVE", file.getString("state"));
		assertEquals(2, file.getJSONObject("memory").getInt("payloads"));
		// Bytes are the summed lengths of the saved strings: {"a":[1]} has 9 characters and xy has
		// 2, giving 11.
		assertEquals(11, file.getJSONObject("memory").getInt("bytes"));
		assertEquals(false, file.getJSONObject("memory").getString("lastSaved").isEmpty());
	}
}
