/*
 * Adds a remote video surface over the camera preview, a status line, a microphone switch and join
 * and leave buttons, and leaves the session work to subclasses through abstract hooks. The buttons
 * call showConnection and closeSession. The switch passes through a permission check before it
 * reaches setMicrophone. Subclasses report progress back through sessionState and showRemote,
 * which need decoratePreview and appendSceneControls to have run first so that the lateinit views
 * exist. connectionForm passes the dialog's field values to a submit callback and sends validation
 * errors back to the matching field. onPause and onDestroy also close the session.
 */
package ai.solribex.samples

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import android.text.InputType
import android.view.Gravity
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

abstract class RawRtcActivity : MainActivity() {

    /**
     * Describes one dialog input. Its label also routes a validation error back to this input when
     * the error message starts with that label.
     */
    protected data class ConnectionField(
        val label: String,
        val initial: String,
        val input: Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
    )

    protected lateinit var remote: SurfaceView
    private lateinit var join: Button
    private lateinit var leave: Button
    protected lateinit var microphone: Switch
    private lateinit var channelStatus: TextView
    /**
     * True only while setMic changes the switch, so the listener ignores that change.
     */
    private var changingMic = false

    protected abstract val destination: String
    protected abstract fun sessionIdle(): Boolean
    protected abstract fun showConnection()
    protected abstract fun setMicrophone(enabled: Boolean)
    protected abstract fun closeSession(message: String)

    /**
     * Join is enabled only when idle, leave when neither idle nor leaving, and the switch only
     * outside joining and leaving. For example, idle=false, joining=true, leaving=false disables
     * join, enables leave and disables the switch.
     */
    protected fun sessionState(idle: Boolean, joining: Boolean, leaving: Boolean, message: String) {
        channelStatus.text = message
        join.isEnabled = idle
        leave.isEnabled = idle.not() && leaving.not()
        join.alpha = if (join.isEnabled) 1F else 0.4F
        leave.alpha = if (leave.isEnabled) 1F else 0.4F
        microphone.isEnabled = joining.not() && leaving.not()
    }

    protected fun showRemote(visible: Boolean) {
        remote.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun permissionDescription(): String =
        "本地预览不发送画面；加入${destination}后发送处理后的画面，麦克风可选。"

    override fun decoratePreview(preview: FrameLayout) {
        remote = SurfaceView(this).apply {
            // Puts the remote surface above the preview's own surface in the window, so it stays
            // visible as an overlay.
            setZOrderMediaOverlay(true)
            contentDescription = "远端视频画面"
            visibility = View.GONE
        }
        preview.addView(
            remote,
            FrameLayout.LayoutParams(
                dp(108),
                dp(144),
                Gravity.TOP or Gravity.END
            ).apply {
                // The remote view is a 108x144 dp box in the top-end corner, 84 dp from the top
                // and 12 dp from the end.
                setMargins(0, dp(84), dp(12), 0)
            }
        )
    }

    override fun appendSceneControls(root: LinearLayout) {
        val panel = column().apply {
            setPadding(dp(20), dp(8), dp(20), dp(10))
            setBackgroundColor(BACKGROUND)
        }
        channelStatus = text("本地预览，尚未加入${destination}", 11)
        microphone = Switch(this).apply {
            text = "麦克风"
            setTextSize(12F)
            setTextColor(MUTED)
            contentDescription = "麦克风，默认关闭"
        }
        panel.addView(
            row().apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(channelStatus, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1F))
                addView(microphone, LinearLayout.LayoutParams(WRAP_CONTENT, dp(40)))
            }
        )

        // If the switch is turned on without RECORD_AUDIO, it is turned back off. During an active
        // session only a toast is shown. Otherwise permission is asked with request code 31, and
        // onRequestPermissionsResult handles the answer. In every other case the switch state goes
        // straight to setMicrophone.
        microphone.setOnCheckedChangeListener { _, checked ->
            if (changingMic) return@setOnCheckedChangeListener
            if (checked && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                setMic(false)
                if (sessionIdle().not()) {
                    Toast.makeText(this, "请退出${destination}后开启麦克风权限", Toast.LENGTH_SHORT).show()
                    return@setOnCheckedChangeListener
                }
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 31)
            } else {
                setMicrophone(checked)
            }
        }

        join = button("加入${destination}", true).also {
            it.setOnClickListener {
                // Without camera permission the join does not reach showConnection.
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "请先开启相机权限", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                showConnection()
            }
        }
        leave = button("退出${destination}", false).also {
            // Starts disabled to match the idle state, before any sessionState call.
            it.isEnabled = false
            it.alpha = 0.4F
            it.setOnClickListener { closeSession("已退出${destination}，本地相机继续预览") }
        }
        panel.addView(
            row().apply {
                addView(join, LinearLayout.LayoutParams(0, dp(44), 1F).apply { rightMargin = dp(8) })
                addView(leave, LinearLayout.LayoutParams(0, dp(44), 1F))
            }
        )
        panel.addView(
            text("只在加入${destination}后发送画面 · 切到后台自动退出", 10, MUTED).also {
                it.setPadding(0, dp(7), 0, 0)
            }
        )
        root.addView(panel)
    }

    protected fun connectionForm(
        title: String,
        fields: List<ConnectionField>,
        hint: String,
        submit: (List<String>) -> Unit
    ) {
        val panel = column().apply { setPadding(dp(22), dp(4), dp(22), 0) }
        // Order is kept, so inputs[i] belongs to fields[i]. The catch block below relies on this
        // when it looks up the index.
        val inputs = fields.map { field(panel, it.label, it.initial, it.input) }
        // Keep the last field out of autofill
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The autofill attribute exists only from API 26, so older devices skip this.
            inputs.last().importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        }
        panel.addView(text(hint, 12, MUTED).apply { setPadding(0, dp(10), 0, 0) })
        val dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setView(ScrollView(this).apply { addView(panel) })
            .setPositiveButton("加入", null)
            .setNegativeButton("取消", null)
            .create()
        // The click handler is set inside OnShowListener because getButton returns null before
        // show. Replacing the default handler keeps the dialog open when submit throws.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                try {
                    submit(inputs.map { input -> input.text.toString() })
                    // Only a submit that did not throw clears the last field and closes the
                    // dialog.
                    inputs.last().setText("")
                    dialog.dismiss()
                } catch (error: IllegalArgumentException) {
                    val message = error.message.orEmpty()
                    // The error goes to the first field whose label starts the message, and
                    // otherwise to the last field. With labels "A" and "B", the message "B is
                    // empty" marks the second input, while "bad value" marks the last. Exceptions
                    // other than IllegalArgumentException are not caught here.
                    val index = fields.indexOfFirst { message.startsWith(it.label) }.takeIf { it >= 0 }
                        ?: inputs.lastIndex
                    inputs[index].error = message
                    inputs[index].requestFocus()
                }
            }
        }
        dialog.show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 31) {
            // An empty result, as when the request is cancelled, gives null and counts as denied.
            val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
            // The switch is updated without firing its listener, and then the subclass hook gets
            // the same answer.
            setMic(granted)
            setMicrophone(granted)
        }
    }

    override fun onPause() {
        // The session is closed each time the activity pauses, before the superclass handles the
        // pause.
        closeSession("已退出${destination}，可重新加入")
        super.onPause()
    }

    override fun onDestroy() {
        closeSession("已停止")
        super.onDestroy()
    }

    // Updates the switch without acting on the change listener
    private fun setMic(value: Boolean) {
        changingMic = true
        microphone.isChecked = value
        changingMic = false
    }
}
