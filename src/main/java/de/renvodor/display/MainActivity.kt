/*
 * Builds the start screen in code and sends each way of connecting to DisplayActivity: a scanned
 * QR pairing URI, a manually entered host, port and six-digit PIN, or the stored last pairing.
 * Discovery pushes found hosts into the found field. refresh() redraws the found list and the
 * last/forget buttons from that field and from Store, and Store also backs the orientation,
 * launcher, boot and auto switches. onCreate must build every view and the Store before Discovery
 * exists, because both its callback and onStart call refresh(), which touches list, lastBtn and
 * forgetBtn. Discovery runs only between onStart and onStop.
 */
package de.renvodor.display

import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

import de.renvodor.display.protocol.HostPolicy
import de.renvodor.display.protocol.PairingUri
import de.renvodor.display.protocol.Protocol

/**
 * Startscreen: QR-Scan, mDNS-Found-List, Manuelle PIN-Eingabe,
 * Orientation-Wahl.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Assigned first in onCreate; every switch, the radio group and refresh() read it, so nothing
     * may use it before that line.
     */
    private lateinit var store: Store
    private lateinit var discovery: Discovery
    /**
     * Both buttons make sense only while a pairing is stored; refresh() toggles their visibility
     * from store.paired().
     */
    private lateinit var lastBtn: Button
    private lateinit var forgetBtn: Button

    // Leanback-Geräte (TV).
    private val isTv: Boolean by lazy {
        packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    /**
     * Evaluated once on first use; FEATURE_CAMERA_ANY counts any camera, and both onCreate and
     * requestScan consult it.
     */
    private val hasCamera: Boolean by lazy {
        packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }

    private lateinit var list: LinearLayout
    private lateinit var host: EditText
    private lateinit var port: EditText
    private lateinit var pin: EditText
    /**
     * Replaced as a whole by the Discovery callback and only rendered by refresh(); an empty list
     * shows the found_none placeholder.
     */
    private var found: List<FoundPc> = emptyList()

    /**
     * Null contents means the scanner was cancelled, so nothing happens; an unparseable payload
     * shows an error. A valid pairing is passed on with its fingerprint, and the host doubles as
     * the display name.
     */
    private val scan = registerForActivityResult(ScanContract()) { r ->
        val raw = r.contents ?: return@registerForActivityResult
        val p = PairingUri.parse(raw)
        if (p == null) {
            toast(R.string.err_qr_invalid)
            return@registerForActivityResult
        }
        startActivity(Intent(this, DisplayActivity::class.java)
            .putExtra("host", p.host).putExtra("port", p.port)
            .putExtra("fp", p.fingerprint).putExtra("pin", p.pin)
            .putExtra("name", p.host))
    }
    /**
     * Reached only when the camera permission was not yet granted; on grant the scan starts at
     * once, on refusal only an error toast appears.
     */
    private val camPerm = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) launchScan() else toast(R.string.err_camera)
    }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        // The flag keeps the screen on only while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        store = Store(this)
        val t = getColor(R.color.ui_text)
        val sub = getColor(R.color.ui_text_secondary)
        val onP = getColor(R.color.ui_on_primary)
        val bg = getColor(R.color.ui_bg)
        // Helle Symbole in Status- und Navigationsleiste.
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
        // All sizes below are dp times this density, truncated to Int; at density 2.625 a 20 dp
        // padding becomes 52 px.
        val d = resources.displayMetrics.density
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            pad(d, this, 20)
        }
        // Branding: App-Icon über dem „Verbinden“-Titel.
        root.addView(ImageView(this).apply {
            setImageResource(R.mipmap.ic_launcher)
        }, LinearLayout.LayoutParams((72 * d).toInt(), (72 * d).toInt()))
        root.addView(TextView(this).apply {
            setText(R.string.title_connect); textSize = 24f; setTextColor(t)
            typeface = Typeface.DEFAULT_BOLD; pad(d, this, 4)
        })

        // Created with the scan label, but refresh() replaces it with btn_connect_last and the
        // paired name; the click re-checks store.paired() and opens DisplayActivity without
        // extras.
        lastBtn = primaryButton(this, onP, d, R.string.btn_scan) {
            store.paired()?.let { startActivity(Intent(this, DisplayActivity::class.java)) }
        }
        root.addView(gap(d, lastBtn))

        if (hasCamera) {
            root.addView(gap(d, primaryButton(this, onP, d, R.string.btn_scan) { requestScan() }))
        } else {
            // Ohne Kamera statt des QR-Buttons ein Hinweis.
            root.addView(TextView(this).apply {
                setText(R.string.info_no_camera); setTextColor(sub); textSize = 14f
                pad(d, this, 4)
            })
        }

        root.addView(sectionLabel(this, t, d, R.string.section_found))
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(list)

        root.addView(sectionLabel(this, t, d, R.string.section_manual))
        host = inputField(t, sub, d, EditText(this)).apply {
            setHint(R.string.hint_host); inputType = InputType.TYPE_TEXT_VARIATION_URI; setSingleLine()
        }
        port = inputField(t, sub, d, EditText(this)).apply {
            // Prefilled with the protocol default so a manual pair usually needs only host and
            // PIN.
            setHint(R.string.hint_port); setText(Protocol.DEFAULT_PORT.toString()); inputType = InputType.TYPE_CLASS_NUMBER; setSingleLine()
        }
        pin = inputField(t, sub, d, EditText(this)).apply {
            setHint(R.string.hint_pin); inputType = InputType.TYPE_CLASS_NUMBER; setSingleLine()
        }
        root.addView(gap(d, host, marginDp = 8, heightDp = 52))
        root.addView(gap(d, port, marginDp = 8, heightDp = 52))
        root.addView(gap(d, pin, marginDp = 8, heightDp = 52))
        root.addView(gap(d, primaryButton(this, onP, d, R.string.btn_manual_pair) { manualPair() }, marginDp = 12))

        // Orientation: auf dem Fernseher ist die Sektion ausgeblendet.
        if (!isTv) {
            root.addView(sectionLabel(this, t, d, R.string.section_orientation))
            // Each key is stored as the button tag and is exactly the value written to
            // store.orientation.
            val options = listOf(
                "landscape" to R.string.orient_landscape,
                "auto" to R.string.orient_auto,
                "portrait" to R.string.orient_portrait
            )
            val group = RadioGroup(this).apply { orientation = LinearLayout.VERTICAL }
            val radios = options.map { (key, labelRes) ->
                RadioButton(this).apply {
                    id = View.generateViewId()
                    setText(labelRes)
                    tag = key
                    setTextColor(t)
                    textSize = 16f
                    minHeight = (48 * d).toInt()
                    group.addView(this)
                }
            }
            // Checked before the listener is attached, so preselecting does not write back to
            // Store; if the stored value matches no key, no button starts checked.
            radios.firstOrNull { it.tag == store.orientation }?.isChecked = true
            group.setOnCheckedChangeListener { _, checkedId ->
                store.orientation = group.findViewById<RadioButton>(checkedId).tag as String
            }
            root.addView(group)
        }

        root.addView(sectionLabel(this, t, d, R.string.section_launcher))
        val launcherSwitch = Switch(this).apply {
            setTextColor(t); minHeight = (48 * d).toInt()
            setText(R.string.setting_launcher)
            isChecked = store.launcherMode
            // Attached after isChecked is restored, so opening the screen with launcher mode on
            // does not call setLauncher and jump to the home screen.
            setOnCheckedChangeListener { _, on -> setLauncher(on) }
        }
        root.addView(launcherSwitch)
        root.addView(TextView(this).apply {
            setText(R.string.setting_launcher_desc); setTextColor(sub); textSize = 14f
            pad(d, this, 4)
        })

        val bootSwitch = Switch(this).apply {
            setTextColor(t); minHeight = (48 * d).toInt()
            setText(R.string.setting_boot)
            isChecked = store.bootStart
            setOnCheckedChangeListener { _, on -> store.bootStart = on }
        }
        root.addView(bootSwitch)

        // Auto-Modus: nach jeder Änderung den Service-Zustand abgleichen.
        root.addView(sectionLabel(this, t, d, R.string.section_auto))
        val autoSwitch = Switch(this).apply {
            setTextColor(t); minHeight = (48 * d).toInt()
            setText(R.string.setting_auto)
            isChecked = store.autoMode
            // The permission request runs only when switching on, while sync runs in both
            // directions so the service follows the new value.
            setOnCheckedChangeListener { _, on ->
                store.autoMode = on
                if (on) requestAutoPermissions()
                StandbyService.sync(this@MainActivity)
            }
        }
        root.addView(autoSwitch)
        root.addView(TextView(this).apply {
            setText(R.string.setting_auto_desc); setTextColor(sub); textSize = 14f
            pad(d, this, 4)
        })
        root.addView(gap(d, secondaryButton(this, t, d, getString(R.string.btn_perm_overlay)) {
            openOverlaySettings()
        }))

        // Geräteadministrator: auf dem Fernseher ausgeblendet.
        if (!isTv) {
            root.addView(gap(d, secondaryButton(this, t, d, getString(R.string.btn_perm_admin)) {
                requestAdmin()
            }))
        }
        root.addView(gap(d, secondaryButton(this, t, d, getString(R.string.btn_perm_battery)) {
            openBatterySettings()
        }))

        // Setting a switch to false fires its listener only if it was on, which also clears
        // launcherMode, bootStart or autoMode and resyncs the standby service; refresh() then
        // re-reads store.paired() to update both buttons.
        forgetBtn = secondaryButton(this, t, d, getString(R.string.btn_forget)) {
            store.forget(); launcherSwitch.isChecked = false; bootSwitch.isChecked = false
            autoSwitch.isChecked = false; refresh()
        }
        root.addView(gap(d, forgetBtn, marginDp = 20))
        val scroll = ScrollView(this).apply {
            setBackgroundColor(bg)
            isFillViewport = true
            addView(root)
        }
        // Edge-to-edge: System-Insets werden Padding der Wurzel.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Status bar, navigation bar, cutout and keyboard insets are merged into one padding on
        // the scroll view, so the keyboard height is added at the bottom; the insets are returned
        // unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { v, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                        WindowInsetsCompat.Type.displayCutout() or
                        WindowInsetsCompat.Type.ime()
            )
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }
        setContentView(scroll)
        // Requested after setContentView so the listener gets a first pass once the view is
        // attached.
        ViewCompat.requestApplyInsets(scroll)
        // Created last, after list, lastBtn and forgetBtn exist, because onChange calls refresh().
        discovery = Discovery(this, onChange = { p -> found = p; refresh() })
        // Als Home-App gestartet: im Launcher-Modus gleich die Anzeige der Kopplung oeffnen.
        if (intent.hasCategory(Intent.CATEGORY_HOME) && store.launcherMode && store.paired() != null)
            // Happens only when started as the home app with launcher mode on and a stored
            // pairing; a normal launch stays on this screen.
            startActivity(Intent(this, DisplayActivity::class.java))
    }

    private fun pad(d: Float, v: View, dp: Int) {
        val p = (dp * d).toInt(); v.setPadding(p, p, p, p)
    }

    private fun sectionLabel(act: AppCompatActivity, color: Int, d: Float, resId: Int) = TextView(act).apply {
        setText(resId); setTextColor(color); textSize = 16f
        typeface = Typeface.DEFAULT_BOLD
        setPadding((4 * d).toInt(), (20 * d).toInt(), (4 * d).toInt(), (6 * d).toInt())
    }

    /**
     * Heights above zero are converted to px (52 dp at density 2.0 gives 104 px); WRAP_CONTENT is
     * negative and passes through unchanged. Width is always MATCH_PARENT, and the top margin is
     * scaled the same way.
     */
    private fun gap(d: Float, v: View, marginDp: Int = 8, heightDp: Int = LinearLayout.LayoutParams.WRAP_CONTENT) = v.apply {
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            if (heightDp > 0) (heightDp * d).toInt() else heightDp
        ).apply { topMargin = (marginDp * d).toInt() }
    }

    /**
     * The hint parameter is a colour, not a string resource.
     */
    private fun inputField(color: Int, hint: Int, d: Float, v: EditText) = v.apply {
        setTextColor(color); setHintTextColor(hint)
        setBackgroundResource(R.drawable.field_bg); textSize = 16f
        minHeight = (52 * d).toInt()
        val px = (14 * d).toInt(); setPadding(px, (8 * d).toInt(), px, (8 * d).toInt())
        gravity = Gravity.CENTER_VERTICAL
        isFocusable = true
    }

    private fun primaryButton(act: AppCompatActivity, color: Int, d: Float, resId: Int, click: () -> Unit) = Button(act).apply {
        setText(resId); setTextColor(color)
        setBackgroundResource(R.drawable.btn_primary); isAllCaps = false; textSize = 16f
        typeface = Typeface.DEFAULT_BOLD; minHeight = (52 * d).toInt()
        // Removing the animator drops the default elevation change on press, so the drawable
        // background alone defines the look.
        stateListAnimator = null
        setOnClickListener { click() }
    }

    private fun secondaryButton(act: AppCompatActivity, color: Int, d: Float, label: String, click: () -> Unit) = Button(act).apply {
        text = label; setTextColor(color)
        setBackgroundResource(R.drawable.btn_secondary); isAllCaps = false; textSize = 15f
        minHeight = (48 * d).toInt(); stateListAnimator = null
        setOnClickListener { click() }
    }

    override fun onStart() {
        // Calling refresh() here picks up pairing changes made while another activity was in
        // front.
        super.onStart(); discovery.start(); refresh()
        // Service-Zustand an den Auto-Modus angleichen.
        try { StandbyService.sync(this) } catch (_: Exception) {}
    }
    // Nur Discovery stoppen; der Standby-Service bleibt unberührt.
    override fun onStop() { discovery.stop(); super.onStop() }

    private fun refresh() {
        val d = resources.displayMetrics.density
        val p = store.paired()
        lastBtn.visibility = if (p != null) View.VISIBLE else View.GONE
        if (p != null) lastBtn.text = getString(R.string.btn_connect_last, p.name)
        forgetBtn.visibility = if (p != null) View.VISIBLE else View.GONE
        // Cleared on every call, so repeated discovery updates replace the list instead of
        // stacking entries.
        list.removeAllViews()
        if (found.isEmpty()) list.addView(TextView(this).apply {
            setText(R.string.found_none); setTextColor(getColor(R.color.ui_text_secondary))
        })
        for (x in found) {
            list.addView(Button(this).apply {
                // Shown as name, two spaces, then host:port in parentheses, e.g. "Desk
                // (pc.local:5000)".
                text = "${x.name}  (${x.host}:${x.port})"
                setTextColor(getColor(R.color.ui_text))
                setBackgroundResource(R.drawable.btn_secondary); isAllCaps = false; textSize = 15f
                minHeight = (48 * d).toInt(); stateListAnimator = null
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = (8 * d).toInt() }
                // A tap only fills host and port and moves focus to the PIN; connecting still goes
                // through manualPair and its checks.
                setOnClickListener { host.setText(x.host); port.setText(x.port.toString()); pin.requestFocus() }
            })
        }
    }

    private fun requestScan() {
        // Guard for callers other than the scan button, which is created only when hasCamera is
        // true.
        if (!hasCamera) return
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            launchScan()
        } else {
            camPerm.launch(android.Manifest.permission.CAMERA)
        }
    }

    private fun launchScan() {
        // QR codes only, without the beep, and rotation stays allowed while scanning.
        scan.launch(
            ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setBeepEnabled(false)
                .setOrientationLocked(false)
        )
    }

    private fun manualPair() {
        val h = host.text.toString().trim()
        val p = port.text.toString().toIntOrNull()
        val c = pin.text.toString().trim()
        // Any failed check shows one generic error: the host must pass HostPolicy, the port must
        // parse and be valid, and the PIN must be exactly six digits, so "12345" and "12a456" are
        // both rejected.
        if (!HostPolicy.isAllowed(h) || p == null || !HostPolicy.isValidPort(p) || c.length != 6 || c.any { !it.isDigit() }) {
            toast(R.string.err_input); return
        }
        // Unlike the QR path, no fingerprint extra is sent; the host also serves as the display
        // name.
        startActivity(Intent(this, DisplayActivity::class.java)
            .putExtra("host", h)
            .putExtra("port", p)
            .putExtra("pin", c)
            .putExtra("name", h))
    }

    private fun setLauncher(on: Boolean) {
        // Saved before the intent, so the setting persists even if opening the home screen fails.
        store.launcherMode = on
        // Beim Einschalten den Home-Bildschirm öffnen.
        if (on) {
            try {
                // The HOME intent lets the system show the home app or its chooser; any exception
                // is ignored.
                startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Exception) {}
        }
    }

    private fun requestAutoPermissions() {
        // Notification-Runtime-Permission (Android 13+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Only the notification permission is requested, only on Android 13 and later, and
            // only when not yet granted; 7 is the request code.
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 7)
        }
    }

    private fun openOverlaySettings() {
        try {
            // The package: URI opens this app's own overlay permission page; a device without that
            // screen gets an error toast.
            startActivity(Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            ))
        } catch (_: Exception) {
            toast(R.string.err_settings)
        }
    }

    private fun requestAdmin() {
        try {
            // Asks to activate the ScreenAdmin component as device administrator and shows
            // admin_explain as the reason.
            startActivity(Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ScreenAdmin.component(this))
                .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.admin_explain)))
        } catch (_: Exception) {
            toast(R.string.err_settings)
        }
    }

    private fun openBatterySettings() {
        // Opens the general battery-optimisation list, where the user still has to pick this app.
        try { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
        catch (_: Exception) { toast(R.string.err_settings) }
    }

    /**
     * Every message in this screen uses the long duration.
     */
    private fun toast(r: Int) = Toast.makeText(this, r, Toast.LENGTH_LONG).show()
}
