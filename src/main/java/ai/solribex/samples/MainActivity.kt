/*
 * Hosts a camera preview screen: a GLSurfaceView whose PreviewRenderer draws camera frames, with
 * an effect panel, a hold-to-compare control, female/male preset toggles, a camera flip button and
 * an overlay for errors and permission prompts. Work moves between two threads: view events and
 * listener callbacks are handled on the UI thread, and renderer changes are posted to the GL
 * thread with queueEvent. Once the renderer reports its SurfaceTexture through surfaceReady,
 * startCamera binds a CameraSource to it. Each camera session is tagged with cameraEpoch, so
 * callbacks from a stopped session are ignored. onPause tears down both the camera and the GL
 * resources, and subclasses can add to the screen through the open hook methods.
 */
package ai.solribex.samples

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

open class MainActivity : SampleActivity(), PreviewRenderer.Listener {
    /**
     * CAMERA_REQUEST is the request code that onRequestPermissionsResult checks for; STATE_FRONT
     * is the bundle key that carries the lens choice across recreation.
     */
    private companion object { const val CAMERA_REQUEST = 10; const val STATE_FRONT = "front" }

    private lateinit var gl: GLSurfaceView
    private lateinit var renderer: PreviewRenderer
    private lateinit var status: TextView
    private lateinit var errorBox: LinearLayout
    private lateinit var errorTitle: TextView
    private lateinit var errorDetail: TextView
    private lateinit var retry: Button
    private lateinit var compareLabel: TextView
    private lateinit var femaleBtn: TextView
    private lateinit var maleBtn: TextView
    private lateinit var effectSheet: CollapsiblePanel
    private lateinit var effectsPanel: EffectPanel
    /**
     * Holds the effect state restored in onCreate until buildUi passes it to EffectPanel; after
     * that, effectsPanel.state is the live value.
     */
    private var initialState = EffectState.defaults()
    private var camera: CameraSource? = null
    private var surface: SurfaceTexture? = null
    private var front = true
    private var askedPermission = false
    /**
     * Read inside GL-thread lambdas as well as on the UI thread. onPause clears it first, so
     * callbacks that arrive during teardown are dropped.
     */
    @Volatile private var active = false
    private var hasError = false
    /**
     * Caches the last effectsAvailable flag from status(), so the panel is only updated when that
     * flag actually changes.
     */
    private var available = false
    private var glReady = false
    /**
     * Each camera start and each stopPreview increments this value. A session's callbacks act only
     * while the epoch they captured still matches it; volatile because the GL thread reads it.
     */
    @Volatile private var cameraEpoch = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must happen before buildUi, because buildUi gives initialState to the EffectPanel
        // constructor.
        initialState = EffectState.restore(
            savedInstanceState,
            ProcessorFactory.resources(this).defaults(),
        )
        front = savedInstanceState?.getBoolean(STATE_FRONT, true) ?: true
        // Kept in preferences rather than the bundle, so retry() can tell "never asked" apart from
        // "asked and refused" even after the process restarts.
        askedPermission = getPreferences(MODE_PRIVATE)
            .getBoolean("askedPermission", false)
        buildUi()
        // Runs after buildUi because the panel only exists once the views are built. The toggle is
        // then redrawn from the restored panel.
        effectsPanel.restoreUi(savedInstanceState)
        updateGenderToggle()
        effectSheet.collapse(
            savedInstanceState?.getBoolean("effectPanelCollapsed", false) ?: false,
            false,
        )
    }

    protected open fun sceneTitle() = "相机体验"

    /**
     * The selected preset gets the accent background, bold text and BACKGROUND text colour; the
     * other button is plain TEXT with no background.
     */
    private fun updateGenderToggle() {
        val male = effectsPanel.malePreset
        femaleBtn.setTextColor(if (!male) BACKGROUND else TEXT)
        femaleBtn.setTypeface(null, if (!male) Typeface.BOLD else Typeface.NORMAL)
        femaleBtn.background = if (!male) round(ACCENT, 14) else null
        maleBtn.setTextColor(if (male) BACKGROUND else TEXT)
        maleBtn.setTypeface(null, if (male) Typeface.BOLD else Typeface.NORMAL)
        maleBtn.background = if (male) round(ACCENT, 14) else null
    }

    private fun buildUi() {
        val root = column().apply { setBackgroundColor(BACKGROUND); applyInsets(this) }
        setContentView(root)

        root.addView(row().apply {
            setPadding(dp(16), dp(6), dp(14), dp(6)); gravity = Gravity.CENTER_VERTICAL
            addView(ActionIcon(this@MainActivity, "mark"), LinearLayout.LayoutParams(dp(28), dp(28)))
            addView(column().apply {
                setPadding(dp(8), 0, 0, 0)
                addView(text("SOLRIBEX", 12).apply {
                    setTypeface(null, Typeface.BOLD); letterSpacing = 0.11f
                })
                addView(text("SAMPLES  /  ${sceneTitle()}", 9, MUTED))
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(text("01", 11, ACCENT).apply { typeface = Typeface.MONOSPACE })
        })

        val preview = FrameLayout(this)
        root.addView(preview, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        gl = GLSurfaceView(this).apply {
            setEGLContextClientVersion(3)
            preserveEGLContextOnPause = false
            renderer = PreviewRenderer(this@MainActivity, this, this@MainActivity)
            setRenderer(renderer)
            renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
            // 短按预览（未明显移动）切换调节栏的展开/收起。
            val slop = ViewConfiguration.get(this@MainActivity).scaledTouchSlop
            var downX = 0f; var downY = 0f; var downAt = 0L
            setOnTouchListener { _, e ->
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> { downX = e.x; downY = e.y; downAt = e.eventTime }
                    MotionEvent.ACTION_UP ->
                        if (e.eventTime - downAt < 300 &&
                            Math.hypot((e.x - downX).toDouble(), (e.y - downY).toDouble()) < slop
                        ) effectSheet.collapse(!effectSheet.collapsed)
                }
                // Consuming every event means ACTION_UP always arrives, and the GLSurfaceView
                // never handles the touches itself.
                true
            }
        }
        preview.addView(gl, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))

        preview.addView(row().apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(dp(12), dp(10), dp(12), 0)
            status = text("正在准备相机…", 10).apply {
                setPadding(dp(10), dp(6), dp(10), dp(6)); background = round(0x88101311.toInt(), 16)
                maxLines = 1
            }
            addView(status, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            addView(View(this@MainActivity), LinearLayout.LayoutParams(0, 0, 1f))

            // 女生/男生预设切换。
            addView(row().apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(3), dp(3), dp(3), dp(3))
                background = round(0x99101311.toInt(), 16)
                femaleBtn = text("女生", 11).apply {
                    gravity = Gravity.CENTER
                    setPadding(dp(11), dp(4), dp(11), dp(4))
                    contentDescription = "切换女生清透妆预设"
                    // After a preset is applied the toggle is redrawn and compare mode ends, so
                    // the new preset is visible straight away.
                    setOnClickListener { effectsPanel.applyGenderPreset(false); updateGenderToggle(); stopCompare() }
                }
                maleBtn = text("男生", 11).apply {
                    gravity = Gravity.CENTER
                    setPadding(dp(11), dp(4), dp(11), dp(4))
                    contentDescription = "切换男生原生感预设"
                    setOnClickListener { effectsPanel.applyGenderPreset(true); updateGenderToggle(); stopCompare() }
                }
                addView(femaleBtn)
                addView(maleBtn)
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { rightMargin = dp(8) })

            addView(text("翻转", 11).apply {
                gravity = Gravity.CENTER; setPadding(dp(12), dp(6), dp(12), dp(6))
                contentDescription = "切换前后摄像头"
                background = round(0x99101311.toInt(), 16)
                // startCamera stops the current session itself, so flipping only needs to toggle
                // the lens and restart.
                setOnClickListener { front = !front; startCamera() }
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))

        preview.addView(column().apply {
            clipChildren = false

            addView(row().apply {
                gravity = Gravity.CENTER_VERTICAL

                addView(text("重置", 11, TEXT).apply {
                    gravity = Gravity.CENTER; setPadding(dp(12), dp(5), dp(12), dp(5))
                    background = round(0x99101311.toInt(), 15)
                    contentDescription = "重置全部效果"
                    setOnClickListener {
                        effectsPanel.reset(); stopCompare()
                        Toast.makeText(this@MainActivity, "已恢复默认效果", Toast.LENGTH_SHORT).show()
                    }
                }, LinearLayout.LayoutParams(WRAP_CONTENT, dp(28)))

                // 按住显示原图，松开恢复效果；无障碍点击则在两者间切换。
                addView(row().apply {
                    gravity = Gravity.CENTER
                    setPadding(dp(12), 0, dp(12), 0)
                    background = round(0xD9DDFF9A.toInt(), 15)
                    contentDescription = "按住查看原图，松开恢复效果"
                    compareLabel = text("按住对比原图", 11, BACKGROUND).apply {
                        setTypeface(null, Typeface.BOLD)
                    }
                    addView(compareLabel)
                    setOnTouchListener { v, e ->
                        when (e.actionMasked) {
                            MotionEvent.ACTION_DOWN -> {
                                // The flag is set from the UI thread and the renderer only reads
                                // it on the next frame, so requestRender is needed because the
                                // view renders only when dirty.
                                renderer.compare = true
                                compareLabel.text = "正在查看原图"
                                gl.requestRender()
                            }
                            // 抬起或取消时都恢复效果。
                            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                                stopCompare()
                                // performClick runs only on a real lift, not on cancel. The empty
                                // click listener below makes the view clickable for this call and
                                // for accessibility.
                                if (e.actionMasked == MotionEvent.ACTION_UP) v.performClick()
                            }
                        }
                        true
                    }
                    setOnClickListener {}
                    accessibilityDelegate = object : View.AccessibilityDelegate() {
                        override fun performAccessibilityAction(
                            host: View, action: Int, args: Bundle?,
                        ): Boolean {
                            if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                                // Screen-reader users can't hold the button, so each accessibility
                                // click flips between the original image and the effect, and the
                                // label tells them what the next click will do.
                                renderer.compare = !renderer.compare
                                compareLabel.text = if (renderer.compare) "点击恢复效果" else "按住对比原图"
                                gl.requestRender()
                                return true
                            }
                            return super.performAccessibilityAction(host, action, args)
                        }
                    }
                }, LinearLayout.LayoutParams(WRAP_CONTENT, dp(28)).apply { leftMargin = dp(8) })
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                gravity = Gravity.END; rightMargin = dp(12); bottomMargin = dp(6)
            })

            // Whenever the panel invokes this callback, compare mode ends.
            effectSheet = CollapsiblePanel(this@MainActivity) { stopCompare() }
            addView(effectSheet, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            effectsPanel = EffectPanel(
                this@MainActivity,
                initialState,
                ProcessorFactory.resources(this@MainActivity),
                { sendState() },
            )
            // The panel starts disabled. It is enabled only when the renderer reports through
            // status() that effects are available.
            effectsPanel.setAvailable(false)
            effectSheet.content.addView(effectsPanel)
            updateGenderToggle()
        }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))

        errorBox = column().apply {
            gravity = Gravity.CENTER; setPadding(dp(28), dp(20), dp(28), dp(20))
            setBackgroundColor(0xEF101311.toInt())
        }
        errorTitle = text("让美好进入画面", 23).apply {
            gravity = Gravity.CENTER; setTypeface(null, Typeface.BOLD)
        }
        errorBox.addView(errorTitle)
        errorDetail = text(permissionDescription(), 13, MUTED).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(12), 0, dp(16))
        }
        errorBox.addView(errorDetail)
        retry = button("开启相机", true).apply { setOnClickListener { retry() } }
        errorBox.addView(retry, LinearLayout.LayoutParams(dp(180), dp(48)))
        // The overlay is added after the controls, so in the FrameLayout it sits above them and
        // hides the preview entirely when visible.
        preview.addView(errorBox, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        errorBox.visibility = View.GONE

        // Because these hooks run after everything else is added, views a subclass adds to the
        // preview are drawn above the error overlay.
        decoratePreview(preview)
        appendSceneControls(root)
    }

    protected open fun permissionDescription() = "仅在预览时使用相机，不录音、不上传画面。"
    protected open fun appendSceneControls(root: LinearLayout) {}
    protected open fun decoratePreview(preview: FrameLayout) {}
    /**
     * Only valid after onCreate, because renderer is a lateinit set in buildUi.
     */
    internal fun setFrameSink(sink: PreviewRenderer.FrameSink) {
        renderer.sink = sink
    }

    private fun sendState() {
        // The state is read on the UI thread, and that reference is then handed to the GL thread.
        val state = effectsPanel.state
        gl.queueEvent { renderer.setEffects(state) }
        gl.requestRender()
    }

    private fun stopCompare() {
        renderer.compare = false; compareLabel.text = "按住对比原图"; gl.requestRender()
    }

    /**
     * Stale textures are ignored: a texture delivered after onPause, or from a surface that has
     * since been replaced, will not start the camera.
     */
    override fun surfaceReady(texture: SurfaceTexture) = runOnUiThread {
        if (active && renderer.isCurrentSurface(texture)) {
            surface = texture; glReady = true; startCamera()
        }
    }

    override fun status(message: String, effectsAvailable: Boolean) = runOnUiThread {
        if (!active) return@runOnUiThread
        if (available != effectsAvailable) {
            available = effectsAvailable
            effectsPanel.setAvailable(available)
        }
        // While the error overlay is showing, renderer status messages do not replace the status
        // text.
        if (!hasError) status.text = message
    }

    override fun error(message: String) = runOnUiThread {
        if (!active) return@runOnUiThread
        showError("暂时无法预览", message, "重试")
    }

    private fun startCamera() {
        // Three preconditions are checked: a capture surface, an active activity, and camera
        // permission. If the surface is missing, the method quietly waits for surfaceReady.
        val captureSurface = surface ?: return
        if (!active) return
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            showPermission()
            return
        }
        // 先停止旧会话；回调按 epoch 校验，旧会话的回调不再生效。
        camera?.stop(); camera = null
        hasError = false; errorBox.visibility = View.GONE; status.text = "正在连接相机…"
        // This epoch is captured by both listener methods below. A later start or stop makes them
        // no-ops.
        val epoch = ++cameraEpoch
        val source = CameraSource(this, object : CameraSource.Listener {
            override fun configured(width: Int, height: Int, displayOrientation: Int,
                                    mirrored: Boolean) {
                gl.queueEvent {
                    // The check is repeated on the GL thread, because the session may have been
                    // replaced after this event was queued.
                    if (active && epoch == cameraEpoch) {
                        renderer.configure(width, height, displayOrientation, mirrored)
                    }
                }
            }
            override fun error(message: String) = runOnUiThread {
                if (active && epoch == cameraEpoch) showError("暂时无法预览", message, "重试")
            }
        })
        camera = source
        // The Surface rotation constant is converted to degrees, for example ROTATION_270 becomes
        // 270, with any other value treated as 0.
        val rotation = when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        source.start(captureSurface, front, rotation)
    }

    /**
     * hasError stays set until startCamera clears it, and while it is set, status() does not
     * change the status text.
     */
    private fun showError(title: String, detail: String, action: String) {
        hasError = true; errorTitle.text = title; errorDetail.text = detail
        retry.text = action; errorBox.visibility = View.VISIBLE
    }

    private fun showPermission() = showError(
        "让美好进入画面", permissionDescription(), "开启相机"
    )

    private fun retry() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Once the permission has been asked for and the system no longer offers a rationale,
            // another request would not show a dialog, so the app's settings page is opened
            // instead.
            if (askedPermission && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName")))
            } else {
                askedPermission = true
                getPreferences(MODE_PRIVATE).edit().putBoolean("askedPermission", true).apply()
                requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST)
            }
        } else if (hasError && glReady) {
            // 出错且 GL 已就绪时重建 GL Surface。
            stopPreview(); gl.onPause(); gl.onResume()
        } else {
            startCamera()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != CAMERA_REQUEST) return
        // An empty result, such as a cancelled request, leaves firstOrNull null and is treated as
        // a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startCamera()
        else showError("相机权限尚未开启", "允许相机权限后即可体验本地预览。", "重新开启")
    }

    override fun onResume() {
        super.onResume()
        active = true
        gl.onResume()
        // The current effect state is pushed again, because the renderer's resources are disposed
        // in onPause.
        sendState()
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The camera itself starts later, from surfaceReady. This call only shows the prompt
            // when permission is missing.
            showPermission()
        }
    }

    override fun onPause() {
        // The order matters here. active is cleared first so late callbacks are ignored, and
        // stopPreview's disposal runs and is awaited before gl.onPause releases the EGL context.
        active = false; stopCompare(); stopPreview(); gl.onPause(); super.onPause()
    }

    private fun stopPreview() {
        // The epoch is bumped before stopping, so callbacks still in flight from the old session
        // become no-ops. Clearing surface makes startCamera wait for a new surfaceReady.
        ++cameraEpoch
        camera?.stop(); camera = null; surface = null
        // If there are no GL resources to release, the blocking round trip to the GL thread is
        // skipped.
        if (!glReady && !renderer.hasResources()) return
        // 在 GL 线程释放渲染资源，最多等待两秒。
        val released = CountDownLatch(1)
        gl.queueEvent {
            try { renderer.dispose() } finally { released.countDown() }
        }
        try {
            // This blocks the UI thread for up to two seconds. If the wait times out, glReady is
            // still cleared below.
            released.await(2, TimeUnit.SECONDS)
        } catch (_: InterruptedException) {
            // The interrupt flag is restored so that callers further up can still see it.
            Thread.currentThread().interrupt()
        }
        glReady = false
    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The keys written here match the ones onCreate reads back: effect state and panel UI,
        // lens, and panel collapse.
        effectsPanel.state.save(outState)
        effectsPanel.saveUi(outState)
        outState.putBoolean(STATE_FRONT, front)
        outState.putBoolean("effectPanelCollapsed", effectSheet.collapsed)
    }

    /**
     * Builds a focusable, clickable column with a 26 dp icon above a centred label; the caller
     * attaches any click handling.
     */
    private fun action(icon: String, label: String): LinearLayout {
        return column().apply {
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            addView(ActionIcon(this@MainActivity, icon),
                LinearLayout.LayoutParams(dp(26), dp(26)))
            addView(text(label, 10).apply { gravity = Gravity.CENTER })
        }
    }
}
