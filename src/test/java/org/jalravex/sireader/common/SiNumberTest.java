/*
 * Checks how SiNumber parses, compares and orders numbers with extensions, and how SINumberHolder
 * reads a comma list and matches numbers against it.
 */
package org.jalravex.sireader.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SiNumberTest {

	@Test
	void numbersWithExtensionsAndLeadingZeros() {
		// Leading zeros are dropped and the letter after the digits is kept as the extension.
		SiNumber n = new SiNumber("0412345a");
		assertEquals("412345", n.getNumber());
		assertEquals('a', n.getExtension());
		assertEquals("412345a", n.toString());
		assertEquals(new SiNumber("7"), new SiNumber("007"));
		// An extension of '*' matches 412345a, while a different letter does not.
		assertEquals(new SiNumber("412345*"), n);
		assertFalse(new SiNumber("412345b").equals(n));
		// Ordered by value, not as text, and a plain number comes before the same number with an
		// extension.
		assertTrue(new SiNumber("9").compareTo(new SiNumber("10")) < 0);
		assertTrue(new SiNumber("412345").compareTo(n) < 0);
	}

	@Test
	void holderParsesAListAndFindsNumbers() {
		SINumberHolder holder = new SINumberHolder("412345,412346a");
		assertEquals(2, holder.getNumberOfCards());
		assertEquals("412345", holder.getFirstNumber().toString());
		assertEquals("412345,412346a", holder.toString());
		// "412346*" matches the stored 412346a, but plain 412346 does not; two holders match when
		// they share any number.
		assertTrue(holder.contains(new SiNumber("412346*")));
		assertFalse(holder.contains(new SiNumber("412346")));
		assertTrue(holder.contains(new SINumberHolder("1,412345")));
		assertFalse(holder.contains(new SINumberHolder("1,2")));

		SINumberHolder empty = new SINumberHolder("");
		assertNull(empty.getFirstNumber());
		assertEquals(0, empty.getNumberOfCards());
	}
}
