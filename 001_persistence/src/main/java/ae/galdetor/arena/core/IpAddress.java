package ae.galdetor.arena.core;

/**
 * A device address; its string form names the device's storage.
 */
public class IpAddress {

	private final String address;

	public IpAddress(String address) {
		this.address = address;
	}

	/**
	 * @return the address string it was built from
	 */
	public String toString() {
		return address;
	}
}
