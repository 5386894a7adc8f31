/*
 * Checks ParentProtocol.invite on what a parent types to join a family: a full invite link yields
 * publicToken, and an eight-character code yields inviteCode in upper case.
 */
package com.milador.questu.parent.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ParentProtocolTest {
    /**
     * 43 characters of letters, digits, underscore and dash; dropping one makes the link invalid.
     */
    private val token = "A".repeat(20) + "b_-9" + "c".repeat(19)

    @Test
    fun inviteAcceptsTheCanonicalLinkAndEightCharacterCodes() {
        // Surrounding spaces are trimmed, and scheme and host match regardless of case.
        assertEquals(token, ParentProtocol.invite("  https://invites.example/invite/$token ").getString("publicToken"))
        assertEquals(token, ParentProtocol.invite("HTTPS://Invites.Example/invite/$token").getString("publicToken"))
        assertEquals("ABCD2345", ParentProtocol.invite("abcd2345").getString("inviteCode"))
    }

    @Test
    fun inviteRefusesOtherLinksAndCodesOutsideTheAlphabet() {
        listOf(
            "http://invites.example/invite/$token",
            "https://invites.example:443/invite/$token",
            "https://other.example/invite/$token",
            "https://invites.example/invite/$token?x=1",
            "https://invites.example/invite/$token#x",
            "https://invites.example/invite/${token.drop(1)}",
            "https://invites.example/join/$token",
            "ABCD234", "ABCD23456", "ABCD2340", "ABCDI234", "ABCDO234",
        ).forEach { input ->
            val failure = assertThrows(ApiException::class.java) { ParentProtocol.invite(input) }
            // The input is the assertion message, so a failure names the rejected string.
            assertEquals(input, "FAMILY_INVITE_NOT_FOUND", failure.code)
        }
    }
}
