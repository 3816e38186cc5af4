package unnamed;

/**
 * Hex digest of a string: 32-bit FNV-1a over its chars, as 8 lower-case hex digits.
 */
public final class Hasher {
	public final String hash(String text) {
		int hash = 0x811C9DC5;
		for (int i = 0; i < text.length(); ++i) {
			hash ^= text.charAt(i);
			hash *= 0x01000193;
		}

		StringBuffer digits = new StringBuffer(Integer.toHexString(hash));
		while (digits.length() < 8) {
			digits.insert(0, '0');
		}

		return digits.toString();
	}
}
