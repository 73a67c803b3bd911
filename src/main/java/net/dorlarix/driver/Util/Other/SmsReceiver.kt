package net.dorlarix.driver.Util.Other

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

/**
 * Forwards the text of each incoming SMS to the verification screen as the app's own
 * "VerifyCodeSms" broadcast.
 */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val message = Telephony.Sms.Intents.getMessagesFromIntent(intent)
            ?.joinToString("") { it.messageBody ?: "" } ?: return
        context.sendBroadcast(
            Intent("VerifyCodeSms").putExtra("message", message).setPackage(context.packageName)
        )
    }
}
