/*
 * Mutable holder for five storage counters of one VIOS, each starting at 0.0. retrieveViosMetrics
 * passes an instance to MetricsRestUtils.retrieveSystemStorageMetrics and then converts every
 * getter's value to a long.
 */
package metrics;

public class StorageDataBean {

	/**
	 * The 0.0 defaults mean a counter the helper never sets is reported as 0 rather than causing a
	 * null read.
	 */
	private Double transmittedStorageBytes = 0.0;
	private Double readStorageBytes = 0.0;
	private Double writeStorageBytes = 0.0;
	private Double numOfReads = 0.0;
	private Double numOfWrites = 0.0;

	public Double getTransmittedStorageBytes() {
		return transmittedStorageBytes;
	}

	public void setTransmittedStorageBytes(Double transmittedStorageBytes) {
		this.transmittedStorageBytes = transmittedStorageBytes;
	}

	public Double getReadStorageBytes() {
		return readStorageBytes;
	}

	public void setReadStorageBytes(Double readStorageBytes) {
		this.readStorageBytes = readStorageBytes;
	}

	public Double getWriteStorageBytes() {
		return writeStorageBytes;
	}

	public void setWriteStorageBytes(Double writeStorageBytes) {
		this.writeStorageBytes = writeStorageBytes;
	}

	public Double getNumOfReads() {
		return numOfReads;
	}

	public void setNumOfReads(Double numOfReads) {
		this.numOfReads = numOfReads;
	}

	public Double getNumOfWrites() {
		return numOfWrites;
	}

	public void setNumOfWrites(Double numOfWrites) {
		this.numOfWrites = numOfWrites;
	}
}
