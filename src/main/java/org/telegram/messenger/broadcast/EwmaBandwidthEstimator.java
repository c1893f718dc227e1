/*
 * Estimates throughput and time to first byte using exponentially weighted moving averages. Each
 * throughput sample feeds both a fast and a slow average, and the estimate is the lower of the
 * two, so a drop shows up quickly while a rise must last a while. Time to first byte has its own
 * average. Until an average has any weight, the defaults are returned.
 */
package org.telegram.messenger.broadcast;

public final class EwmaBandwidthEstimator {
    public static final double SLOW_HALF_LIFE = 9.0;
    public static final double FAST_HALF_LIFE = 3.0;
    public static final double DEFAULT_ESTIMATE_BPS = 500_000.0;

    private static final double DEFAULT_TTFB_MS = 100.0;
    private static final double MIN_DELAY_MS = 50.0;
    private static final double MIN_WEIGHT = 0.001;

    private final Ewma slow = new Ewma(SLOW_HALF_LIFE);
    private final Ewma fast = new Ewma(FAST_HALF_LIFE);
    private final Ewma ttfb = new Ewma(SLOW_HALF_LIFE);
    private final double defaultEstimate;

    public EwmaBandwidthEstimator(double defaultEstimate) {
        this.defaultEstimate = defaultEstimate;
    }

    /**
     * Each throughput sample adds weight 1, so a single sample is enough.
     */
    public boolean canEstimate() {
        return fast.getTotalWeight() >= MIN_WEIGHT;
    }

    public double getEstimate() {
        if (!canEstimate()) {
            return defaultEstimate;
        }
        // For example, fast 2,000,000 and slow 1,500,000 bps gives 1,500,000.
        return Math.min(fast.getEstimate(), slow.getEstimate());
    }

    public double getEstimateTTFB() {
        if (ttfb.getTotalWeight() >= MIN_WEIGHT) {
            return ttfb.getEstimate();
        }
        return DEFAULT_TTFB_MS;
    }

    public void sample(double delayMs, long bytes) {
        if (bytes <= 0) {
            return;
        }
        // The 50 ms floor limits the rate from very quick transfers: 100,000 bytes in 10 ms counts
        // as 800,000 bits over 0.05 s, which is 16,000,000 bps.
        delayMs = Math.max(delayMs, MIN_DELAY_MS);
        final double bps = (bytes * 8.0) / (delayMs / 1000.0);
        fast.sample(1.0, bps);
        slow.sample(1.0, bps);
    }

    public void sampleTTFB(double valueMs) {
        final double x = valueMs / 1000.0;
        // Gaussian weight: long first-byte delays count less.
        final double weight = Math.sqrt(2.0) * Math.exp(-x * x / 2.0);
        // A 0 ms delay weighs about 1.41, 1 s about 0.86, and 3 s about 0.016. Values below 5 ms
        // are raised to 5 ms.
        ttfb.sample(weight, Math.max(valueMs, 5.0));
    }

    static final class Ewma {
        final double halfLife;
        private final double alpha;
        private double estimate;
        private double totalWeight;

        public Ewma(double halfLife) {
            this.halfLife = halfLife;
            // alpha is the decay per unit of weight; a half-life of 3 gives about 0.794, so a
            // sample three units of weight old counts half as much.
            this.alpha = halfLife != 0 ? Math.exp(Math.log(0.5) / halfLife) : 0.0;
        }

        public double getEstimate() {
            // Corrects the bias of an average that starts at zero.
            if (alpha != 0.0) {
                // With alpha about 0.794 and one sample of 1,000,000, estimate is about 206,000
                // and the factor about 0.206, so about 1,000,000 is returned.
                final double zeroFactor = 1.0 - Math.pow(alpha, totalWeight);
                if (zeroFactor != 0.0) {
                    return estimate / zeroFactor;
                }
            }
            return estimate;
        }

        public double getTotalWeight() {
            return totalWeight;
        }

        public void sample(double weight, double value) {
            // A weight w decays the old value by alpha^w, so a sample of weight 2 acts like two
            // weight-1 samples of the same value.
            final double adjustedAlpha = Math.pow(alpha, weight);
            estimate = adjustedAlpha * estimate + (1.0 - adjustedAlpha) * value;
            totalWeight += weight;
        }
    }
}
