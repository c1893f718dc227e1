/*
 * Runs debug-only widget test scenarios chosen by launch intent extras, and closes at once in any
 * other build. onCreate and onNewIntent use the same dispatch order: a clearHeights extra clears
 * cached widget heights and stops, a profile extra builds a compressed profile widget and hands it
 * to ProfileStarter through the static ProfileState fields, and anything else goes to startTest.
 * startTest builds a monospace log view once, sets TurboFlags and TurboHost process options, and
 * picks exactly one scenario. It wraps that scenario and runs it on the worker thread, which
 * onDestroy interrupts.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_bots;
import org.telegram.utils.twidget.TurboFlags;
import org.telegram.utils.twidget.TurboHost;

import unnamed.AssetSource;
import unnamed.BootTest;
import unnamed.AttackTest;
import unnamed.ConformanceRunnable;
import unnamed.ConformanceWidget;
import unnamed.HostileClientTest;
import unnamed.PoolTest;
import unnamed.ProfileStarter;
import unnamed.ProfileState;
import unnamed.ScenarioRunnable;
import unnamed.StressTest;
import unnamed.TaskWrapper;

/**
 * Debug-only runner for the widget conformance, attack, stress, boot, pool, hostile-client and
 * profile scenarios, configured through intent extras.
 */
public final class WidgetConformanceActivity extends Activity {

    /**
     * Log view for a run; it stays null on the clear and profile paths, so onNewIntent refuses to
     * start a run from such an instance.
     */
    public TextView textView;
    /**
     * Created together with rootLayout on the first startTest call; while it is null, startTest
     * knows the layout still has to be built.
     */
    public ScrollView scrollView;
    public LinearLayout rootLayout;
    /**
     * Thread running the current scenario; onNewIntent checks isAlive so that only one run goes at
     * a time.
     */
    public Thread worker;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        ApplicationLoader.postInitApplication();
        super.onCreate(savedInstanceState);

        // Every other build closes immediately, so none of the paths below run outside the private
        // debug build.
        if (!BuildVars.DEBUG_PRIVATE_VERSION) {
            finish();
            return;
        }
        if (getIntent().getBooleanExtra("clearHeights", false)) {
            // Drop the cached widget heights of every active account, then run nothing.
            for (int a = 0; a < 10; a++) {
                // Account slots 0 through 9 are scanned, and only activated ones have their
                // storage cleared.
                if (UserConfig.getInstance(a).isClientActivated()) {
                    MessagesStorage.getInstance(a).clearWidgetHeights();
                }
            }
            Log.i("WidgetConformance", "widget heights cleared");
            finish();
            return;
        }
        // A profile intent returns true even when it fails, so the activity closes without
        // starting a test.
        if (handleProfileIntent(getIntent())) {
            finish();
            return;
        }
        textView = new TextView(this);
        startTest(getIntent());
    }

    /**
     * Profile mode: `--es profile <file> --el bot <id>` (or `--es botUsername <name>`).
     * Loads the named file from <code>conformance/</code> in the external files dir, deflates it into a
     * <code>TL_botProfileWidget</code> and opens it for the bot.
     *
     * @return false if the intent carries no profile
     */
    public final boolean handleProfileIntent(Intent intent) {
        String profileFile = intent.getStringExtra("profile");
        if (profileFile == null) return false;
        long botId = intent.getLongExtra("bot", 0);
        String botUsername = intent.getStringExtra("botUsername");
        if (botId == 0 && botUsername != null) {
            // Resolve the bot by username when no id was given.
            TLObject obj = MessagesController.getInstance(UserConfig.selectedAccount).getUserOrChat(botUsername);
            // Only a user yields an id; a chat or an unknown name leaves botId at 0, which leads
            // to the error below.
            if (obj instanceof TLRPC.User) botId = ((TLRPC.User) obj).id;
        }
        if (!BuildVars.DEBUG_PRIVATE_VERSION) return true;
        if (botId == 0) {
            Log.e("WidgetConformance", "profile " + profileFile + ": no bot (--el bot <id> or --es botUsername <name> of a bot the account knows)");
            return true;
        }
        try {
            File dir = new File(getExternalFilesDir(null), "conformance");
            String html = ConformanceWidget.readFile(new File(dir, profileFile));
            String kind = "profile-prestart";
            // manifest.json in the same directory maps file names to test entries.
            org.json.JSONArray tests = new org.json.JSONObject(ConformanceWidget.readFile(new File(dir, "manifest.json"))).getJSONArray("tests");
            String profileId = profileFile;
            // The loop does not break, so if several entries name the same file the last one wins.
            // With no match, profileId stays the file name, kind stays profile-prestart and
            // ProfileState.actions is not assigned.
            for (int i = 0; i < tests.length(); i++) {
                org.json.JSONObject t = tests.getJSONObject(i);
                if (profileFile.equals(t.optString("file"))) {
                    profileId = t.optString("id", profileFile);
                    ProfileState.actions = t.optJSONArray("actions");
                    // The first message's kind decides whether the widget may query.
                    org.json.JSONArray fr = t.optJSONArray("message");
                    if (fr != null && fr.length() > 0) {
                        kind = fr.getJSONObject(0).optString("kind", kind);
                    }
                }
            }
            TL_bots.TL_botProfileWidget widget = new TL_bots.TL_botProfileWidget();
            byte[] raw = html.getBytes(StandardCharsets.UTF_8);
            // The HTML is compressed at the highest level in the zlib format that Deflater
            // produces by default.
            Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
            deflater.setInput(raw);
            deflater.finish();
            // Start capacity is half the input plus 64 bytes, e.g. 5064 for a 10000-byte page; the
            // stream grows if the output is larger.
            ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length / 2 + 64);
            byte[] buffer = new byte[8192];
            // Each deflate call fills at most 8192 bytes; looping until finished drains all output
            // once finish() has marked the end of input.
            while (!deflater.finished()) {
                out.write(buffer, 0, deflater.deflate(buffer));
            }
            // end releases the native compressor memory; the Deflater is not used after this.
            deflater.end();
            widget.payload = out.toByteArray();
            // The chained assignment sets both flags from one test: kind profile makes both true,
            // while profile-prestart or any other kind makes both false.
            widget.can_query = widget.background_query = "profile".equals(kind);
            // ProfileState is static and is read later by ProfileStarter, so it has to be filled
            // before the post below.
            ProfileState.widget = widget;
            ProfileState.profileId = profileId;
            ProfileState.botId = botId;
            TurboFlags.profileRenderOnPost = true;
            Log.i("WidgetConformance", "profile " + profileId + " · " + kind + " · bot " + botId);
        } catch (Exception e) {
            Log.e("WidgetConformance", "profile " + profileFile + ": " + e);
            return true;
        }
        boolean fromChat = intent.getBooleanExtra("fromChat", false);
        // ProfileStarter runs on the UI thread 300 ms later, after this method has returned true
        // and the caller has finished the activity.
        AndroidUtilities.runOnUIThread(new ProfileStarter(fromChat, botId), 300);
        return true;
    }

    public final void startTest(Intent intent) {
        if (scrollView == null) {
            // The layout is built only on the first call; later runs from onNewIntent reuse the
            // view and only replace its text.
            final int pad = AndroidUtilities.dp(12);
            textView.setTypeface(Typeface.MONOSPACE);
            textView.setTextSize(11);
            textView.setPadding(pad, pad, pad, pad);
            scrollView = new ScrollView(this);
            scrollView.addView(textView);
            rootLayout = new LinearLayout(this);
            rootLayout.setOrientation(LinearLayout.VERTICAL);
            rootLayout.setBackgroundColor(0xffe6ebee);
            // Height 0 with weight 1 makes the scroll view fill the vertical layout.
            rootLayout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            setContentView(rootLayout);
        }

        // Runs are out of process unless inProcess is set, and always out of process outside the
        // private debug build.
        TurboFlags.outOfProcess = !intent.getBooleanExtra("inProcess", false) || !BuildVars.DEBUG_PRIVATE_VERSION;
        // Process knobs; ignored in release.
        if (BuildVars.DEBUG_PRIVATE_VERSION) {
            // When the extras are missing, processCount is -1 and the zygote is on.
            TurboHost.processCount = intent.getIntExtra("processes", -1);
            TurboHost.useZygote = intent.getBooleanExtra("zygote", true);
            // --ez noFilter true switches the packet filter off; a change resets and reloads the host.
            boolean noFilter = intent.getBooleanExtra("noFilter", false);
            if (TurboHost.instance.noFilter != noFilter) {
                TurboHost.instance.noFilter = noFilter;
                TurboHost.instance.cachedFilter = null;
                TurboHost.instance.rebuild();
            }
        }

        // Without extras the run is conformance at width 390, light theme, with no filter.
        final int width = intent.getIntExtra("width", 390);
        final boolean dark = intent.getBooleanExtra("dark", false);
        final String filter = intent.getStringExtra("filter");
        final boolean attacks = intent.getBooleanExtra("attacks", false);
        final boolean stress = intent.getBooleanExtra("stress", false);
        final String pass = intent.getStringExtra("pass");
        // Header line: e.g. stress without pass reads stress · measure, and no extras at all reads
        // conformance · width 390 · light; a filter is appended after another dot when given.
        textView.setText((stress ? "stress · " + (pass != null ? pass : "measure")
                : attacks ? "attacks" : "conformance · width " + width + " · " + (dark ? "dark" : "light"))
                + (filter != null ? " · " + filter : "") + "\n");

        AssetSource assets = new AssetSource(this, (byte) 17);
        if (stress) {
            // Pin the fastest display mode at the current resolution and, where supported,
            // request that frame rate for the content layer too.
            Display display = getWindowManager().getDefaultDisplay();
            Display.Mode best = display.getMode();
            // Only modes at the current physical size are considered, e.g. a current 60 Hz mode
            // with 90 and 120 Hz modes of the same size picks 120 Hz.
            for (Display.Mode mode : display.getSupportedModes()) {
                if (mode.getPhysicalWidth() == best.getPhysicalWidth()
                        && mode.getPhysicalHeight() == best.getPhysicalHeight()
                        && mode.getRefreshRate() > best.getRefreshRate()) {
                    best = mode;
                }
            }
            WindowManager.LayoutParams windowAttrs = getWindow().getAttributes();
            windowAttrs.preferredDisplayModeId = best.getModeId();
            windowAttrs.preferredRefreshRate = best.getRefreshRate();
            getWindow().setAttributes(windowAttrs);
            // setRequestedFrameRate exists on View only from API 35.
            if (Build.VERSION.SDK_INT >= 35 && rootLayout != null) {
                rootLayout.setRequestedFrameRate(best.getRefreshRate());
            }
        }
        final Object test;
        // Extras are checked in the order boot, hostileClient, pool, stress, attacks, so the first
        // one set wins and conformance is the fallback; hostileClient and pool count only in the
        // private debug build.
        if (intent.getBooleanExtra("boot", false)) {
            // Boot defaults are 10 runs, 1500 ms apart, a burst of 1, and a warm start.
            BootTest bootTest = new BootTest(this, filter, intent.getIntExtra("count", 10), intent.getIntExtra("gapMs", 1500), intent.getIntExtra("burst", 1), intent.getBooleanExtra("cold", false), assets);
            // expectMs -1 and holdMs 0 are the values used when these extras are absent.
            bootTest.expectMs = intent.getIntExtra("expectMs", -1);
            bootTest.holdMs = intent.getIntExtra("holdMs", 0);
            test = new ScenarioRunnable(bootTest, (byte) 1);
        } else if (intent.getBooleanExtra("hostileClient", false) && BuildVars.DEBUG_PRIVATE_VERSION) {
            test = new TaskWrapper(new HostileClientTest(this, assets), (byte) 19);
        } else if (intent.getBooleanExtra("pool", false) && BuildVars.DEBUG_PRIVATE_VERSION) {
            test = new TaskWrapper(new PoolTest(this, assets), (byte) 20);
        } else if (stress) {
            StressTest stressTest = new StressTest(this, rootLayout, pass, filter,
                    intent.getIntExtra("measureMs", 0), intent.getStringExtra("deviceClass"), assets);
            stressTest.drag = intent.getBooleanExtra("drag", false);
            test = new ScenarioRunnable(stressTest, (byte) 2);
        } else if (attacks) {
            test = new ScenarioRunnable(new AttackTest(this, filter, assets), (byte) 3);
        } else {
            test = new ScenarioRunnable(new ConformanceWidget(this, width, dark, filter, assets), (byte) 4);
        }
        // The screen stays on for the whole run: the flag is set before the worker starts, and
        // nothing here clears it.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The scenario runs off the UI thread; ConformanceRunnable gets this activity along with
        // the wrapped test.
        worker = new Thread(new ConformanceRunnable(this, test, (byte) 19), "WidgetConformance");
        worker.start();
    }

    @Override
    public final void onDestroy() {
        // interrupt only signals the worker; onDestroy does not wait for it to end.
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }

    // A new launch of the running activity arrives here instead of in onCreate; start a run
    // unless one is still going.
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This is the same clear as in onCreate, but the activity stays open here.
        if (intent.getBooleanExtra("clearHeights", false)) {
            for (int a = 0; a < 10; a++) {
                if (UserConfig.getInstance(a).isClientActivated()) {
                    MessagesStorage.getInstance(a).clearWidgetHeights();
                }
            }
            Log.i("WidgetConformance", "widget heights cleared");
            return;
        }
        if (handleProfileIntent(intent)) return;
        // While a run is still going, the new intent is ignored rather than queued.
        if (textView == null || (worker != null && worker.isAlive())) return;
        startTest(intent);
    }
}
