/*
 * JUnit 4 tests that fix which strings QRCodeParser accepts as master codes and as card codes,
 * using only assertTrue/assertFalse on fixed inputs. Master codes here are three hyphen-joined
 * groups of capitals and digits. Card codes are a master code plus "__" and a short number. No
 * test shares state, so the order of the tests does not matter.
 */
package net.zalderen.tests;

import net.zalderen.util.QRCodeParser;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class QRTests {

	/**
	 * The four lifecycle hooks are empty because the parser is called only through static methods
	 * and needs no fixtures.
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}
	
	/**
	 * Accepted master codes: a first group of 2 to 4 capitals (WI, FRA, HAHA), a middle group of 2
	 * to 8 characters (AB up to ABCDEFGH, also 1234EFGH), and a last group of 2 to 8 capitals or
	 * digits (IF, 47, I7, 12345678).
	 */
	@Test
	public void testMasterQR() {
		
		 Assert.assertTrue(QRCodeParser.isValidQRMaster("WI-KAFFEE-BSDN5"));
		 Assert.assertTrue(QRCodeParser.isValidQRMaster("FRA-BLUME-ABCDEFGH"));
		 Assert.assertTrue(QRCodeParser.isValidQRMaster("HAHA-AB-ABCDEFGH"));
		 Assert.assertTrue(QRCodeParser.isValidQRMaster("HAHA-ABCDEFGH-12345678"));
		 Assert.assertTrue(QRCodeParser.isValidQRMaster("HAHA-1234EFGH-ABCD5678"));
		 Assert.assertTrue(QRCodeParser.isValidQRMaster("MTK-FREIBAD-IF47"));
		 Assert.assertTrue(QRCodeParser.isValidQRMaster("MTK-FREIBAD-IF"));
		 Assert.assertTrue(QRCodeParser.isValidQRMaster("MTK-FREIBAD-47"));
		 Assert.assertTrue(QRCodeParser.isValidQRMaster("MTK-FREIBAD-I7"));		
	}
	
	/**
	 * Card codes append "__" and one to three digits to a valid master code. Leading zeros and
	 * "00" are accepted.
	 */
	@Test
	public void testMyCardsQR() {
		
		 Assert.assertTrue(QRCodeParser.isValidQRMyCard("WI-KAFFEE-BSDN5__1"));
		 Assert.assertTrue(QRCodeParser.isValidQRMyCard("FRA-BLUME-ABCDEFGH__2"));
		 Assert.assertTrue(QRCodeParser.isValidQRMyCard("HAHA-AB-ABCDEFGH__33"));
		 Assert.assertTrue(QRCodeParser.isValidQRMyCard("HAHA-ABCDEFGH-12345678__100"));
		 Assert.assertTrue(QRCodeParser.isValidQRMyCard("HAHA-1234EFGH-ABCD5678__999"));
		 Assert.assertTrue(QRCodeParser.isValidQRMyCard("MTK-FREIBAD-IF47__001"));
		 Assert.assertTrue(QRCodeParser.isValidQRMyCard("MTK-FREIBAD-IF__022"));
		 Assert.assertTrue(QRCodeParser.isValidQRMyCard("MTK-FREIBAD-47__01"));
		 Assert.assertTrue(QRCodeParser.isValidQRMyCard("MTK-FREIBAD-I7__09"));
		 Assert.assertTrue(QRCodeParser.isValidQRMyCard("MTK-FREIBAD-I7__00"));		
	}
	
	/**
	 * Rejected cases: a last group of 1 or 9 characters, a first group of 1 or 7 letters, digits
	 * at the end of the middle group, lowercase anywhere, a missing hyphen, "_" in place of "-",
	 * the symbols !, * and ~, and spaces at the start, inside or at the end. The space cases show
	 * that input is not trimmed.
	 */
	@Test
	public void testMasterQRFailures() {
		
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTK-FREIBAD-I"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTK-FREIBAD-123456789"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTK-FREIBAD89-12345678"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("M-FREIBAD-IF47"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTKREIS-FREIBAD-IF47"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTK-FREiBAD-IF47"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTK-FREIBAD-If47"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTk-FREIBAD-If47"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTK-FREIBADIF"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTKFREIBAD-IF"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster(" MTK-FREIBAD-IF47"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTK FREIBAD-IF47"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTK-FREI BAD-IF47"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTK-FREIBAD IF47"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTK-FREIBAD-IF47 "));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTK-FRE!BAD-I7"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTK-FREIBAD-I7*"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("M~K-FREIBAD-I7"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTK_FREIBAD-I7"));
	}
	
	@Test
	public void testMyCardsQRFailures() {
		
		 // These card-style strings go to isValidQRMaster. Each is already an invalid master code
		 // and also carries a "__1" suffix.
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTK-FREIBAD-I__1"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTK-FREIBAD-123456789__1"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTK-FREIBAD89-12345678__1"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("M-FREIBAD-IF47__1"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTKREIS-FREIBAD-IF47__1"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTK-FREiBAD-IF47__1"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTK-FREIBAD-If47__1"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTk-FREIBAD-If47__1"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTK-FREIBADIF__1"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTKFREIBAD-IF__1"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster(" MTK-FREIBAD-IF47__1"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTK FREIBAD-IF47__1"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTK-FREI BAD-IF47__1"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTK-FREIBAD IF47__1"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTK-FREIBAD-IF47__1 "));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTK-FRE!BAD-I7__1"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTK-FREIBAD-I7*__1"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("M~K-FREIBAD-I7__1"));
		 Assert.assertFalse(QRCodeParser.isValidQRMaster("MTK_FREIBAD-I7__1"));

		 // For card codes, the rejected suffixes are three underscores, one underscore, no digits,
		 // four digits, a letter after the digit, and a symbol.
		 Assert.assertFalse(QRCodeParser.isValidQRMyCard("WI-KAFFEE-BSDN5___1"));
		 Assert.assertFalse(QRCodeParser.isValidQRMyCard("WI-KAFFEE-BSDN5__"));
		 Assert.assertFalse(QRCodeParser.isValidQRMyCard("WI-KAFFEE-BSDN5__1234"));
		 Assert.assertFalse(QRCodeParser.isValidQRMyCard("WI-KAFFEE-BSDN5__1A"));
		 Assert.assertFalse(QRCodeParser.isValidQRMyCard("WI-KAFFEE-BSDN5__1a"));
		 Assert.assertFalse(QRCodeParser.isValidQRMyCard("WI-KAFFEE-BSDN5__!"));
		 Assert.assertFalse(QRCodeParser.isValidQRMyCard("WI-KAFFEE-BSDN5_1"));
	}
}
