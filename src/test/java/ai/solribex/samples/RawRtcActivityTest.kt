/*
 * Exercises RawRtcActivity's shared session controls through RecordingRtcActivity, a minimal
 * subclass that logs each hook the base class calls and lets a test flip whether a session is
 * running. The tests drive the join button, the connection dialog built by connectionForm, the
 * leave button and the microphone switch. They check when each permission is requested, which
 * messages appear, and the order in which the subclass is called.
 */
package ai.solribex.samples

import ai.solribex.samples.SampleHost.Companion.field
import ai.solribex.samples.SampleHost.Companion.find
import ai.solribex.samples.SampleHost.Companion.idle
import ai.solribex.samples.SampleHost.Companion.text
import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The smallest remote-session screen: it records what the base class asks of it. */
class RecordingRtcActivity : RawRtcActivity() {
    /**
     * Each hook appends one entry, such as mic:true or join:demo, so tests can check both the
     * order of calls and the last one.
     */
    val calls = mutableListOf<String>()
    /**
     * sessionIdle returns this value; a test sets it to false to act as if a session were running.
     */
    var idle = true
    override val destination = "频道"
    override fun sessionIdle() = idle
    override fun setMicrophone(enabled: Boolean) { calls += "mic:$enabled" }
    override fun closeSession(message: String) { calls += "close:$message" }
    override fun showConnection() = connectionForm(
        "加入频道", listOf(ConnectionField("频道", "demo"), ConnectionField("令牌", "")), "提示",
    ) { values ->
        require(values[0].isNotBlank()) { "频道不能为空" }
        // A failing require keeps the dialog open and shows its message as an error on one of the
        // form's fields.
        require(values[1].length >= 4) { "令牌无效" }
        calls += "join:${values[0]}"
        idle = false
        // Reporting the joined state is what enables the leave button.
        sessionState(idle = false, joining = false, leaving = false, message = "已加入")
    }
}

@RunWith(RobolectricTestRunner::class)
class RawRtcActivityTest {
    /**
     * Each pass takes the first untagged EditText and tags it with its index, so the second search
     * skips the first field; the fields come back in layout order.
     */
    private fun dialogFields(dialog: AlertDialog) = listOf(0, 1).map { index ->
        find(dialog.window!!.decorView, EditText::class.java) { it.tag == null }!!.also { it.tag = index }
    }

    @Test
    fun `join through the connection form, then leave`() {
        val activity = SampleHost.launch(RecordingRtcActivity::class.java).activity
        val leave = text(activity, "退出频道") as Button
        assertFalse(leave.isEnabled)
        assertTrue(text(activity, "加入频道").performClick())
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val (channel, token) = dialogFields(dialog)
        val submit = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // An error naming a field marks that field; any other marks the last one.
        channel.setText("")
        submit.performClick()
        assertEquals("频道不能为空", channel.error)
        channel.setText("demo")
        token.setText("x")
        submit.performClick()
        assertEquals("令牌无效", token.error)
        assertTrue(dialog.isShowing)
        token.setText("secret")
        submit.performClick()
        assertFalse(dialog.isShowing)
        // A successful join clears the token field.
        assertEquals("", token.text.toString())
        assertEquals(listOf("join:demo"), activity.calls)
        assertTrue(leave.isEnabled)
        leave.performClick()
        // Leaving passes a fixed message to closeSession: the local camera preview keeps running.
        assertEquals("close:已退出频道，本地相机继续预览", activity.calls.last())
    }

    @Test
    fun `joining needs the camera permission`() {
        val activity = SampleHost.launch(RecordingRtcActivity::class.java, cameraGranted = false).activity
        text(activity, "加入频道").performClick()
        // Without the camera permission the form never opens; a toast asks for the permission
        // instead.
        assertEquals("请先开启相机权限", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun `microphone asks for its permission before it turns on`() {
        val activity = SampleHost.launch(RecordingRtcActivity::class.java).activity
        val microphone = field(activity, "microphone") as Switch
        microphone.isChecked = true
        // Turning the switch on is undone until the permission arrives, and the request names only
        // RECORD_AUDIO.
        assertFalse(microphone.isChecked)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Once the result is granted, the switch turns back on and setMicrophone(true) is
        // recorded.
        assertTrue(microphone.isChecked)
        assertEquals("mic:true", activity.calls.last())
        microphone.isChecked = false
        assertEquals("mic:false", activity.calls.last())
    }

    @Test
    fun `microphone permission is not asked during a session`() {
        val activity = SampleHost.launch(RecordingRtcActivity::class.java).activity
        // While a session is running, turning the microphone on shows a toast asking the user to
        // leave first and requests no permission.
        activity.idle = false
        (field(activity, "microphone") as Switch).isChecked = true
        assertEquals("请退出频道后开启麦克风权限", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).lastRequestedPermission)
    }
}
