/*
 * Jobs 4, 19 and 20: the family in the cabinet, an invitation opened from its link and accepted,
 * and the member's sign-in from the login link, through MainActivity against the stand-ins.
 */
package ru.ixnorio.app

import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.ixnorio.app.host.StandInService

/**
 * Drives the family flow across several Screens. The owner creates a family and invites a phone,
 * and the link taken from the share chooser opens a preview. There the member sets a password and
 * accepts, and the resulting login link opens member sign-in. A second test cancels an invitation,
 * checks that malformed links show nothing, and checks that the extra-based ixnorio form still
 * works.
 */
@RunWith(RobolectricTestRunner::class)
class FamilyTest {
    @Before fun host() = Screen.start()
    @After fun close() = Screen.closeAll()

    /**
     * Clears the queued activities first, so the next started activity is the share chooser. The
     * link is the EXTRA_TEXT of the intent that chooser wraps.
     */
    private fun invite(screen: Screen, phone: String): String {
        screen.type("Телефон участника", phone)
        shadowOf(screen.activity).clearNextStartedActivities()
        screen.press("Пригласить")
        screen.settle("invitation") { shadowOf(screen.activity).peekNextStartedActivity() != null }
        @Suppress("DEPRECATION")
        return shadowOf(screen.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    private fun open(link: String) = Screen(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

    @Test fun anInvitedMemberAcceptsSignsInAndTheLinkWorksOnce() {
        val owner = Screen()
        val account = owner.paidPhone()
        owner.press("Кабинет")
        owner.settle("family") { owner.has("Создать семью") }
        owner.press("Создать семью")
        owner.settle("family created") { owner.has("Пригласить") }
        val member = Screen.phone()
        val link = invite(owner, member)
        // InvitationLink must accept the link exactly as it was shared.
        assertTrue(link, InvitationLink.token(link) != null)
        val invited = open(link)
        invited.settle("preview") { invited.has("приглашает $member") }
        invited.type("Пароль для входа", "member-pass")
        invited.press("Принять приглашение")
        invited.settle("login link") { shadowOf(invited.activity).peekNextStartedActivity() != null }
        val login = shadowOf(invited.activity).nextStartedActivity
        assertEquals("ixnorio://family/login/", login.dataString)
        // Accepting the invitation reserves one family place on the owner's plan.
        assertEquals(1, account.subscriptions.single().getInt("family_reserved"))
        val signIn = Screen(login)
        signIn.settle("member sign-in") { signIn.has("Вход участника семьи: $member") }
        signIn.type("Пароль участника", "member-pass")
        signIn.press("Войти как участник")
        signIn.settle("member home") { signIn.has("Главная") }
        // StandInService.sessions is keyed by the cookie's value after '='. The member's entry has
        // 2 as its second field.
        assertEquals(2, StandInService.sessions[SessionVault(signIn.app).load()!!.substringAfter('=')]!!.second)
        // Opening the same link a second time is refused as used or cancelled.
        val again = open(link)
        again.settle("refusal") { again.toast() != null }
        assertEquals("Приглашение уже использовано или отменено", again.toast())
    }

    @Test fun aCancelledInvitationNoLongerPreviewsAndOddLinksAreIgnored() {
        val owner = Screen()
        owner.paidPhone()
        owner.press("Кабинет")
        owner.settle("family") { owner.has("Создать семью") }
        owner.press("Создать семью")
        owner.settle("family created") { owner.has("Пригласить") }
        val link = invite(owner, Screen.phone())
        owner.press("Кабинет")
        owner.settle("invitation listed") { owner.has("Отменить") }
        owner.press("Отменить")
        owner.settle("cancelled") { owner.has("Пригласить") && !owner.has("Отменить") }
        val cancelled = open(link)
        cancelled.settle("refusal") { cancelled.toast() != null }
        assertEquals("Приглашение уже использовано или отменено", cancelled.toast())
        // Another host, a token cut short by one character, and a short ixnorio token must not
        // open the invitation screen.
        for (odd in listOf(link.replace("invite-host.example", "evil.example"), link.dropLast(1), "ixnorio://family/invite/#token=short")) {
            val screen = open(odd)
            assertFalse(odd, screen.has("Приглашение в семью"))
        }
        // An ixnorio link with the token in a "token" extra still opens the invitation. The https
        // link must resolve to at least one activity.
        val legacy = Screen(Intent(Intent.ACTION_VIEW, Uri.parse("ixnorio://family/invite/")).putExtra("token", link.substringAfter("token=")))
        assertTrue(legacy.has("Приглашение в семью"))
        assertTrue(RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse(link)), 0).isNotEmpty())
    }
}
