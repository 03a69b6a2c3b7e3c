package status;

import app.Application;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.FileUtil;

/**
 * The status of this cloud connector. Each change of state or memory is written to the status
 * file, which other programs on the console read and which outlives the process.
 */
public class CloudConnectorStatus implements Status {

	private static final Logger LOGGER = LoggerFactory.getLogger(CloudConnectorStatus.class);

	public static final File STATUS_FILE = new File(Application.DATA_DIRECTORY + "/status.json");

	private State state = State.INIT;
	private Memory memory = new Memory();

	@Override
	public synchronized State getState() {
		return state;
	}

	@Override
	public synchronized void setState(State state) {
		LOGGER.info("State: {}", state);
		this.state = state;
		write();
	}

	@Override
	public synchronized Memory getMemory() {
		return memory;
	}

	@Override
	public synchronized void setMemory(Memory memory) {
		this.memory = memory;
		write();
	}

	private void write() {
		JSONObject json = new JSONObject();
		json.put("state", state.name());
		json.put("memory", memory.toJSON());
		// Written beside it and moved into place, so that a reader never sees a half-written file.
		File next = new File(STATUS_FILE.getPath() + ".tmp");
		try {
			FileUtil.writeToFile(next, json.toString() + "\n");
			Files.move(next.toPath(), STATUS_FILE.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}
}
