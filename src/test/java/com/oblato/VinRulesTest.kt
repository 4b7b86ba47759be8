/*
 * Checks three VIN rules. NativeVinUtil.isValidVin is tested with and without a prefix table that
 * decides where the check digit is required, and VinUtil's cleanup of barcode reads is tested.
 * VinPredictor is tested to enable only the VinKeyboardView keys allowed at the next position. The
 * prefix table is state held in NativeVinUtil across tests, so the @After step sets it back to the
 * empty table.
 */
package com.oblato

import com.oblato.vinscanner.scanner.NativeVinUtil
import com.oblato.vinwrapper.direct.keyboard.VinKeyboardView
import com.oblato.vinwrapper.direct.keyboard.VinPredictor
import com.oblato.vinwrapper.direct.util.VinUtil
import android.view.ViewGroup
import android.widget.Button
import androidx.core.view.children
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VinRulesTest {

    @After
    fun clearPrefixTable() = NativeVinUtil.setPrefixTable("")

    @Test
    fun theCheckDigitIsRequiredUnlessThePrefixTableSaysOtherwise() {
        NativeVinUtil.setPrefixTable("")
        assertTrue(NativeVinUtil.isValidVin("1M8GDM9AXKP042788"))
        assertTrue(NativeVinUtil.isValidVin("1HGCM82633A004352"))
        // 1HGCM82633A004352 has a correct check digit 3 at position 9; here it is 4. The next
        // lines drop a character (16 long), hold the letter I, which VINs exclude, and give a
        // W-prefixed VIN that fails under this table.
        assertFalse(NativeVinUtil.isValidVin("1HGCM82643A004352"))
        assertFalse(NativeVinUtil.isValidVin("1HGCM82633A00435"))
        assertFalse(NativeVinUtil.isValidVin("1HGCM8263IA004352"))
        assertFalse(NativeVinUtil.isValidVin("WVWZZZ1JZXW000001"))

        // Each line pairs a prefix with 1 (check digit required) or 0 (not required). The
        // W-prefixed VIN is now accepted. WP0 asks for the check digit again, so a VIN with Z at
        // position 9 fails. Prefix 1 still rejects a wrong check digit.
        NativeVinUtil.setPrefixTable("# prefix, check digit\n1 1\nW 0\nWP0 1\n")
        assertTrue(NativeVinUtil.isValidVin("WVWZZZ1JZXW000001"))
        assertFalse(NativeVinUtil.isValidVin("WP0ZZZ99ZTS392124"))
        assertFalse(NativeVinUtil.isValidVin("1HGCM82643A004352"))
    }

    @Test
    fun barcodeReadsAreCorrectedToTheVinForm() {
        assertEquals("1M8GDM9AXKP042788", VinUtil.getFBCorrectionIfNeeded(" I1m8gdm9axkp042788\n"))
        assertEquals("1M8GDM9AXKP042788", VinUtil.getFBCorrectionIfNeeded("1M8GDM9AXKP042788"))
        assertTrue(VinUtil.isValid("1M8GDM9AXKP042788"))
        // isValid rejects a trailing O and rejects lower case.
        assertFalse(VinUtil.isValid("1M8GDM9AXKP04278O"))
        assertFalse(VinUtil.isValid("1m8gdm9axkp042788"))
    }

    @Test
    fun theKeyboardOffersOnlyTheCharactersThatCanComeNext() {
        val keyboard = VinKeyboardView(RuntimeEnvironment.getApplication(), null)
        // A single row of eight keys; I, O and Q are never enabled at any position tested.
        keyboard.setKeyboardLayout(arrayOf(arrayOf("1", "0", "X", "U", "I", "O", "Q", "A")))
        val keys = keyboard.children.flatMap { (it as ViewGroup).children }.filterIsInstance<Button>()
        fun enabled() = keys.filter { it.isEnabled }.joinToString("") { it.text }
        val predictor = VinPredictor(keyboard)
        // The second argument counts the characters typed. After 4, the 5th is next, where 1, 0,
        // X, U and A are all allowed.
        predictor.predict("1M8G", 4)
        assertEquals("10XUA", enabled())
        // The 9th character is the check digit, so only digits and X remain.
        predictor.predict("1M8GDM9A", 8)
        assertEquals("10X", enabled())
        // The 10th position also excludes 0 and U, leaving 1, X and A.
        predictor.predict("1M8GDM9AX", 9)
        assertEquals("1XA", enabled())
        // A full 17-character VIN leaves no key enabled.
        predictor.predict("1M8GDM9AXKP042788", 17)
        assertEquals("", enabled())
    }
}
