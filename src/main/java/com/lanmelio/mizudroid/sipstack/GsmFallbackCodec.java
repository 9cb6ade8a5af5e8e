package com.lanmelio.mizudroid.sipstack;

/**
 * GSM 06.10 full-rate encoder in Java, used by AudioRecorder when the native gsm_jni library
 * cannot be loaded: 160 samples (320 bytes of 16-bit little-endian PCM at 8 kHz) to one 33-byte
 * frame. It follows the standard's steps (preprocessing, LPC analysis and LAR coding, short-term
 * analysis filter, long-term prediction, RPE grid selection and APCM coding) in floating point,
 * with the decoder's own dequantisation, so any GSM 06.10 decoder plays its frames.
 */
public final class GsmFallbackCodec {
    static final double[] A = {20.0, 20.0, 20.0, 20.0, 13.637, 15.0, 8.334, 8.824};
    static final double[] B = {0.0, 0.0, 4.0, -5.0, 0.184, -3.5, -0.666, -2.235};
    static final int[] MIC = {-32, -32, -16, -16, -8, -8, -4, -4};
    static final int[] MAC = {31, 31, 15, 15, 7, 7, 3, 3};
    static final double[] QLB = {0.10, 0.35, 0.65, 1.00};
    static final double[] H = {-134, -374, 0, 2054, 5741, 8192, 5741, 2054, 0, -374, -134};
    static final int[] NRFAC = {29128, 26215, 23832, 21846, 20165, 18725, 17476, 16384};
    static final int[] FAC = {18431, 20479, 22527, 24575, 26623, 28671, 30719, 32767};

    PhoneCore engine;
    // preprocessing state
    double z1 = 0, z2 = 0, mp = 0;
    // short-term analysis lattice state and the previous frame's decoded LARs
    double[] u = new double[8];
    double[] larPrev = new double[8];
    // the last 160 samples of the reconstructed short-term residual (lags reach back 120)
    double[] dp = new double[160];

    public GsmFallbackCodec(PhoneCore engine) {
        this.engine = engine;
    }

    /** Encodes len bytes of PCM, whole frames of 320 bytes, into out; returns the bytes written. */
    public int a(byte[] pcm, int len, byte[] out) {
        int n = 0;
        for (int pos = 0; pos + 320 <= len && n + 33 <= out.length; pos += 320, n += 33) encodeFrame(pcm, pos, out, n);
        return n;
    }

    private void encodeFrame(byte[] pcm, int pos, byte[] out, int o) {
        double[] s = new double[160];
        // offset compensation and pre-emphasis, on the input halved as the standard's 13-bit scaling does
        for (int k = 0; k < 160; k++) {
            int sample = (short) ((pcm[pos + 2 * k] & 0xFF) | (pcm[pos + 2 * k + 1] << 8));
            double so = (sample >> 3) << 2;
            double sof = so - z1 + 32735.0 / 32768.0 * z2;
            z1 = so;
            z2 = sof;
            s[k] = sof - 28180.0 / 32768.0 * mp;
            mp = sof;
        }

        // LPC: autocorrelation and the Schur recursion for eight reflection coefficients
        double[] acf = new double[9];
        for (int k = 0; k <= 8; k++)
            for (int i = k; i < 160; i++) acf[k] += s[i] * s[i - k];
        double[] r = new double[8];
        if (acf[0] > 0) {
            double[] p = acf.clone(), kk = acf.clone();
            for (int m = 1; m <= 8; m++) {
                if (p[0] <= 0 || p[0] < Math.abs(p[1])) break;
                double rm = Math.abs(p[1]) / p[0];
                if (p[1] > 0) rm = -rm;
                r[m - 1] = rm;
                if (m == 8) break;
                p[0] += p[1] * rm;
                for (int i = 1; i <= 8 - m; i++) {
                    double pi = p[i + 1] + kk[i] * rm;
                    kk[i] += p[i + 1] * rm;
                    p[i] = pi;
                }
            }
        }

        // reflection coefficients to log-area ratios, coded; the decoder's LARs are used from here on
        int[] larc = new int[8];
        double[] lar = new double[8];
        for (int i = 0; i < 8; i++) {
            double ar = Math.abs(r[i]);
            double l = ar < 0.675 ? ar : ar < 0.950 ? 2 * ar - 0.675 : 8 * ar - 6.375;
            if (r[i] < 0) l = -l;
            int c = (int) Math.floor(A[i] * l + B[i] + 0.5);
            c = Math.max(MIC[i], Math.min(MAC[i], c));
            larc[i] = c - MIC[i];
            lar[i] = (c - B[i]) / A[i];
        }

        // short-term analysis, with the LARs interpolated over the first 40 samples
        double[] d = new double[160];
        for (int k = 0; k < 160; k++) {
            double w = k < 13 ? 0.25 : k < 27 ? 0.5 : k < 40 ? 0.75 : 1.0;
            double di = s[k], sav = di;
            for (int i = 0; i < 8; i++) {
                double l = (1 - w) * larPrev[i] + w * lar[i];
                double al = Math.abs(l);
                double rp = al < 0.675 ? al : al < 1.225 ? 0.5 * al + 0.3375 : 0.125 * al + 0.796875;
                if (l < 0) rp = -rp;
                double ui = u[i];
                u[i] = sav;
                sav = ui + rp * di;
                di = di + rp * ui;
            }
            d[k] = di;
        }
        larPrev = lar;

        out[o] = (byte) (0xD0 | ((larc[0] >> 2) & 0xF));
        out[o + 1] = (byte) (((larc[0] & 0x3) << 6) | (larc[1] & 0x3F));
        out[o + 2] = (byte) (((larc[2] & 0x1F) << 3) | ((larc[3] >> 2) & 0x7));
        out[o + 3] = (byte) (((larc[3] & 0x3) << 6) | ((larc[4] & 0xF) << 2) | ((larc[5] >> 2) & 0x3));
        out[o + 4] = (byte) (((larc[5] & 0x3) << 6) | ((larc[6] & 0x7) << 3) | (larc[7] & 0x7));

        for (int sub = 0; sub < 4; sub++) {
            int at = o + 5 + 7 * sub;
            // long-term prediction: the lag 40..120 with the best correlation, and its gain
            int nc = 40;
            double best = -1;
            for (int lag = 40; lag <= 120; lag++) {
                double c = 0;
                for (int k = 0; k < 40; k++) c += d[sub * 40 + k] * dp[160 + k - lag];
                if (c > best) {
                    best = c;
                    nc = lag;
                }
            }
            double energy = 0;
            for (int k = 0; k < 40; k++) energy += dp[160 + k - nc] * dp[160 + k - nc];
            double b = best <= 0 || energy <= 0 ? 0 : best / energy;
            int bc = b <= 0.2 ? 0 : b <= 0.5 ? 1 : b <= 0.8 ? 2 : 3;
            double[] e = new double[40], dpp = new double[40];
            for (int k = 0; k < 40; k++) {
                dpp[k] = QLB[bc] * dp[160 + k - nc];
                e[k] = d[sub * 40 + k] - dpp[k];
            }

            // RPE: weighting filter, grid selection, APCM of the 13 pulses
            double[] x = new double[40];
            for (int k = 0; k < 40; k++) {
                double sum = 0;
                for (int i = 0; i < 11; i++) {
                    int j = k + i - 5;
                    if (j >= 0 && j < 40) sum += H[i] * e[j];
                }
                x[k] = sum / 8192.0;
            }
            int mc = 0;
            double em = -1;
            for (int m = 0; m < 4; m++) {
                double sum = 0;
                for (int i = 0; i < 13; i++) sum += x[m + 3 * i] * x[m + 3 * i];
                if (sum > em) {
                    em = sum;
                    mc = m;
                }
            }
            int[] xm = new int[13];
            int xmax = 0;
            for (int i = 0; i < 13; i++) {
                xm[i] = (int) Math.max(-32767, Math.min(32767, Math.round(x[mc + 3 * i])));
                xmax = Math.max(xmax, Math.abs(xm[i]));
            }
            int exp = 0;
            for (int t = xmax >> 9, i = 0; i <= 5 && t > 0; i++, t >>= 1) exp++;
            int xmaxc = Math.min(63, (xmax >> (exp + 5)) + (exp << 3));
            exp = xmaxc > 15 ? (xmaxc >> 3) - 1 : 0;
            int mant = xmaxc - (exp << 3);
            if (mant == 0) {
                exp = -4;
                mant = 7;
            } else {
                while (mant <= 7) {
                    mant = mant << 1 | 1;
                    exp--;
                }
                mant -= 8;
            }
            int[] xmc = new int[13];
            double[] ep = new double[40];
            for (int i = 0; i < 13; i++) {
                int t = 6 - exp >= 0 ? xm[i] << (6 - exp) : xm[i] >> (exp - 6);
                t = (int) (((long) t * NRFAC[mant]) >> 15) >> 12;
                xmc[i] = Math.max(0, Math.min(7, t + 4));
                // the decoder's inverse APCM
                int v = ((xmc[i] << 1) - 7) << 12;
                v = (int) (((long) FAC[mant] * v + 16384) >> 15) + (exp < 6 ? 1 << (5 - exp) : 0);
                ep[mc + 3 * i] = v >> (6 - exp);
            }

            // the reconstructed residual becomes history for the next lags
            System.arraycopy(dp, 40, dp, 0, 120);
            for (int k = 0; k < 40; k++) dp[120 + k] = ep[k] + dpp[k];

            out[at] = (byte) (((nc & 0x7F) << 1) | ((bc >> 1) & 0x1));
            out[at + 1] = (byte) (((bc & 0x1) << 7) | ((mc & 0x3) << 5) | ((xmaxc >> 1) & 0x1F));
            out[at + 2] = (byte) (((xmaxc & 0x1) << 7) | ((xmc[0] & 0x7) << 4) | ((xmc[1] & 0x7) << 1) | ((xmc[2] >> 2) & 0x1));
            out[at + 3] = (byte) (((xmc[2] & 0x3) << 6) | ((xmc[3] & 0x7) << 3) | (xmc[4] & 0x7));
            out[at + 4] = (byte) (((xmc[5] & 0x7) << 5) | ((xmc[6] & 0x7) << 2) | ((xmc[7] >> 1) & 0x3));
            out[at + 5] = (byte) (((xmc[7] & 0x1) << 7) | ((xmc[8] & 0x7) << 4) | ((xmc[9] & 0x7) << 1) | ((xmc[10] >> 2) & 0x1));
            out[at + 6] = (byte) (((xmc[10] & 0x3) << 6) | ((xmc[11] & 0x7) << 3) | (xmc[12] & 0x7));
        }
    }
}
