/*
 * Stand-in for the device's handset-family query. The family comes from the system property
 * platform.type, read at each call; without it the family is 1 (one SMS a purchase). Family 0
 * sends the purchase's channel code and needs two SMS for the gold purchase.
 */
final class Platform {
	static int getType() {
		String type = System.getProperty("platform.type");
		return type == null ? 1 : Integer.parseInt(type);
	}
}
