/*
 * Generates random team names from two capitalised parts of alternating vowels and consonants,
 * placing "FC" before or after the name with equal chance.
 */
package de.elvevio.android.kickitout.game;

import java.util.Random;

public class GenericTeamNameGenerator implements TeamNameGenerator {
    private static final Random rnd = new Random();
	private static final String VOWELS="aeiou";
	private static final String CONSONANTS="wrtpsdfghjklcvbnm";
	public String generate() {
		String teamName = generatePart()+" "+generatePart();
		if (rnd.nextBoolean()) {
			return "FC "+teamName;
		} else {
			return teamName+" FC";
		}
	}
	public String generatePart() {
		// Part length is 4 to 8 letters, and the start letter type is chosen at random.
		int length = rnd.nextInt(5)+4;
		String result="";
		boolean isVowel = rnd.nextBoolean();
		for (int i=0;i<length;i++){
			if (isVowel) {
				result+=VOWELS.charAt(rnd.nextInt(VOWELS.length()));
			} else {
				result+=CONSONANTS.charAt(rnd.nextInt(CONSONANTS.length()));				
			}
			isVowel=!isVowel;
		}
		// Capitalises the first letter only.
		return result.substring(0,1).toUpperCase()+result.substring(1);
	}
}
