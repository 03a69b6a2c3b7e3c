/*
 * Mutable holder for five network counters of one VIOS. VirtualIOServerMetricsRetriever creates a
 * fresh instance per VIOS, passes it to the MetricsRestUtils network helpers, and then reads each
 * total back as a whole number.
 */
package metrics;

public class NetworkDataBean {

	/**
	 * Each counter starts at 0.0, so a getter called before any setter returns zero, not null. The
	 * reader turns zero into 0 through BigDecimal. The setters take any Double, null included.
	 */
	private Double transferedNetworkBytes = 0.0;
	private Double sentNetworkBytes = 0.0;
	private Double receivedNetworkBytes = 0.0;
	private Double receivedNetworkPackets = 0.0;
	private Double sentNetworkPackets = 0.0;

	public Double getTransferedNetworkBytes() {
		return transferedNetworkBytes;
	}

	public void setTransferedNetworkBytes(Double transferedNetworkBytes) {
		this.transferedNetworkBytes = transferedNetworkBytes;
	}

	public Double getSentNetworkBytes() {
		return sentNetworkBytes;
	}

	public void setSentNetworkBytes(Double sentNetworkBytes) {
		this.sentNetworkBytes = sentNetworkBytes;
	}

	public Double getReceivedNetworkBytes() {
		return receivedNetworkBytes;
	}

	public void setReceivedNetworkBytes(Double receivedNetworkBytes) {
		this.receivedNetworkBytes = receivedNetworkBytes;
	}

	public Double getReceivedNetworkPackets() {
		return receivedNetworkPackets;
	}

	public void setReceivedNetworkPackets(Double receivedNetworkPackets) {
		this.receivedNetworkPackets = receivedNetworkPackets;
	}

	public Double getSentNetworkPackets() {
		return sentNetworkPackets;
	}

	public void setSentNetworkPackets(Double sentNetworkPackets) {
		this.sentNetworkPackets = sentNetworkPackets;
	}
}
