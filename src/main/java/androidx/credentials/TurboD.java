/*
 * Packs several media and extractor callback roles into one class, where the int tag chosen at
 * construction decides which static helper two of the overrides forward to. The other overrides
 * forward the same way for every tag, and the extractor-factory setters pass this instance along
 * with their argument. The static helpers are separate: they cast an Object to a platform type,
 * test for one such type, read a track's media format, or turn a CharSequence into a desugared
 * IntStream.
 */
package androidx.credentials;

import android.app.ForegroundServiceStartNotAllowedException;
import android.media.AudioFocusRequest;
import android.media.MediaFormat;
import android.media.MediaParser;
import android.media.Spatializer;
import android.media.metrics.MediaMetricsManager;
import android.net.Uri;
import android.service.credentials.BeginGetCredentialOption;
import android.view.SurfaceView;

import androidx.media3.common.DebugViewProvider;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.audio.DefaultGainProvider;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.CacheKeyFactory;
import androidx.media3.exoplayer.source.chunk.BundledChunkExtractor;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.text.SubtitleParser;

import j$.util.stream.IntStream;
import j$.util.stream.IntStream$VivifiedWrapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 * Only getGainFactorAt and getConstructor read the tag, so two instances with different tags
 * behave identically everywhere else.
 */
public final class TurboD implements
        DebugViewProvider, ListenerSet.Event, DefaultGainProvider.FadeProvider, CacheKeyFactory,
        BundledChunkExtractor.ManifestFormatMerger, DefaultExtractorsFactory.ExtensionLoader.ConstructorSupplier,
        ExtractorsFactory {
    // Selects which variant the switching methods run.
    public final int a;

    /**
     * The tag is not checked, and any value no branch names falls through to a default. For
     * example, a tag of 5 uses DefaultGainProvider.a in getGainFactorAt and
     * DefaultExtractorsFactory.b in getConstructor.
     */
    public TurboD(int i) {
        this.a = i;
    }

    /**
     * This is an unchecked cast: null passes through as null, and any other non-null type throws
     * ClassCastException. The casts in b, d, e and f behave the same way.
     */
    public static ForegroundServiceStartNotAllowedException a(Object obj) {
        return (ForegroundServiceStartNotAllowedException) obj;
    }

    public static AudioFocusRequest b(Object obj) {
        return (AudioFocusRequest) obj;
    }

    /**
     * Reads the mediaFormat field straight off the track data, so a null argument throws
     * NullPointerException.
     */
    public static MediaFormat c(MediaParser.TrackData trackData) {
        return trackData.mediaFormat;
    }

    public static Spatializer d(Object obj) {
        return (Spatializer) obj;
    }

    public static MediaMetricsManager e(Object obj) {
        return (MediaMetricsManager) obj;
    }

    public static BeginGetCredentialOption f(Object obj) {
        return (BeginGetCredentialOption) obj;
    }

    /**
     * Wraps the platform stream from codePoints() in the j$ IntStream type. A surrogate pair
     * counts as one element here, so a single character outside the BMP gives one value, but two
     * values from i.
     */
    public static IntStream g(CharSequence charSequence) {
        return IntStream$VivifiedWrapper.convert(charSequence.codePoints());
    }

    /**
     * Returns true only for a non-null instance, so a true result guarantees that passing the same
     * object to a will not throw.
     */
    public static boolean h(Object obj) {
        return obj instanceof ForegroundServiceStartNotAllowedException;
    }

    /**
     * chars() yields UTF-16 code units, not code points, so surrogate pairs come out as two
     * separate values.
     */
    public static IntStream i(CharSequence charSequence) {
        return IntStream$VivifiedWrapper.convert(charSequence.chars());
    }

    @Override // androidx.media3.common.DebugViewProvider
    public final SurfaceView getDebugPreviewSurfaceView(int first, int second) {
        return androidx.media3.common.TurboB.a(first, second);
    }

    /**
     * The argument must be a Player.Listener, or the cast throws before onRenderedFirstFrame is
     * reached.
     */
    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        ((Player.Listener) obj).onRenderedFirstFrame();
    }

    @Override // androidx.media3.exoplayer.source.chunk.BundledChunkExtractor.ManifestFormatMerger
    public final Format merge(Format format, Format other) {
        return androidx.media3.exoplayer.source.chunk.TurboA.a(format, other);
    }

    /**
     * Tags 10, 11 and 12 select DefaultGainProvider.d, c and b, and every other tag selects a. For
     * example, new TurboD(11).getGainFactorAt(x, y) returns DefaultGainProvider.c(x, y).
     */
    @Override // androidx.media3.common.audio.DefaultGainProvider.FadeProvider
    public final float getGainFactorAt(long first, long second) {
        switch (this.a) {
            case 10:
                return DefaultGainProvider.d(first, second);
            case 11:
                return DefaultGainProvider.c(first, second);
            case 12:
                return DefaultGainProvider.b(first, second);
            default:
                return DefaultGainProvider.a(first, second);
        }
    }

    @Override // androidx.media3.datasource.cache.CacheKeyFactory
    public final String buildCacheKey(DataSpec dataSpec) {
        return androidx.media3.datasource.cache.TurboA.a(dataSpec);
    }

    @Override // androidx.media3.extractor.ExtractorsFactory
    public final Extractor[] createExtractors() {
        return androidx.media3.extractor.TurboC.e();
    }

    /**
     * Like the other setters below, this passes this instance to the helper and returns whatever
     * the helper returns.
     */
    @Override // androidx.media3.extractor.ExtractorsFactory
    public final ExtractorsFactory experimentalSetCodecsToParseWithinGopSampleDependencies(int codecs) {
        return androidx.media3.extractor.TurboC.b(this, codecs);
    }

    @Override // androidx.media3.extractor.ExtractorsFactory
    public final ExtractorsFactory experimentalSetTextTrackTranscodingEnabled(boolean enabled) {
        return androidx.media3.extractor.TurboC.c(this, enabled);
    }

    @Override // androidx.media3.extractor.ExtractorsFactory
    public final Extractor[] createExtractors(Uri uri, Map map) {
        return androidx.media3.extractor.TurboC.a(this, uri, map);
    }

    @Override // androidx.media3.extractor.ExtractorsFactory
    public final ExtractorsFactory setSubtitleParserFactory(SubtitleParser.Factory factory) {
        return androidx.media3.extractor.TurboC.d(this, factory);
    }

    /**
     * Tag 27 uses DefaultExtractorsFactory.a and any other tag uses b. The checked reflection
     * exceptions declared here come straight from those calls.
     */
    @Override // androidx.media3.extractor.DefaultExtractorsFactory.ExtensionLoader.ConstructorSupplier
    public final Constructor getConstructor() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        switch (this.a) {
            case 27:
                return DefaultExtractorsFactory.a();
            default:
                return DefaultExtractorsFactory.b();
        }
    }
}
