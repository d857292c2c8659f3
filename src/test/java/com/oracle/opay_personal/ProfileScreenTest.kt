package com.oracle.opay_personal

import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import com.android.internal.telephony.GsmAlphabet
import com.oracle.opay_personal.utils.ApiHelper
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Backend

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    /** Compose keeps its main-thread dispatcher across tests: left queued work would stall it. */
    @After
    fun drainMainLooper() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * This compares only the most recent toast, so a wait on it passes once the expected message
     * becomes the latest one shown.
     */
    private fun toastSays(text: String) = ShadowToast.getTextOfLatestToast() == text

    /**
     * Only ProfileScreenReceiver instances are counted, so other receivers registered on the
     * application do not affect the number.
     */
    private fun smsReceivers() = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
        .count { it.broadcastReceiver is ProfileScreenReceiver }

    @Test
    fun profileShowsAndEditsAreSavedOrRefused() {
        Screen(launch(signIn("owner@example.com", "owner123", "company_owner")).get()).run {
            waitFor { has("Rahim Uddin") }
            assertTrue(has("ফোন: 01711111111") && has("কোম্পানি: Demo Traders"))
            click("প্রোফাইল এডিট")
            // Clearing the phone makes the server refuse the save. The card must stay open (the
            // phone label is still present), and the save button must be usable again.
            type("ফোন নম্বর", "")
            click("সেভ করুন")
            waitFor { toastSays("Phone is required") }
            assertTrue(has("ফোন নম্বর"))
            // This checks that the save button is enabled again after the refused save, because
            // saveProfile resets isSavingProfile on either outcome.
            assertFalse(SemanticsProperties.Disabled in node("সেভ করুন", SemanticsActions.OnClick).config)
            type("ফোন নম্বর", "01799999999")
            type("কোম্পানির নাম", "New Traders")
            click("সেভ করুন")
            // Success is shown by the header rows taking the new values while the edit card
            // closes, which removes its phone label.
            waitFor { has("ফোন: 01799999999") && has("কোম্পানি: New Traders") && !has("ফোন নম্বর") }
        }
        // A token the server rejects makes the profile fetch fail, and its error text appears as a
        // toast.
        Screen(launch("not-a-token").get()).waitFor { toastSays("Unauthorized") }
    }

    @Test
    fun companyFieldShowsForTheCompanyOwnerOnly() {
        // When an agent opens the edit card, the phone field appears but the company field does
        // not.
        Screen(launch(signIn("agent@example.com", "agent123", "agent")).get()).run {
            waitFor { has("Karim Mia") }
            click("প্রোফাইল এডিট")
            assertTrue(has("ফোন নম্বর"))
            assertFalse(has("কোম্পানির নাম"))
        }
    }

    @Test
    fun passwordChangesWithTheOtpReadFromSms() {
        val owner = signIn("owner@example.com", "owner123", "company_owner")
        // The password change acts on a freshly created agent, so the seeded accounts that other
        // tests sign in with keep their passwords.
        runBlocking { ApiHelper.createAgent(owner, "Mim", "mim@example.com", "01755555555", "agent123") }
        val controller = launch(signIn("mim@example.com", "agent123", "agent"))
        Screen(controller.get()).run {
            waitFor { has("Mim") }
            click("পাসওয়ার্ড পরিবর্তন")
            type("নতুন পাসওয়ার্ড", "secret99")
            // Until the show button is pressed, the masked field does not expose the typed
            // password in the semantics texts.
            assertFalse(has("secret99"))
            click("দেখান")
            assertTrue(has("secret99"))
            click("OTP পাঠান")
            waitFor { has("OTP কোড") }
            // Once the OTP has been sent, exactly one SMS receiver is registered.
            assertEquals(1, smsReceivers())
            // A wrong code is refused by the server, and the form stays open for another try.
            type("OTP কোড", "000000")
            click("নিশ্চিত করুন")
            waitFor { toastSays("Invalid or expired OTP") }

            val otp = Backend.sms.getValue("01755555555")
            // An SMS-DELIVER PDU from 1234 with a 7-bit text
            val pdu = byteArrayOf(0, 4, 4, 0x81.toByte(), 0x21, 0x43, 0, 0, 0x62, 0x21, 0x71, 0x21, 0x43, 0x65, 0) +
                GsmAlphabet.stringToGsm7BitPacked("Your OTP is $otp")
            // The broadcast goes through the activity and is delivered to the receiver that
            // ProfileScreen registered. The receiver takes the first run of 4 to 8 digits from the
            // decoded text.
            controller.get().sendBroadcast(
                Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp")
            )
            waitFor { has("SMS থেকে কোড বসানো হয়েছে") && has(otp) }
            click("নিশ্চিত করুন")
            // After success the card closes, which removes the new-password label. Reopening it
            // must show the OTP field empty again.
            waitFor { toastSays("Password changed successfully") && !has("নতুন পাসওয়ার্ড") }
            click("পাসওয়ার্ড পরিবর্তন")
            assertFalse(has(otp))
        }
        // Signing in with the new password proves the server stored it.
        assertTrue(runBlocking { ApiHelper.login("mim@example.com", "secret99", "agent") }.first)
        // Destroying the activity takes the screen out of composition, and that must leave no SMS
        // receiver registered.
        controller.pause().stop().destroy()
        assertEquals(0, smsReceivers())
    }

    @Test
    fun logoutFinishesTheActivity() {
        // Logout calls finish() through the onLogout lambda that MainActivity passed in, so the
        // activity is left finishing.
        val activity = launch(signIn("agent@example.com", "agent123", "agent")).get()
        Screen(activity).click("লগআউট")
        assertTrue(activity.isFinishing)
    }
}
