/*
 * Wraps a native language-identification model. prepareModel queues a ModelLoadTask on
 * predictExecutor for an existing tinylid.bin, and it may also put a ModelLoadTask on loadExecutor
 * and seed download progress. loadModel reads the file into memory, swaps the languages and
 * modelHandle, frees the old handle and wakes loadLock waiters even on failure. Predictions strip
 * silent frames from 16-bit little-endian PCM, cap the length, count 32-byte windows and call
 * nativePredict. pickLanguage, saveLanguage and clearSavedLanguage then turn probabilities into a
 * choice and persist it under "tinylid_lang".
 */
package org.telegram.ui.Dictation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.TLRPC;

import unnamed.AsrLanguage;
import unnamed.CallbackRunnable;
import unnamed.LanguagePrediction;
import unnamed.ModelDownloader;
import unnamed.ModelLoadTask;
import unnamed.NamedThreadFactory;
import unnamed.PredictTask;
import unnamed.PredictionCallback;
import unnamed.PredictionResultTask;

/**
 * Java facade over the native tinylid language-identification model.
 */
public abstract class DictationLid {

    /**
     * The bounds are checked in sequence by getLengthWeight, so they must stay ascending.
     */
    public static final int[]        lengthThresholds = { 1000, 2000, 5000, 10000, 20000 };

    /**
     * For example, 500 samples gives 2.0, 1500 gives 0.85 and 25000 gives 0.5.
     */
    public static float getLengthWeight(int samples) {
        if (samples < lengthThresholds[0])       return 2.000f;
        else if (samples < lengthThresholds[1])  return 0.850f;
        else if (samples < lengthThresholds[2])  return 0.750f;
        else if (samples < lengthThresholds[3])  return 0.600f;
        else                                      return 0.500f;
    }
    /** Native model handle; 0 while no model is loaded. */
    public static volatile long modelHandle;
    /**
     * Set once in prepareModel and never reset here, so only the first qualifying call queues the
     * loadExecutor task.
     */
    public static volatile boolean downloadStarted;
    /**
     * Records, at that first call, whether an update was available and the network was online.
     */
    public static volatile boolean networkAllowed;
    /**
     * Class labels from nativeLanguages; probs[i] belongs to languages[i], and every probability
     * array is sized from this.
     */
    public static volatile String[] languages;

    /**
     * Set by prepareModel and never cleared in this class, so the on-disk load is queued at most
     * once.
     */
    public static boolean loading;
    /**
     * Cleared in loadModel's finally block whatever the outcome.
     */
    public static volatile boolean modelLoading;

    /**
     * A single thread, so predictions and the on-disk load queued by prepareModel run one after
     * another.
     */
    public static final ExecutorService predictExecutor =
        Executors.newSingleThreadExecutor(new NamedThreadFactory((byte) 0));
    public static final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();

    // Notified whenever a model load finishes
    public static final Object loadLock = new Object();

    /**
     * Returns null when no labels are loaded or the lengths differ. On ties the lower index wins.
     * A result counts as confident only when its label is not "other" or "nospeech" and its
     * probability reaches the threshold. For example, {0.2, 0.7, 0.1} with threshold 0.5 picks
     * index 1 at 0.7.
     */
    public static LanguagePrediction pickLanguage(final float[] probs, float threshold) {
        final String[] langs = languages;
        if (probs == null || langs == null || langs.length != probs.length)
            return null;

        int bestIdx = 0;
        for (int i = 1; i < probs.length; i++)
            if (probs[i] > probs[bestIdx]) bestIdx = i;

        final String lang = langs[bestIdx];
        final boolean garbage = "other".equals(lang) || "nospeech".equals(lang);
        return new LanguagePrediction(lang, probs[bestIdx], !garbage && probs[bestIdx] >= threshold);
    }

    public static void clearSavedLanguage() {
        MessagesController.getGlobalMainSettings().edit().remove("tinylid_lang").apply();
    }

    public static void saveLanguage(final String lang) {
        if (lang == null) return;
        // Skips the write when the stored value already matches.
        if (lang.equals(MessagesController.getGlobalMainSettings().getString("tinylid_lang", null))) return;
        MessagesController.getGlobalMainSettings().edit().putString("tinylid_lang", lang).apply();
    }

    /**
     * Runs prediction on predictExecutor, delivers result to cb on the main thread.
     */
    public static void predictAsync(
            final byte[] buf, final int minWindows,
            final PredictionCallback cb, final String onlyLang) {
        // With no model loaded the request is dropped and cb is never called.
        if (modelHandle == 0) return;
        predictExecutor.execute(new PredictTask(buf, minWindows, cb, onlyLang, (byte) 7));
    }

    /**
     * Core predict-and-report. Runs on the calling thread and fires cb on the main thread;
     * if fewer than minWindows of speech remain after silence removal, only the window
     * count is reported.
     */
    public static synchronized void predictAndReport(byte[] buf, int minWindows, PredictionCallback cb, String onlyLang) {
        // The handle is read once so the whole call uses a single handle.
        final long handle = modelHandle;
        if (handle == 0) return;
        final long startTime = SystemClock.elapsedRealtime();
        final byte[] clean = removeSilence(buf);
        // At most 960000 bytes are used, at 32 bytes per window. For example, 96000 clean bytes
        // give 3000 windows, and the cap gives 30000.
        final int n = Math.min(clean.length, 480 * 2000);
        final int windows = n / (16 * 2);
        // When the audio is too short, cb receives only the window count and no prediction runs.
        if (windows < minWindows) {
            AndroidUtilities.runOnUIThread(new CallbackRunnable(cb, windows, (byte) 15));
            return;
        }
        final float[] probs = new float[languages.length];
        boolean ok = nativePredict(handle, clean, 0, n, false, probs);
        // The restriction is applied only after a successful prediction and only for a non-empty
        // onlyLang.
        if (ok && onlyLang != null && !onlyLang.isEmpty())
            nativeRestrict(handle, probs, onlyLang);
        final long timeTaken = SystemClock.elapsedRealtime() - startTime;
        // The ok flag travels with probs, which may be unfilled when ok is false.
        AndroidUtilities.runOnUIThread(new PredictionResultTask(cb, ok, probs, timeTaken, windows));
    }

    public static byte[] removeSilence(byte[] pcm) {
        // A frame is 960 bytes, or 480 samples, and a trailing partial frame is dropped. For
        // example, 2000 bytes give 2 frames.
        final int frameBytes = 960;
        final int nFrames = pcm.length / frameBytes;
        if (nFrames == 0) return new byte[0];

        final float[] db = new float[nFrames];
        for (int f = 0; f < nFrames; f++) {
            final int off = f * frameBytes;
            double s2 = 0;
            for (int i = off; i < off + frameBytes; i += 2) {
                // The low byte comes first, and the result is a signed sample scaled to [-1, 1).
                final float s = (short)((pcm[i] & 0xFF) | (pcm[i + 1] << 8)) / 32768f;
                s2 += s * s;
            }
            // Mean power in dB; the 1e-12 term keeps log10 finite, so an all-zero frame gives -120
            // dB.
            db[f] = (float)(10 * Math.log10(s2 / (frameBytes / 2) + 1e-12));
        }

        float[] sorted = db.clone();
        Arrays.sort(sorted);
        // The noise floor is the 10th percentile of frame levels; with 50 frames it is sorted[5].
        final float floor = sorted[(int)(nFrames * 0.10f)];
        // The threshold is 12 dB above the floor but never below -55 dB. For example, a floor of
        // -80 gives max(-68, -55) = -55.
        final float thr = Math.max(floor + 12f, -55f);

        final boolean[] keep = new boolean[nFrames];
        final int hangover = 7;
        // Each loud frame keeps itself and up to 7 frames on each side, clamped to the range. A
        // loud frame 3 keeps frames 0 to 10.
        for (int f = 0; f < nFrames; f++) {
            if (db[f] > thr)
                for (int j = Math.max(0, f - hangover); j <= Math.min(nFrames - 1, f + hangover); j++)
                    keep[j] = true;
        }

        int kept = 0;
        for (boolean k : keep) if (k) kept++;
        // Kept frames are copied whole, in their original order.
        final byte[] result = new byte[kept * frameBytes];
        int pos = 0;
        for (int f = 0; f < nFrames; f++) {
            if (keep[f]) {
                System.arraycopy(pcm, f * frameBytes, result, pos, frameBytes);
                pos += frameBytes;
            }
        }
        return result;
    }

    /** Returns raw probabilities, or null with fewer than 500 windows or on failure/unavailable. */
    public static synchronized float[] predictProbabilities(byte[] buf, int[] outWindows) {
        // Uses the same silence removal, cap and window count as predictAndReport. outWindows[0]
        // is always written, even when null is returned below 500 windows or with no model.
        final byte[] clean = removeSilence(buf);
        final int n = Math.min(clean.length, 480 * 2000);
        outWindows[0] = n / (16 * 2);
        final long handle = modelHandle;
        if (outWindows[0] < 500 || handle == 0) return null;
        final float[] probs = new float[languages.length];
        return nativePredict(handle, clean, 0, n, false, probs) ? probs : null;
    }

    public static synchronized void releaseModel() {
        // The field is zeroed before the native free, so readers of modelHandle see 0 rather than
        // a freed handle from then on.
        final long old = modelHandle;
        modelHandle = 0;
        if (old != 0) nativeFree(old);
    }

    /**
     * Prepares the model, forcing it when some ASR language passes DictationAsr's checks.
     */
    public static void prepareModelIfNeeded(final Context ctx) {
        // The load is forced when any enabled ASR language needs language ID.
        boolean use = false;
        for (final AsrLanguage lang : DictationAsr.getLanguages()) {
            if (DictationAsr.isLanguageEnabled(lang) && DictationAsr.needsLanguageId(lang)) { use = true; break; }
        }
        prepareModel(ctx, use);
    }

    public static void prepareModel(final Context ctx, boolean manual) {
        final Context appCtx = ctx.getApplicationContext();
        final File destFile = new File(appCtx.getFilesDir(), "tinylid.bin");
        final SharedPreferences prefs = MessagesController.getGlobalMainSettings();

        // Re-check at most once an hour when a file is already on disk.
        final boolean needCheck =
            System.currentTimeMillis() - prefs.getLong("tinylid_checked", 0) > 3_600_000;

        // An existing file is loaded on predictExecutor, queued behind any pending predictions.
        if (destFile.exists() && !loading) {
            final Context ctx2 = appCtx.getApplicationContext();
            final File f2 = new File(ctx2.getFilesDir(), "tinylid.bin");
            if (f2.exists()) {
                loading = true;
                modelLoading = true;
                predictExecutor.execute(new ModelLoadTask(f2, (byte) 1));
            }
        }

        // Continues only when the file exists, the load is forced, or ModelDownloader reports any
        // model enabled.
        if (destFile.exists() || manual || ModelDownloader.isAnyModelEnabled()) {
            final boolean updateAvailable = ModelDownloader.isUpdateAvailable(
                ModelDownloader.findModel(ModelDownloader.getModels(), "tinylid"), destFile);

            // Nothing to do when the file exists, was checked within the hour and is current.
            if (destFile.exists() && !needCheck && !updateAvailable) return;

            // True only when an update is available and the device is online.
            final boolean allowed = updateAvailable && ApplicationLoader.isNetworkOnline();
            if (!downloadStarted) {
                downloadStarted = true;
                networkAllowed = allowed;
                final File destFile2 = new File(appCtx.getFilesDir(), "tinylid.bin");
                // Seeds progress at 0 of the expected size, which is at least 4400000 bytes;
                // putIfAbsent keeps any existing entry.
                if (!destFile2.exists()) {
                    final TLRPC.TL_transcriptionModel model = ModelDownloader.findModel(ModelDownloader.getModels(), "tinylid");
                    final long size = Math.max(model != null ? model.document.size : 0L, 4_400_000L);
                    DictationAsr.downloadProgress.putIfAbsent("tinylid.bin", new long[]{0, size});
                    DictationAsr.notifyDownloadProgress();
                }
                // Queued whether or not the file exists now.
                loadExecutor.execute(new ModelLoadTask(destFile2, (byte) 0));
            }
        }
    }

    public static void signalLoadComplete() {
        synchronized (loadLock) { loadLock.notifyAll(); }
    }

    public static void loadModel(File f) {
        final long t0 = SystemClock.elapsedRealtime();
        try (InputStream in = new FileInputStream(f)) {
            // The whole file is read into memory; the loop stops at the size or at end of stream.
            final int size = (int)f.length();
            final byte[] buf = new byte[size];
            int read = 0, n;
            while (read < size && (n = in.read(buf, read, size - read)) > 0) read += n;
            // A zero handle means the data was rejected, and the current model stays in place.
            final long h = nativeLoad(buf);
            if (h == 0) {
                FileLog.e("Dictation: tinylid: model rejected (" + f.length() + " bytes)");
                return;
            }
            final String[] langs = nativeLanguages(h);
            synchronized (DictationLid.class) {
                final long old = modelHandle;
                // languages is written before modelHandle; both are volatile, so a thread that sees
                // the new handle also sees the matching labels.
                languages = langs;
                modelHandle = h;
                if (old != 0) nativeFree(old);
            }
            FileLog.d("Dictation: tinylid: loaded " + langs.length + " classes in "
                + (SystemClock.elapsedRealtime() - t0) + " ms");
        } catch (Throwable e) {
            FileLog.e("Dictation: tinylid: load failed", e);
        } finally {
            // Always runs, so waiters on loadLock wake even after a failed or rejected load.
            modelLoading = false;
            signalLoadComplete();
        }
    }

    private static native long    nativeLoad(byte[] data);
    private static native void    nativeFree(long handle);
    private static native String[] nativeLanguages(long handle);
    private static native boolean nativePredict(long handle, byte[] pcm, int offset, int length, boolean istime, float[] outProbs);
    private static native boolean nativeRestrict(long handle, float[] probs, String onlyLang);
}
