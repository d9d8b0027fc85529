/*
 * Dotted numeric version split into int parts and compared part by part, with EMPTY having no
 * parts.
 */
package ru.calbeto.taxi.driver.util;

public class Version {
	
	public static final Version EMPTY = new Version("");
	
	int[] parts;
	
	public Version(String version) {
		// Null or empty text gives no parts; a part that is not a number throws
		// NumberFormatException.
		if (FormatUtils.isEmpty(version)) {
			parts = new int[0];
		} else {
			String[] parts = version.split("\\.", 0);
			this.parts = new int[parts.length];
			for (int i = 0; i < parts.length; i++) {
				this.parts[i] = Integer.parseInt(parts[i]); 
			}
		}
	}
	
	/**
	 * The first differing part decides. If one version is a prefix of the other, the longer one is
	 * greater, so 1.2 is less than 1.2.0 and 1.10 is greater than 1.9.
	 */
	public static final int compare(Version version1, Version version2) {
		int result = 0;
		for (int i = 0; i < Math.min(version1.parts.length, version2.parts.length); i++) {
			if (version1.parts[i] < version2.parts[i]) {
				result = -1;
				return result;
			} else {
				if (version1.parts[i] > version2.parts[i]) {
					result = 1;
					return result;
				}
			}
		}
		if (version1.parts.length > version2.parts.length) result = 1;
			else
				if (version1.parts.length < version2.parts.length) result = -1;
		return result;
	}
	
}
