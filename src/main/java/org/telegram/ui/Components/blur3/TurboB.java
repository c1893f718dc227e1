package org.telegram.ui.Components.blur3;

import org.telegram.ui.Components.blur3.capture.IBlur3Hash;

/**
 * Holds no state; only the static applyUnsupported entry point is declared.
 */
public abstract class TurboB {
	/** Marks the hash as unsupported; the renderer is not used. */
	public static void applyUnsupported(final RenderNodeWithHash.Renderer renderer, final IBlur3Hash hash) {
		hash.unsupported();
	}
}
