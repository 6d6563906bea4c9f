/*
 * Stand-in for the billing service's client, which sends the paid SMS of a purchase. It answers
 * unpaid: no message is ever paid (2, the game's failure code; 3 would be paid), so every
 * purchase ends in the game's failure message. Nothing here switches it to paid.
 */
final class Sms {
	private static int answer = 2;

	// > 0 while a billing screen is pending.
	static int pendingCount;

	// The community client the game reaches for its pages and uploads; set by GameMIDlet.
	static GameHost network;

	// Channel of the last purchase on handset family 0.
	static String smsChannel;

	static void reset() {
		pendingCount = 0;
	}

	static int checkSms(int id) {
		return answer;
	}

	static String channelFor(String code) {
		return code;
	}

	static int sendSms(String number, String text) {
		return answer;
	}
}
