package status;

/**
 * The state of the cloud connector and the memory of what it has saved.
 */
public interface Status {

	public State getState();

	public void setState(State state);

	public Memory getMemory();

	public void setMemory(Memory memory);
}
