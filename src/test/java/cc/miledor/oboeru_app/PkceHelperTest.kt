/*
 * Checks that PkceHelper.generateCodeChallenge turns one fixed verifier into its expected
 * challenge, the example the test name cites.
 */
package cc.miledor.oboeru_app

import cc.miledor.oboeru_app.auth.PkceHelper
import org.junit.Assert.assertEquals
import org.junit.Test

class PkceHelperTest {
    @Test
    fun challengeOfRfc7636Example() {
        assertEquals(
            "E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM",
            PkceHelper.generateCodeChallenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk")
        )
    }
}
