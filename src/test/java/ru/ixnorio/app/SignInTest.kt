/*
 * Jobs 1–3: opening the app, registering, signing in and out, through MainActivity against the
 * service stand-in.
 */
package ru.ixnorio.app

import android.app.job.JobScheduler
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.ixnorio.app.host.StandInService

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Before fun host() = Screen.start()
    @After fun close() = Screen.closeAll()

    @Test fun opensOnSignInWithoutSessionAndStartsTheMonitor() {
        val screen = Screen()
        val shadows = mutableListOf<Int>()
        // Draws the title onto a Canvas that records the colour of each text drawn without a
        // shader. Gradient-filled text is left out.
        screen.views().first { it is WelcomeTitle }.draw(object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { if (paint.shader == null) shadows += paint.color }
        })
        // The shadow copies stand apart from the face colour of the light theme.
        assertTrue(shadows.isNotEmpty() && Color.rgb(48, 51, 55) !in shadows)
        // With no session the sign-in screen shows and the tabs do not.
        assertTrue(screen.has("Войти"))
        assertFalse(screen.has("Главная"))
        val context = RuntimeEnvironment.getApplication()
        // A network callback is already registered at start, before any sign-in.
        assertFalse(shadowOf(context.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isEmpty())
        // No job with this id is pending without a session. Registering schedules it and signing
        // out removes it, as the tests below check.
        assertNull(context.getSystemService(JobScheduler::class.java).getPendingJob(721904))
    }

    @Test fun registersTwoAccountsAndReopensWithTheStoredSession() {
        val first = Screen.phone()
        val second = Screen.phone()
        val screen = Screen()
        screen.register(first)
        // The country picker's left icon has non-empty bounds, so it is sized to draw.
        assertFalse(screen.icon("Выберите страну").bounds.isEmpty)
        assertNotNull(RuntimeEnvironment.getApplication().getSystemService(JobScheduler::class.java).getPendingJob(721904))
        screen.press("Кабинет")
        screen.settle("cabinet") { screen.has("Выйти") }
        screen.press("Выйти")
        screen.settle("sign-in") { screen.has("Зарегистрироваться") }
        // The name is typed with extra spaces and stored trimmed, with the inner run collapsed to
        // one space. The first account keeps its own name.
        screen.register(second, "  Иван   Сидоров ")
        assertEquals("Иван Сидоров", StandInService.account(second).fullName)
        assertEquals("Анна Петрова", StandInService.account(first).fullName)
        // Destroying this screen and opening a new one shows home, so the session outlives the
        // activity.
        screen.controller.pause().stop().destroy()
        val again = Screen()
        again.settle("home after restart") { again.has("Главная") }
    }

    @Test fun refusesAOneLetterNameBeforeCallingTheService() {
        val phone = Screen.phone()
        val screen = Screen()
        screen.type("Телефон", phone)
        screen.type("Пароль", "secret-pass")
        screen.type("ФИО (для регистрации)", "Я")
        screen.press("Зарегистрироваться")
        assertEquals("Укажите ФИО от 3 до 150 символов", screen.toast())
        assertTrue(StandInService.accounts.none { it.phone == phone })
    }

    @Test fun signsInSignsOutAndShowsTheMessageForAWrongPassword() {
        val phone = Screen.phone()
        val screen = Screen()
        screen.register(phone)
        screen.press("Кабинет")
        screen.settle("cabinet") { screen.has("Выйти") }
        screen.press("Выйти")
        screen.settle("sign-in") { screen.has("Зарегистрироваться") }
        // Signing out drops both the session and the pending job.
        assertFalse(screen.app.api.hasSession())
        assertNull(RuntimeEnvironment.getApplication().getSystemService(JobScheduler::class.java).getPendingJob(721904))
        screen.type("Телефон", phone)
        screen.type("Пароль", "wrong-pass")
        screen.press("Войти")
        screen.settle("the error") { screen.toast() != null }
        // A wrong password brings the generic sign-in toast.
        assertEquals("Войдите в кабинет или проверьте данные входа.", screen.toast())
        screen.type("Пароль", "secret-pass")
        screen.press("Войти")
        screen.settle("home") { screen.has("Главная") }
        assertTrue(screen.app.api.hasSession())
        StandInService.sessions.clear()
        screen.press("Кабинет")
        screen.settle("sign-in after the session expired") { screen.has("Зарегистрироваться") }
    }
}
