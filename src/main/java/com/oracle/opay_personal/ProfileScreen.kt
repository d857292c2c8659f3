/*
 * The signed-in user's profile screen. It owns every state that its items share, fetches the
 * profile once for the token, and lays out the header, the edit card, the password card and the
 * logout button in one lazy list. The pieces that the items call sit here too.
 */
package com.oracle.opay_personal

import android.content.Context
import android.content.IntentFilter
import android.provider.Telephony
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.oracle.opay_personal.utils.ApiHelper
import org.json.JSONObject

/**
 * These are internal so that other files in the module can use the same accents;
 * PasswordChangeContent uses both.
 */
internal val Green = Color(0xFF00E676)
internal val Pink = Color(0xFFFF2A7A)

/**
 * Every piece of state is created with remember at this level, so the item composables and the
 * receiver share the same objects. Because remember is used rather than rememberSaveable, all of
 * it starts fresh when the activity is recreated.
 */
@Composable
fun ProfileScreen(token: String, onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Until the fetch succeeds the profile is an empty JSONObject, and optString returns "" for
    // missing keys, so the header renders blank rows instead of failing.
    val profileJson = remember { mutableStateOf(JSONObject()) }
    val showEditProfile = remember { mutableStateOf(false) }
    val editPhone = remember { mutableStateOf("") }
    val editCompany = remember { mutableStateOf("") }
    val isSavingProfile = remember { mutableStateOf(false) }
    val showPasswordChange = remember { mutableStateOf(false) }
    val newPassword = remember { mutableStateOf("") }
    val isPasswordVisible = remember { mutableStateOf(false) }
    val otpSent = remember { mutableStateOf(false) }
    val otpInput = remember { mutableStateOf("") }
    val isAutoFilling = remember { mutableStateOf(false) }
    val otpLoading = remember { mutableStateOf(false) }
    // A single receiver instance is remembered, so the object registered in the effect below is
    // the same one its disposable later deals with.
    val receiver = remember { ProfileScreenReceiver(otpInput, isAutoFilling) }

    // This is keyed on token: it runs once per token and reruns only if a different token is
    // passed. A failed fetch leaves the empty profile in place and only shows a toast.
    LaunchedEffect(token) {
        val (ok, response) = ApiHelper.fetchMyProfile(token)
        if (ok) {
            val profile = JSONObject(response)
            profileJson.value = profile
            // The edit fields are seeded from the loaded profile, so the edit card opens with the
            // current values and not with empty fields.
            editPhone.value = profile.optString("phone")
            editCompany.value = profile.optString("companyName")
        } else {
            Toast.makeText(context, response, Toast.LENGTH_LONG).show()
        }
    }
    // The SMS receiver listens only once an OTP has been sent, and goes when the screen leaves.
    DisposableEffect(otpSent.value) {
        // The SMS broadcast comes from the system, not from this app, so the receiver is
        // registered as exported. Because the effect is keyed on otpSent.value, it is disposed and
        // rerun each time the flag flips, and it registers only while the flag is true.
        if (otpSent.value) {
            val filter = IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        }
        // Compose calls dispose on the returned result when otpSent.value changes or when the
        // screen leaves composition.
        ProfileScreenReceiverDisposable(context, receiver, otpSent)
    }

    // Reading the profile once here means every item below renders from the same snapshot during a
    // recomposition.
    val profile = profileJson.value
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Color(0xFF140D2B)).padding(16.dp)
    ) {
        item {
            Text(profile.optString("name"), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(profile.optString("email"), color = Color.LightGray)
            Text("ফোন: ${profile.optString("phone")}", color = Color.White)
            Text("ভূমিকা: ${profile.optString("role")}", color = Color.White)
            Text("কোম্পানি: ${profile.optString("companyName")}", color = Color.White)
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { showEditProfile.value = !showEditProfile.value },
                    colors = ButtonDefaults.buttonColors(containerColor = Green, contentColor = Color.Black)
                ) { Text("প্রোফাইল এডিট") }
                Button(
                    onClick = { showPasswordChange.value = !showPasswordChange.value },
                    colors = ButtonDefaults.buttonColors(containerColor = Pink, contentColor = Color.White)
                ) { Text("পাসওয়ার্ড পরিবর্তন") }
            }
            Spacer(Modifier.height(12.dp))
        }
        item {
            // Content() is called with the item as its receiver. The item is given profileJson so
            // that a save can replace the profile, and the role so that it can decide what the
            // form shows.
            with(
                ProfileScreenItem(
                    showEditProfile, profile.optString("role"), editPhone, editCompany, scope,
                    isSavingProfile, token, context, profileJson
                )
            ) { Content() }
        }
        // The phone comes from the loaded profile, so the OTP goes to the number on record. Before
        // the fetch finishes, this phone is an empty string.
        item(
            content = ProfileScreenPasswordChangeItem(
                showPasswordChange, newPassword, isPasswordVisible, otpSent, otpInput, isAutoFilling,
                scope, otpLoading, token, context, profile.optString("phone")
            ).content
        )
        item(content = ProfileScreenLogoutItem(onLogout).content)
    }
}

/**
 * Both the password form and the edit form use these colours, so they look the same on the dark
 * background.
 */
@Composable
fun customTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    focusedBorderColor = Green,
    unfocusedBorderColor = Color.Gray,
    focusedLabelColor = Green,
    unfocusedLabelColor = Color.LightGray,
    cursorColor = Green
)

@Composable
fun PhoneLabel() = Text("ফোন নম্বর")

@Composable
fun CompanyLabel() = Text("কোম্পানির নাম")

@Composable
fun ButtonLabel(isSaving: MutableState<Boolean>) =
    Text(if (isSaving.value) "সেভ হচ্ছে..." else "সেভ করুন", color = Color.Black, fontWeight = FontWeight.Bold)

@Composable
fun LogoutButtonContent() = Text("লগআউট", color = Color(0xFFFF5252), fontWeight = FontWeight.Bold)

/**
 * Saves the typed phone and company. On success the saved profile replaces profileJson and the
 * edit card closes; either way the server's answer is shown and the save button is enabled again.
 */
suspend fun saveProfile(
    token: String,
    context: Context,
    editPhone: MutableState<String>,
    editCompany: MutableState<String>,
    profileJson: MutableState<JSONObject>,
    showEditProfile: MutableState<Boolean>,
    isSavingProfile: MutableState<Boolean>
) {
    // The whole response body is parsed as the new profile and replaces profileJson, so it must be
    // the complete updated profile JSON. The header rows then re-read it on the next
    // recomposition.
    val (ok, response) = ApiHelper.updateProfile(token, editPhone.value, editCompany.value)
    isSavingProfile.value = false
    if (ok) {
        profileJson.value = JSONObject(response)
        showEditProfile.value = false
        Toast.makeText(context, "প্রোফাইল আপডেট হয়েছে", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, response, Toast.LENGTH_LONG).show()
    }
}
