/**
 * Escapes each reserved character of a string as "%" plus its hex code and copies every other
 * character unchanged; encode walks the string and hands each character to escapeChar.
 */
public final class PercentEncoder {
	private static final String[] servicePrefixes = {
		"message", 
		"asset", 
		"auth", 
		"leaderboard", 
		"social", 
		"storage", 
		"lobby", 
		"matchmaker", 
		"gllive", 
		"bridge", 
		"config", 
		"chat", ""};
	
	private static int limit = 10000;
	private static String buffer = "";
	private static int lastIndex = -1;
	private static int step = 1;
	
	private static int chunkSize = 200;
	
	// Characters replaced by "%" followed by their hex code
	private static char[] reservedChars = new char[]{' ', '{', '}', ':', '*', ',', '|', '"', '+', '-', '/', '$', '='};
	
	
	private static String escapeChar(char c) {
		for (int i = 0; i < reservedChars.length; i++) {
			if (reservedChars[i] == c)  {
				// Integer.toHexString adds no padding and uses lowercase, so ' ' (32) becomes
				// "%20" and '{' (123) becomes "%7b".
				return new StringBuffer().append("%").append(Integer.toHexString(c)).toString();
			}
		}
		return String.valueOf(c);
	}

	public static String encode(String s) {
		StringBuffer buffer = new StringBuffer();
		// An empty string gives an empty result, and a null argument throws NullPointerException.
		for (int i = 0; i < s.length(); i++) {
			buffer.append(PercentEncoder.escapeChar(s.charAt(i)));
		}
		return buffer.toString();
	}
}
