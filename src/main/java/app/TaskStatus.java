package app;

/**
 * The outcome of a task: its status and the message that goes with it.
 */
public class TaskStatus {

	private String status;
	private String errorMessage;

	public TaskStatus(String status, String errorMessage) {
		this.status = status;
		this.errorMessage = errorMessage;
	}

	public String getStatus() {
		return status;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
